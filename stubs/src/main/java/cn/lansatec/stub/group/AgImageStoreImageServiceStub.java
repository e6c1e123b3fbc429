package cn.lansatec.stub.group;

import cn.lansatec.client.aggregate.common.enums.DelStatusEnum;
import cn.lansatec.client.aggregate.group.param.AgImageStoreImageSyncParam;
import cn.lansatec.client.aggregate.group.param.AgImageStoreImageUpdateParam;
import cn.lansatec.client.aggregate.group.param.AgImageStoreQueryParam;
import cn.lansatec.client.aggregate.group.result.AgImageStoreImageResult;
import cn.lansatec.client.aggregate.group.service.AgImageStoreImageService;
import cn.lansatec.client.aggregate.group.service.AgImageStoreService;
import cn.lansatec.cloud.context.LansatecCallContext;
import cn.lansatec.cloud.result.LansatecResult;
import cn.lansatec.cloud.utils.BeanCopyUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Stand-in for the aggregate group service's AgImageStoreImageService. The aggregate service,
 * which models the images of the stores, does not run here; the images this stand-in knows are
 * those whose status a caller set through update (e.g. back to "waiting for modelling"). sync
 * returns them after the caller's cursor, in (lastUpdateTime, imageId) order.
 */
@Service
public class AgImageStoreImageServiceStub implements AgImageStoreImageService {

    private static final String NOT_FOUND = "40400000";

    private final AgImageStoreService agImageStoreService;

    /** "storeId,imageId" -> image */
    private final Map<String, AgImageStoreImageResult> images = new ConcurrentHashMap<>();

    public AgImageStoreImageServiceStub(AgImageStoreService agImageStoreService) {
        this.agImageStoreService = agImageStoreService;
    }

    @Override
    public LansatecResult<List<AgImageStoreImageResult>> sync(AgImageStoreImageSyncParam param) {
        List<AgImageStoreImageResult> result = new ArrayList<>();
        for (AgImageStoreImageResult image : images.values()) {
            if ((StringUtils.isBlank(param.getImageStoreId()) || param.getImageStoreId().equals(image.getImageStoreId()))
                    && (param.getLastSynTime() == null || image.getLastUpdateTime() > param.getLastSynTime()
                    || (image.getLastUpdateTime().equals(param.getLastSynTime())
                    && image.getImageId().compareTo(StringUtils.defaultString(param.getLastImageId())) > 0))) {
                result.add(BeanCopyUtils.copyProperties(image, AgImageStoreImageResult.class));
            }
        }
        result.sort(Comparator.comparing(AgImageStoreImageResult::getLastUpdateTime).thenComparing(AgImageStoreImageResult::getImageId));
        return LansatecResult.success(result);
    }

    /** Sets the status of the given images of an existing store. */
    @Override
    public LansatecResult<Boolean> update(AgImageStoreImageUpdateParam param, LansatecCallContext context) {
        AgImageStoreQueryParam storeQuery = new AgImageStoreQueryParam();
        storeQuery.setId(param.getImageStoreId());
        if (StringUtils.isBlank(param.getImageStoreId()) || agImageStoreService.query(storeQuery).getData().isEmpty()) {
            return LansatecResult.fail(NOT_FOUND, "image store not found: " + param.getImageStoreId());
        }
        if (!CollectionUtils.isEmpty(param.getImageIds())) {
            long time = System.currentTimeMillis();
            for (String imageId : param.getImageIds()) {
                AgImageStoreImageResult image = new AgImageStoreImageResult();
                image.setImageId(imageId);
                image.setImageStoreId(param.getImageStoreId());
                image.setIsDel(DelStatusEnum.NORAML.getCode());
                image.setStatus(param.getStatus());
                image.setLastUpdateTime(time);
                images.put(param.getImageStoreId() + "," + imageId, image);
            }
        }
        return LansatecResult.success(Boolean.TRUE);
    }
}
