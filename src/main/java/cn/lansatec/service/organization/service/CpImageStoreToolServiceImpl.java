/*
 * Connects image-store requests to a remote face engine reached through PineappleEngineClient, and
 * joins engine calls with person and group-person rows read through two mappers. Images arrive
 * either as Base64 or as a URL downloaded through FileStorageManager. extractFeature turns an
 * image into a feature string plus a quality list, and the add and search paths reuse it rather
 * than calling the engine for extraction themselves. Search hits come back keyed by store id and
 * user id, where the user id is an image id, so getPersonMap resolves them to ImgStorePerson rows
 * and the trans methods attach person fields plus age and gender from GroupPersonRef rows. Engine
 * replies carry a numeric result where 0 means success; other values become a ServiceException or
 * a fail result.
 */
package cn.lansatec.service.organization.service;

import cn.lansatec.client.aggregate.group.param.AgFeatureExtractParam;
import cn.lansatec.client.aggregate.group.result.AgFeatureExtractResult;
import cn.lansatec.client.organization.param.AddFaceParam;
import cn.lansatec.client.organization.param.BatchAddFaceParam;
import cn.lansatec.client.organization.param.BatchRemoveFaceParam;
import cn.lansatec.client.organization.param.ExtractFeatureParam;
import cn.lansatec.client.organization.param.FaceDetectParam;
import cn.lansatec.client.organization.param.RemoveFaceParam;
import cn.lansatec.client.organization.param.SearchFaceMutipleParam;
import cn.lansatec.client.organization.param.SearchFaceParam;
import cn.lansatec.client.organization.result.BatchHandleFaceResult;
import cn.lansatec.client.organization.result.BatchSearchFaceResult;
import cn.lansatec.client.organization.result.ExtractFeatureResult;
import cn.lansatec.client.organization.result.FaceDetectResult;
import cn.lansatec.client.organization.result.HandleFaceResult;
import cn.lansatec.client.organization.result.PineappleBaseResult;
import cn.lansatec.client.organization.result.SearchFaceMutiplePerGroupResult;
import cn.lansatec.client.organization.result.SearchFaceMutipleResult;
import cn.lansatec.client.organization.result.SearchFaceResult;
import cn.lansatec.client.organization.service.store.param.CpBatchHandleFaceParam;
import cn.lansatec.client.organization.service.store.param.CpFaceDetectParam;
import cn.lansatec.client.organization.service.store.param.CpFeatureQueryParam;
import cn.lansatec.client.organization.service.store.param.CpHandleFaceParam;
import cn.lansatec.client.organization.service.store.param.CpSearchFaceParam;
import cn.lansatec.client.organization.service.store.result.CpFeatureQueryResult;
import cn.lansatec.client.organization.service.store.service.CpImageStoreToolService;
import cn.lansatec.cloud.exception.ServiceException;
import cn.lansatec.cloud.result.LansatecResult;
import cn.lansatec.cloud.utils.BeanCopyUtils;
import cn.lansatec.data.organization.dto.ImgStorePersonQueryDto;
import cn.lansatec.data.organization.entity.GroupPersonRef;
import cn.lansatec.data.organization.entity.ImgStorePerson;
import cn.lansatec.data.organization.mapper.GroupPersonRefMapper;
import cn.lansatec.data.organization.mapper.ImgStorePersonMapper;
import cn.lansatec.intelligent.davinci.storage.manager.FileStorageManager;
import cn.lansatec.service.organization.common.AbstractImagStoreService;
import cn.lansatec.service.organization.common.ImageUtil;
import cn.lansatec.service.organization.service.feign.PineappleEngineClient;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * 图片特征Tool服务impl
 *
 */
@Service
public class CpImageStoreToolServiceImpl extends AbstractImagStoreService implements CpImageStoreToolService {

    /**
     * Reads ImgStorePerson rows by one image id or by a collection of image ids; these rows supply
     * the compare picture used for feature extraction and the person fields copied into search
     * results.
     */
    @Resource
    private ImgStorePersonMapper personMapper;

    /**
     * Client for the face engine; every engine call in this class goes through it, and each
     * reply's result is checked against 0 before its data is used.
     */
    @Resource
    private PineappleEngineClient pineappleClient;

    /**
     * Downloads image bytes when a request gives a URL instead of Base64; extractFeature and
     * faceDetect are its only users in this class.
     */
    @Resource
    private FileStorageManager fileStorageManager;

    /**
     * Supplies GroupPersonRef rows, looked up by image store id plus a list of person ids; they
     * are the only source of age and gender in search results.
     */
    @Resource
    private GroupPersonRefMapper groupPersonRefMapper;

    /**
     * Returns the top N hits across one or more stores as a single ranked list, using engine mode
     * "all". A single store id takes priority over the id list, and a feature string takes
     * priority over an image. Hits whose image id has no person row are left out of the result.
     */
    public LansatecResult<List<CpFeatureQueryResult>> searchMultiple(CpFeatureQueryParam queryParam) throws ServiceException {
        if(logger.isDebugEnabled()) {
            logger.debug("开始查询所有图库topN,参数:{}", JSON.toJSONString(queryParam));
        }
        String groupId = queryParam.getImageStoreId();
        // A list such as [g1, g2] becomes "g1,g2", the form the engine takes for several stores.
        if(StringUtils.isEmpty(groupId) && !CollectionUtils.isEmpty(queryParam.getImageStoreIds())) {
            groupId = String.join(",", queryParam.getImageStoreIds());
        }
        // With neither a store id nor a non-empty list, the method throws before any extraction or
        // engine work.
        if(StringUtils.isEmpty(groupId)) {
            throw new ServiceException("53060438", getMessage("53060438"));
        }

        //处理特征
        String feature = queryParam.getFeature();
        // The image is only used when no feature was given; a ServiceException from extraction
        // propagates out of this method unchanged.
        if(StringUtils.isEmpty(feature) && !StringUtils.isEmpty(queryParam.getImageBase64())) {
            //提取特征
            AgFeatureExtractParam extractParam = new AgFeatureExtractParam();
            extractParam.setImageBase64(queryParam.getImageBase64());

            LansatecResult<AgFeatureExtractResult> extractResult = extractFeature(extractParam);
            // An unsuccessful result that does not throw leaves feature empty, so the check below
            // raises 53060436.
            if(extractResult.isSuccess()) {
                feature = extractResult.getData().getFeature();
            }
        }
        if(StringUtils.isEmpty(feature)) {
            throw new ServiceException("53060436", getMessage("53060436"));
        }

        // topN, beginTime and endTime are passed through without checks; the engine applies them.
        SearchFaceMutipleParam searchMutipleParam = SearchFaceMutipleParam.builder().groupId(groupId)
                .topN(queryParam.getTopN()).feature(feature).mode("all").bTime(queryParam.getBeginTime())
                .eTime(queryParam.getEndTime()).build();
        if(logger.isDebugEnabled()) {
            logger.debug("查询所有图库topN,引擎多库检索参数:{}",JSON.toJSONString(searchMutipleParam));
        }
        SearchFaceMutipleResult searchMutipleResult = pineappleClient.searchMultiple(searchMutipleParam);
        if(logger.isDebugEnabled()) {
            logger.debug("查询所有图库topN,引擎多库检索结果:{}", JSON.toJSONString(searchMutipleResult));
        }
        // Any nonzero engine result is rethrown with the engine's own code and info, so callers
        // see the engine's error rather than a local code.
        if(searchMutipleResult.getResult() != 0) {
            throw new ServiceException(searchMutipleResult.getResult().toString(), searchMutipleResult.getInfo());
        }
        List<SearchFaceMutipleResult.FaceData> faceDataList = searchMutipleResult.getFaces();
        // No hits returns an empty success list and skips both database lookups.
        if(CollectionUtils.isEmpty(faceDataList)) {
            return LansatecResult.success(new ArrayList<>());
        }
        List<String> userIdList = faceDataList.stream().map(SearchFaceMutipleResult.FaceData::getUserId).collect(Collectors.toList());
        Map<String, ImgStorePerson> personMap = new HashMap<>();
        if(!CollectionUtils.isEmpty(userIdList)) {
            personMap = getPersonMap(userIdList);
        }
        return LansatecResult.success(transFaceResult(faceDataList, personMap));
    }

    /**
     * Handles input the same way as searchMultiple, but engine mode "perGroup" returns the top N
     * per store, and the answer is a map from store id to that store's hits. Unlike
     * searchMultiple, it logs the engine request and reply at info level.
     */
    public LansatecResult<Map<String, List<CpFeatureQueryResult>>> searchMultipleEveryGroup(CpFeatureQueryParam queryParam) throws ServiceException {
        if(logger.isDebugEnabled()) {
            logger.debug("开始查询每个图库topN,参数:{}", JSON.toJSONString(queryParam));
        }
        String groupId = queryParam.getImageStoreId();
        if(StringUtils.isEmpty(groupId) && !CollectionUtils.isEmpty(queryParam.getImageStoreIds())) {
            groupId = String.join(",", queryParam.getImageStoreIds());
        }
        if(StringUtils.isEmpty(groupId)) {
            throw new ServiceException("53060438", getMessage("53060438"));
        }

        //处理特征
        String feature = queryParam.getFeature();
        if(StringUtils.isEmpty(feature) && !StringUtils.isEmpty(queryParam.getImageBase64())) {
            //提取特征
            AgFeatureExtractParam extractParam = new AgFeatureExtractParam();
            extractParam.setImageBase64(queryParam.getImageBase64());

            LansatecResult<AgFeatureExtractResult> extractResult = extractFeature(extractParam);
            if(extractResult.isSuccess()) {
                feature = extractResult.getData().getFeature();
            }
        }
        if(StringUtils.isEmpty(feature)) {
            throw new ServiceException("53060436", getMessage("53060436"));
        }

        SearchFaceMutipleParam searchMutipleParam = SearchFaceMutipleParam.builder().groupId(groupId)
                .topN(queryParam.getTopN()).feature(feature).mode("perGroup").bTime(queryParam.getBeginTime())
                .eTime(queryParam.getEndTime()).build();
        logger.info("查询每个图库topN,引擎多库检索参数:{}", JSON.toJSONString(searchMutipleParam));
        SearchFaceMutiplePerGroupResult searchMutiplePerGroupResult = pineappleClient.searchMultipleEveryGroup(searchMutipleParam);
        logger.info("查询每个图库topN,引擎多库检索结果:{}", JSON.toJSONString(searchMutiplePerGroupResult));
        if(searchMutiplePerGroupResult.getResult() != 0) {
            throw new ServiceException(searchMutiplePerGroupResult.getResult().toString(), searchMutiplePerGroupResult.getInfo());
        }
        List<SearchFaceMutiplePerGroupResult.FaceGroupData> faceGroupDataList = searchMutiplePerGroupResult.getFaces();
        if(CollectionUtils.isEmpty(faceGroupDataList)) {
            return LansatecResult.success(new HashMap<>());
        }
        // Image ids from all groups are pooled into one set, so a single person query covers every
        // group and an image found in two groups is queried once.
        Set<String> imageIdSet = new HashSet<>();
        faceGroupDataList.stream().forEach(faceGroupData -> {
            if(!CollectionUtils.isEmpty(faceGroupData.getArray())) {
                imageIdSet.addAll(faceGroupData.getArray().stream()
                        .map(SearchFaceMutiplePerGroupResult.FaceData::getUserId).collect(Collectors.toList()));
            }
        });
        Map<String, ImgStorePerson> personMap = new HashMap<>();
        if(!imageIdSet.isEmpty()) {
            personMap = getPersonMap(imageIdSet);
        }
        // Each group the engine returned gets one entry; a repeated group id would replace the
        // earlier entry.
        Map<String, List<CpFeatureQueryResult>> resultMap = new HashMap<>(faceGroupDataList.size());
        for(SearchFaceMutiplePerGroupResult.FaceGroupData faceGroupData : faceGroupDataList) {
            resultMap.put(faceGroupData.getGroupId(), transFaceGroupResult(faceGroupData, personMap));
        }
        return LansatecResult.success(resultMap);
    }

    /**
     * Produces a feature and a quality list for one image. Base64 is used as given; otherwise the
     * URL is downloaded and encoded, and any download error becomes 80014016. The engine call runs
     * through supplyAsync and is awaited at once, so the caller still blocks for the whole call.
     * The engine's comma-separated qualityScores must hold at least 12 entries: index 0 becomes
     * the score, index 10 the age and index 11 the gender.
     */
    @Override
    public LansatecResult<AgFeatureExtractResult> extractFeature(AgFeatureExtractParam extractParam) throws ServiceException {
        logger.info("开始特征提取,参数:{}", JSON.toJSONString(extractParam));
        String img = extractParam.getImageBase64();
        if(StringUtils.isEmpty(img) && !StringUtils.isEmpty(extractParam.getImageUrl())) {
            //根据URL下载图片
            try {
                byte[] bytes = fileStorageManager.fileDownload(extractParam.getImageUrl());
                img = ImageUtil.encodeByte2Base64(bytes);
            } catch (Exception e){
                logger.error("下载图片异常：{}", e.getMessage());
                throw new ServiceException("80014016", getMessage("80014016"));
            }
        }
        // Reached when neither Base64 nor a URL was given.
        if(StringUtils.isEmpty(img)) {
            throw new ServiceException("53060434", getMessage("53060434"));
        }
        // The caller's engine model id is forwarded as the model version; the add paths in this
        // class never set it.
        ExtractFeatureParam extractFeatureParam = ExtractFeatureParam.builder().img(img)
                .modelVersion(extractParam.getEngineVersionModelId()).build();
        ExtractFeatureResult extractFeatureResult = null;
        try {
            CompletableFuture<ExtractFeatureResult> future = CompletableFuture.supplyAsync(() -> pineappleClient.extractFeature(extractFeatureParam));
            // get() wraps any exception thrown inside the client call in ExecutionException, which
            // is mapped to 53060435.
            extractFeatureResult = future.get();
        } catch (ExecutionException e) {
            logger.error("引擎提取特征异常：{}", e.getMessage());
            throw new ServiceException("53060435", getMessage("53060435"));
        } catch (InterruptedException e) {
            logger.error("引擎提取特征异常：{}", e.getMessage());
            // Restoring the interrupt flag leaves extractFeatureResult null, so the null check
            // below throws 53060436 instead of continuing without a reply.
            Thread.currentThread().interrupt();
        }
        if(null == extractFeatureResult) {
            throw new ServiceException("53060436", getMessage("53060436"));
        }
        if(extractFeatureResult.getResult() != 0) {
            throw new ServiceException(extractFeatureResult.getResult().toString(), extractFeatureResult.getInfo());
        }
        // For example "0.92,...,34.6,1" gives quality [0.92, ..., 34.6, 1.0]; every entry must
        // parse as a Double, or NumberFormatException escapes.
        List<String> qualityScores = Arrays.asList(extractFeatureResult.getQualityScores().split(","));
        List<Double> quality = qualityScores.stream().map(qualityScore -> Double.valueOf(qualityScore)).collect(Collectors.toList());
        AgFeatureExtractResult result = new AgFeatureExtractResult();
        result.setFeature(extractFeatureResult.getFeature());
        result.setQuality(quality);
        result.setScore(quality.get(0));
        // Age is rounded half up: "34.5" gives 35 and "34.4" gives 34.
        result.setAge(new BigDecimal(qualityScores.get(10)).setScale(0, BigDecimal.ROUND_HALF_UP).intValue());
        // setScale(0) with no rounding mode needs an entry without a nonzero fraction: "1" or
        // "1.0" give 1, while "1.5" throws ArithmeticException.
        result.setGender(new BigDecimal(qualityScores.get(11)).setScale(0).intValue());
        logger.info("结束特征提取,结果:{}",JSON.toJSONString(result));
        return LansatecResult.success(result);
    }

    /**
     * Detects faces in one image. It uses the same Base64-or-URL input rule and the same
     * async-then-wait engine call as extractFeature, and returns the engine reply unchanged when
     * its result is 0. Download errors here map to 80014016 without being logged first.
     */
    @Override
    public LansatecResult<FaceDetectResult> faceDetect(CpFaceDetectParam faceDetectParam) throws ServiceException {
        logger.info("开始人脸检测,参数:{}", JSON.toJSONString(faceDetectParam));
        String img = faceDetectParam.getImageBase64();
        if(StringUtils.isEmpty(img) && !StringUtils.isEmpty(faceDetectParam.getImageUrl())) {
            //根据URL下载图片
            try {
                byte[] bytes = fileStorageManager.fileDownload(faceDetectParam.getImageUrl());
                img = ImageUtil.encodeByte2Base64(bytes);
            } catch (Exception e){
                throw new ServiceException("80014016", getMessage("80014016"));
            }
        }
        if(StringUtils.isEmpty(img)) {
            throw new ServiceException("53060434", getMessage("53060434"));
        }
        FaceDetectParam param = FaceDetectParam.builder().img(img).build();
        FaceDetectResult faceDetectResult = null;
        try {
            CompletableFuture<FaceDetectResult> future = CompletableFuture.supplyAsync(() -> pineappleClient.faceDetect(param));
            faceDetectResult = future.get();
        } catch (ExecutionException e) {
            logger.error("引擎人脸检测异常：{}", e.getMessage());
            throw new ServiceException("53060439", getMessage("53060439"));
        } catch (InterruptedException e) {
            logger.error("引擎人脸检测异常：{}", e.getMessage());
            // As in extractFeature, an interrupt leaves the reply null, so the following check
            // throws 53060440.
            Thread.currentThread().interrupt();
        }
        if(null == faceDetectResult) {
            throw new ServiceException("53060440", getMessage("53060440"));
        }
        if(faceDetectResult.getResult() != 0) {
            throw new ServiceException(faceDetectResult.getResult().toString(), faceDetectResult.getInfo());
        }
        logger.info("结束人脸检测,结果:{}",JSON.toJSONString(faceDetectResult));
        return LansatecResult.success(faceDetectResult);
    }

    /**
     * Extracts a feature for each image id from its person's compare picture, then sends all of
     * them to the engine for one store in a single batch call. Failures for single images are
     * logged and skipped, including ids with no person row, where personMap.get returns null and
     * the dereference throws inside the try. The batch can therefore hold fewer items than ids,
     * and if every extraction fails the engine still receives an empty batch.
     */
    public LansatecResult<BatchHandleFaceResult> batchAddFace(CpBatchHandleFaceParam param) throws ServiceException {
        logger.info("开始批量添加人脸,参数:{}", JSON.toJSONString(param));
        checkBatchHandleFaceParam(param);
        // The builder is given this same list, so items appended in the loop land in the request;
        // setItems below sets the same list again.
        List<BatchAddFaceParam.Item> items = Lists.newArrayListWithCapacity(param.getImageIds().size());
        BatchAddFaceParam batchAddFaceParam = BatchAddFaceParam.builder().items(items).build();

        Map<String, ImgStorePerson> personMap = getPersonMap(param.getImageIds());
        AgFeatureExtractParam extractParam = null;
        for(String imageId : param.getImageIds()) {
            try {
                //提取特征
                extractParam = new AgFeatureExtractParam();
                extractParam.setImageUrl(personMap.get(imageId).getComparePicture());
                LansatecResult<AgFeatureExtractResult> extractResult = extractFeature(extractParam);
                if(extractResult.isSuccess()) {
                    // Item is an inner class, so it is created through the enclosing
                    // batchAddFaceParam instance.
                    BatchAddFaceParam.Item item = batchAddFaceParam.new Item();
                    item.setGroupId(param.getImageStoreId());
                    item.setUserId(imageId);
                    item.setFeature(extractResult.getData().getFeature());
                    // Quality doubles are turned back into a comma string, e.g. [0.92, 34.6]
                    // becomes "0.92,34.6", the same comma form that extractFeature splits.
                    List<String> qualityScoreList = extractResult.getData().getQuality().stream().map(x -> x + "").collect(Collectors.toList());
                    item.setQualityScore(String.join(",", qualityScoreList));
                    items.add(item);
                }
            } catch (Exception e) {
                logger.error("提取特征异常:{}", e.getMessage());
            }
        }
        batchAddFaceParam.setItems(items);

        // Only a nonzero result for the whole batch throws; outcomes for single items stay inside
        // the returned BatchHandleFaceResult.
        BatchHandleFaceResult batchHandleFaceResult = pineappleClient.batchAddFace(batchAddFaceParam);

        if(batchHandleFaceResult.getResult() != 0) {
            throw new ServiceException(batchHandleFaceResult.getResult().toString(), batchHandleFaceResult.getInfo());
        }
        logger.info("结束批量添加人脸");
        return LansatecResult.success(batchHandleFaceResult);
    }

    /**
     * Removes the image ids from one store in a single engine batch call. No person lookup or
     * extraction happens, so every id in the request is sent.
     */
    @Override
    public LansatecResult<BatchHandleFaceResult> batchRemoveFace(CpBatchHandleFaceParam param) throws ServiceException {
        logger.info("开始批量删除人脸,参数:{}", JSON.toJSONString(param));
        checkBatchHandleFaceParam(param);

        List<BatchRemoveFaceParam.Item> items = Lists.newArrayListWithCapacity(param.getImageIds().size());
        BatchRemoveFaceParam batchRemoveFaceParam = BatchRemoveFaceParam.builder().items(items).build();
        param.getImageIds().stream().forEach(imageId -> {
            // Item is an inner class, so it is created through the enclosing batchRemoveFaceParam;
            // items is the same list the builder holds.
            BatchRemoveFaceParam.Item item = batchRemoveFaceParam.new Item();
            item.setGroupId(param.getImageStoreId());
            item.setUserId(imageId);
            items.add(item);
        });
        batchRemoveFaceParam.setItems(items);
        BatchHandleFaceResult batchHandleFaceResult = pineappleClient.batchRemoveFace(batchRemoveFaceParam);

        if(batchHandleFaceResult.getResult() != 0) {
            throw new ServiceException(batchHandleFaceResult.getResult().toString(), batchHandleFaceResult.getInfo());
        }
        logger.info("结束批量删除人脸");
        return LansatecResult.success(batchHandleFaceResult);
    }

    /**
     * Adds image ids one at a time with a separate engine call for each, reusing a single
     * AddFaceParam whose user id, feature and quality are overwritten on every pass. With ids [a,
     * b, c], where b has no person row and the engine rejects c, successCount ends at 1 and the
     * result is true; it is false only when every id fails. An error on one image never stops the
     * loop.
     */
    public LansatecResult<Boolean> addFace(CpBatchHandleFaceParam param) throws ServiceException {
        logger.info("开始添加人脸,参数:{}", JSON.toJSONString(param));
        checkBatchHandleFaceParam(param);

        Map<String, ImgStorePerson> personMap = getPersonMap(param.getImageIds());
        AddFaceParam addFaceParam = AddFaceParam.builder().groupId(param.getImageStoreId()).build();
        AgFeatureExtractParam extractParam = null;
        int successCount = 0;
        for(String imageId : param.getImageIds()) {
            try {
                //提取特征
                extractParam = new AgFeatureExtractParam();
                extractParam.setImageUrl(personMap.get(imageId).getComparePicture());
                LansatecResult<AgFeatureExtractResult> extractResult = extractFeature(extractParam);
                if(extractResult.isSuccess()) {
                    addFaceParam.setUserId(imageId);
                    addFaceParam.setFeature(extractResult.getData().getFeature());
                    List<String> qualityScoreList = extractResult.getData().getQuality().stream().map(x -> x + "").collect(Collectors.toList());
                    addFaceParam.setQualityScore(String.join(",", qualityScoreList));

                    PineappleBaseResult result = pineappleClient.addFace(addFaceParam);
                    if(result.getResult() != 0) {
                        logger.warn("图库[{}]添加人脸[{}]失败:{}", param.getImageStoreId(), imageId, result.getInfo());
                    } else {
                        successCount += 1;
                    }
                }
            } catch (Exception e) {
                logger.error("图库[{}]添加人脸[{}]异常:{}", param.getImageStoreId(), imageId, e.getMessage());
            }
        }
        logger.info("结束添加人脸");
        return LansatecResult.success(successCount > 0);
    }

    /**
     * Adds one image to one store and treats an image that is already present as success.
     * Extraction runs before the existence check so that the already-present reply can also carry
     * age and gender. Apart from the parameter check, every failure, whether thrown or returned by
     * the engine, ends in fail 53060447 rather than an exception.
     */
    @Override
    public LansatecResult<HandleFaceResult> addFace(CpHandleFaceParam param) throws ServiceException {
        logger.info("开始添加人脸,参数:{}", JSON.toJSONString(param));
        checkHandleFaceParam(param);
        HandleFaceResult handleFaceResult = new HandleFaceResult();
        try {
            ImgStorePersonQueryDto personQueryDto = new ImgStorePersonQueryDto();
            personQueryDto.setImageId(param.getImageId());
            List<ImgStorePerson> personList = personMapper.gets(personQueryDto);
            // With no person row an empty ImgStorePerson is used; its null compare picture makes
            // extractFeature throw 53060434, and the outer catch turns that into fail 53060447.
            ImgStorePerson imgStorePerson = CollectionUtils.isEmpty(personList) ? new ImgStorePerson() : personList.get(0);
            logger.debug("addFace根据ImageId[{}]查询person:[{}]", param.getImageId(), JSON.toJSONString(imgStorePerson));
            //提取特征
            AgFeatureExtractParam extractParam = new AgFeatureExtractParam();
            extractParam.setImageUrl(imgStorePerson.getComparePicture());
            LansatecResult<AgFeatureExtractResult> extractResult = extractFeature(extractParam);
            List<String> qualityScoreList = new ArrayList<>();
            if(extractResult.isSuccess()) {
                qualityScoreList = extractResult.getData().getQuality().stream().map(x -> x + "").collect(Collectors.toList());
            }

            CpSearchFaceParam searchFaceParam = new CpSearchFaceParam();
            searchFaceParam.setImageStoreId(param.getImageStoreId());
            searchFaceParam.setImageIds(param.getImageId());
            // The engine's result inside the returned data is read below; a result of 0 is taken
            // to mean that the face is already in the store.
            LansatecResult<SearchFaceResult> searchFaceResult = searchFace(searchFaceParam);
            //如果人脸已经存在则直接返回结果
            if(searchFaceResult.isSuccess() && searchFaceResult.getData().getResult() == 0) {
                handleFaceResult.setResult(0);
                handleFaceResult.setInfo("success");
                handleFaceResult.setImageStoreId(param.getImageStoreId());
                handleFaceResult.setImageId(param.getImageId());
                // imgStorePerson is never null here, so Optional only covers a null id, which
                // becomes "".
                handleFaceResult.setPersonId(Optional.ofNullable(imgStorePerson).map(p -> p.getId()).orElse(""));
                // Age is floored to two places and then truncated by intValue: "34.67" gives 34.
                // Gender comes from index 11 through shortValue, which drops any fraction: "1.0"
                // gives 1. Both are null when extraction produced no list.
                handleFaceResult.setAge(CollectionUtils.isEmpty(qualityScoreList) ? null : new BigDecimal(qualityScoreList.get(10)).setScale(2, BigDecimal.ROUND_FLOOR).intValue());
                handleFaceResult.setGender(CollectionUtils.isEmpty(qualityScoreList) ? null : new BigDecimal(qualityScoreList.get(11)).shortValue());
                logger.info("图库[{}]人脸[{}]已存在", param.getImageStoreId(), param.getImageId());
                return LansatecResult.success(handleFaceResult);
            }
            //人脸不存在则添加人脸到图库
            if(extractResult.isSuccess()) {
                AddFaceParam addFaceParam = AddFaceParam.builder().groupId(param.getImageStoreId()).userId(param.getImageId())
                        .feature(extractResult.getData().getFeature())
                        .qualityScore(String.join(",", qualityScoreList))
                        .build();
                PineappleBaseResult result = pineappleClient.addFace(addFaceParam);
                logger.info("添加图库[{}]人脸[{}]引擎返回结果[{}]", param.getImageStoreId(), param.getImageId(), JSON.toJSONString(result));
                if(result.getResult() == 0) {
                    // The engine's result and info are copied into handleFaceResult, and the
                    // store, image, person, age and gender fields are filled in afterwards.
                    handleFaceResult = BeanCopyUtils.copyProperties(result, handleFaceResult);
                    handleFaceResult.setImageStoreId(param.getImageStoreId());
                    handleFaceResult.setImageId(param.getImageId());
                    handleFaceResult.setPersonId(Optional.ofNullable(imgStorePerson).map(p -> p.getId()).orElse(""));
                    // qualityScoreList is non-empty on this path because extraction succeeded, so
                    // no empty check is needed; the rounding is the same as in the existing-face
                    // branch.
                    handleFaceResult.setAge(new BigDecimal(qualityScoreList.get(10)).setScale(2, BigDecimal.ROUND_FLOOR).intValue());
                    handleFaceResult.setGender(new BigDecimal(qualityScoreList.get(11)).shortValue());
                    logger.info("结束添加图库[{}]人脸[{}]", param.getImageStoreId(), param.getImageId());
                    return LansatecResult.success(handleFaceResult);
                } else {
                    logger.warn("图库[{}]添加人脸[{}]失败:{}", param.getImageStoreId(), param.getImageId(), result.getInfo());
                }
            }
        } catch (Exception e) {
            logger.error("图库[{}]添加人脸[{}]异常:{}", param.getImageStoreId(), param.getImageId(), e.getMessage());
        }
        return LansatecResult.fail("53060447", getMessage("53060447"));
    }

    /**
     * Removes one image from one store through the engine and returns the engine result with the
     * person id attached, or "" when no person row exists. The person lookup only feeds that id;
     * removal is attempted either way. Engine failure and any exception both end in fail 53060448;
     * only the parameter check throws.
     */
    @Override
    public LansatecResult<HandleFaceResult> removeFace(CpHandleFaceParam param) throws ServiceException {
        logger.info("开始删除人脸,参数:{}", JSON.toJSONString(param));
        checkHandleFaceParam(param);

        try {
            ImgStorePersonQueryDto personQueryDto = new ImgStorePersonQueryDto();
            personQueryDto.setImageId(param.getImageId());
            List<ImgStorePerson> personList = personMapper.gets(personQueryDto);
            ImgStorePerson person = CollectionUtils.isEmpty(personList) ? null : personList.get(0);
            RemoveFaceParam removeFaceParam = RemoveFaceParam.builder().groupId(param.getImageStoreId())
                    .userId(param.getImageId()).build();
            PineappleBaseResult result = pineappleClient.removeFace(removeFaceParam);
            logger.info("删除图库[{}]人脸[{}]引擎返回结果[{}]", param.getImageStoreId(), param.getImageId(), JSON.toJSONString(result));
            if(result.getResult() == 0) {
                HandleFaceResult handleFaceResult = BeanCopyUtils.copyProperties(result, HandleFaceResult.class);
                handleFaceResult.setPersonId(Optional.ofNullable(person).map(p -> p.getId()).orElse(""));
                logger.info("结束删除图库[{}]人脸[{}]", param.getImageStoreId(), param.getImageId());
                return LansatecResult.success(handleFaceResult);
            } else {
                logger.warn("图库[{}]删除人脸[{}]失败", param.getImageStoreId(), param.getImageId());
            }
        } catch (Exception e) {
            logger.error("图库[{}]删除人脸[{}]异常:{}", param.getImageStoreId(), param.getImageId(), e.getMessage());
        }
        return LansatecResult.fail("53060448", getMessage("53060448"));
    }

    /**
     * Asks the engine about image ids in one store and returns its reply parsed as
     * SearchFaceResult whatever the reply's result code; addFace reads that code itself. A missing
     * store id, missing ids or an empty engine reply returns a fail result instead of throwing.
     */
    @Override
    public LansatecResult<SearchFaceResult> searchFace(CpSearchFaceParam param){
        if(StringUtils.isEmpty(param.getImageStoreId())) {
            return LansatecResult.fail("53060438", getMessage("53060438"));
        }
        if(StringUtils.isEmpty(param.getImageIds())) {
            return LansatecResult.fail("53014025", getMessage("53014025"));
        }
        // getImageIds is a single string here, so String.join with one element returns it
        // unchanged; a comma list such as "a,b" passes through as it is.
        SearchFaceParam searchFaceParam = SearchFaceParam.builder().groupId(param.getImageStoreId()).userId(String.join(",",param.getImageIds())).build();
        String resultStr = pineappleClient.searchFace(searchFaceParam);
        if(StringUtils.isEmpty(resultStr)) {
            return LansatecResult.fail("53060443", getMessage("53060443"));
        }
        // The engine's reply is a JSON string, so it is parsed here rather than bound by the
        // client.
        SearchFaceResult result = JSON.parseObject(resultStr, SearchFaceResult.class);
        return LansatecResult.success(result);
    }

    /**
     * Sends the same request as searchFace but parses the reply as BatchSearchFaceResult, and
     * turns a nonzero engine result into fail 53060444, so a success here always carries result 0.
     */
    @Override
    public LansatecResult<BatchSearchFaceResult> batchSearchFace(CpSearchFaceParam param) {
        if(StringUtils.isEmpty(param.getImageStoreId())) {
            return LansatecResult.fail("53060438", getMessage("53060438"));
        }
        if(StringUtils.isEmpty(param.getImageIds())) {
            return LansatecResult.fail("53014025", getMessage("53014025"));
        }
        SearchFaceParam searchFaceParam = SearchFaceParam.builder().groupId(param.getImageStoreId()).userId(param.getImageIds()).build();
        String resultStr = pineappleClient.searchFace(searchFaceParam);
        if(StringUtils.isEmpty(resultStr)) {
            return LansatecResult.fail("53060443", getMessage("53060443"));
        }
        BatchSearchFaceResult result = JSON.parseObject(resultStr, BatchSearchFaceResult.class);
        if(result.getResult() != 0) {
            logger.warn("批量查询图库[{}]人脸[{}]失败", param.getImageStoreId(), String.join(",", param.getImageIds()));
            return LansatecResult.fail("53060444", getMessage("53060444"));
        }
        return LansatecResult.success(result);
    }

    /**
     * Guard for the batch methods: the store id and the image id list must both be non-empty,
     * otherwise a ServiceException is thrown before any engine or database call.
     */
    private void checkBatchHandleFaceParam(CpBatchHandleFaceParam param) throws ServiceException {
        if(StringUtils.isEmpty(param.getImageStoreId())) {
            throw new ServiceException("53060438", getMessage("53060438"));
        }
        if(CollectionUtils.isEmpty(param.getImageIds())) {
            throw new ServiceException("53014025", getMessage("53014025"));
        }
    }

    /**
     * Guard for the single-image addFace and removeFace: the store id and the image id must both
     * be non-empty.
     */
    private void checkHandleFaceParam(CpHandleFaceParam param) throws ServiceException {
        if(StringUtils.isEmpty(param.getImageStoreId())) {
            throw new ServiceException("53060438", getMessage("53060438"));
        }
        if(StringUtils.isEmpty(param.getImageId())) {
            throw new ServiceException("53014026", getMessage("53014026"));
        }
    }

    /**
     * Builds the flat result list in the engine's hit order. Hits are grouped by store so that
     * each store costs one GroupPersonRef query, made with the person ids of that store's hits.
     * Hits with no person row are dropped from both the query and the output.
     */
    private List<CpFeatureQueryResult> transFaceResult(List<SearchFaceMutipleResult.FaceData> faceDataList,
                                                       Map<String, ImgStorePerson> personMap) {
        List<CpFeatureQueryResult> resultList = Lists.newArrayListWithCapacity(faceDataList.size());

        Map<String, List<SearchFaceMutipleResult.FaceData>> faceDataMap = faceDataList.stream().collect(Collectors.groupingBy(SearchFaceMutipleResult.FaceData::getGroupId));
        List<GroupPersonRef> groupPersonRefList = new ArrayList<>();
        for(Map.Entry<String, List<SearchFaceMutipleResult.FaceData>> entry : faceDataMap.entrySet()) {
            //获取图库和该图库下人员的关联数据
            if(!CollectionUtils.isEmpty(entry.getValue())) {
                GroupPersonRef groupPersonRef = new GroupPersonRef();
                groupPersonRef.setImageStoreId(entry.getKey());
                // The mapper is given person ids, not image ids, so hits without a person in
                // personMap are skipped here.
                List<String> personIdList = entry.getValue().stream().map(x -> personMap.get(x.getUserId())).filter(p -> p != null).map(ImgStorePerson::getId).collect(Collectors.toList());
                List<GroupPersonRef> tempList = groupPersonRefMapper.selectByCondition(groupPersonRef, personIdList);
                // Stores whose query returns nothing add no refs, and their persons later get null
                // age and gender.
                if(!CollectionUtils.isEmpty(tempList)) {
                    groupPersonRefList.addAll(tempList);
                }
            }
        }
        // Refs are keyed by person id alone across all stores, and the merge keeps the first row,
        // so a person with refs in two stores takes age and gender from the first row added. A
        // person with no ref row gets null age and gender.
        Map<String, GroupPersonRef> groupPersonRefMap = groupPersonRefList.stream().collect(Collectors.toMap(GroupPersonRef::getPersonId, a->a, (k1, k2)->k1));

        for(SearchFaceMutipleResult.FaceData faceData : faceDataList) {
            CpFeatureQueryResult result = new CpFeatureQueryResult();
            result.setImageStoreId(faceData.getGroupId());
            result.setImageId(faceData.getUserId());
            // The score goes through its string form, so whatever numeric type the engine model
            // uses becomes a Double, e.g. 0.87 stays 0.87.
            result.setScore(Double.valueOf(faceData.getScore().toString()));
            ImgStorePerson imgStorePerson = personMap.get(faceData.getUserId());
            if(imgStorePerson!=null) {
                result.setPersonId(imgStorePerson.getId());
                result.setName(imgStorePerson.getName());
                result.setPersonCode(imgStorePerson.getPersonCode());
                result.setComparePicture(imgStorePerson.getComparePicture());
                result.setAge(Optional.ofNullable(groupPersonRefMap.get(imgStorePerson.getId())).map(p -> p.getAge()).orElse(null));
                result.setGender(Optional.ofNullable(groupPersonRefMap.get(imgStorePerson.getId())).map(p -> p.getGender()).orElse(null));
                resultList.add(result);
            }
        }
        return resultList;
    }

    /**
     * Does the same work as transFaceResult for a single store: one GroupPersonRef query for that
     * store, output in the engine's order for that store, and hits without a person row dropped.
     */
    private List<CpFeatureQueryResult> transFaceGroupResult(SearchFaceMutiplePerGroupResult.FaceGroupData faceGroupData,
                                                    Map<String, ImgStorePerson> personMap) {
        List<CpFeatureQueryResult> resultList = Lists.newArrayListWithCapacity(faceGroupData.getArray().size());
        //获取图库和该图库下人员的关联数据
        GroupPersonRef groupPersonRef = new GroupPersonRef();
        groupPersonRef.setImageStoreId(faceGroupData.getGroupId());
        List<String> personIdList = faceGroupData.getArray().stream().map(x -> personMap.get(x.getUserId())).filter(p -> p != null).map(ImgStorePerson::getId).collect(Collectors.toList());
        List<GroupPersonRef> groupPersonRefList = groupPersonRefMapper.selectByCondition(groupPersonRef, personIdList);
        // When a person id repeats, the first ref row is kept; persons with no ref row get null
        // age and gender below.
        Map<String, GroupPersonRef> groupPersonRefMap = groupPersonRefList.stream().collect(Collectors.toMap(GroupPersonRef::getPersonId, a->a, (k1, k2)->k1));

        for(SearchFaceMutiplePerGroupResult.FaceData faceData : faceGroupData.getArray()) {
            CpFeatureQueryResult result = new CpFeatureQueryResult();
            result.setImageStoreId(faceGroupData.getGroupId());
            result.setImageId(faceData.getUserId());
            result.setScore(Double.valueOf(faceData.getScore().toString()));
            ImgStorePerson imgStorePerson = personMap.get(faceData.getUserId());
            if(imgStorePerson!=null) {
                result.setPersonId(imgStorePerson.getId());
                result.setName(imgStorePerson.getName());
                result.setPersonCode(imgStorePerson.getPersonCode());
                result.setComparePicture(imgStorePerson.getComparePicture());
                result.setAge(Optional.ofNullable(groupPersonRefMap.get(imgStorePerson.getId())).map(p -> p.getAge()).orElse(null));
                result.setGender(Optional.ofNullable(groupPersonRefMap.get(imgStorePerson.getId())).map(p -> p.getGender()).orElse(null));
                resultList.add(result);
            }
        }
        return resultList;
    }

    /**
     * Maps each image id to its person row with one query for the whole batch. Ids without a row
     * are absent, so callers' get returns null for them; if two rows share an image id, the later
     * one in the query result wins.
     */
    private Map<String, ImgStorePerson> getPersonMap(Collection<String> imageIds) {
        ImgStorePersonQueryDto personQueryDto = new ImgStorePersonQueryDto();
        personQueryDto.setImageIds(imageIds);
        List<ImgStorePerson> personList = personMapper.gets(personQueryDto);
        Map<String, ImgStorePerson> personMap = new HashMap<>(personList.size());
        for(ImgStorePerson imgStorePerson : personList) {
            personMap.put(imgStorePerson.getImageId(), imgStorePerson);
        }
        return personMap;
    }
}
