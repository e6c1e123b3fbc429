/*
 * Declares a Feign client for the pineapple engine service, whose name resolves from
 * feign.pineapple.name and defaults to lansatec-pineapple-manager. There is no path prefix, so
 * each mapping is relative to the service root. Each method POSTs one parameter object as a JSON
 * body with Content-Type application/json;charset=UTF-8 and maps the response to its result type.
 * The calls cover face search and detection, face library add and remove, photo editing, image
 * comparison, engine listing and ID card OCR. When a call fails, Spring uses the nested fallback
 * bean, which logs the parameter and returns null from every method, so each caller must check for
 * null.
 */
package cn.lansatec.service.organization.service.feign;

import cn.lansatec.client.organization.param.AddFaceParam;
import cn.lansatec.client.organization.param.BatchAddFaceParam;
import cn.lansatec.client.organization.param.BatchRemoveFaceParam;
import cn.lansatec.client.organization.param.EngineListParam;
import cn.lansatec.client.organization.param.ExtractFeatureParam;
import cn.lansatec.client.organization.param.FaceDetectParam;
import cn.lansatec.client.organization.param.ImgCompareParam;
import cn.lansatec.client.organization.param.OcrCardParam;
import cn.lansatec.client.organization.param.PicChangeBackgroundParam;
import cn.lansatec.client.organization.param.PicCropParam;
import cn.lansatec.client.organization.param.PicRevisionParam;
import cn.lansatec.client.organization.param.RemoveFaceParam;
import cn.lansatec.client.organization.param.SearchFaceMutipleParam;
import cn.lansatec.client.organization.param.SearchFaceParam;
import cn.lansatec.client.organization.result.BatchHandleFaceResult;
import cn.lansatec.client.organization.result.EngineListResult;
import cn.lansatec.client.organization.result.ExtractFeatureResult;
import cn.lansatec.client.organization.result.FaceDetectResult;
import cn.lansatec.client.organization.result.ImgCompareResult;
import cn.lansatec.client.organization.result.OcrCardResult;
import cn.lansatec.client.organization.result.PictureRevisionResult;
import cn.lansatec.client.organization.result.PineappleBaseResult;
import cn.lansatec.client.organization.result.SearchFaceMutiplePerGroupResult;
import cn.lansatec.client.organization.result.SearchFaceMutipleResult;
import cn.lansatec.service.organization.service.common.AbstractFallback;

import org.springframework.cloud.netflix.feign.FeignClient;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 远程调用pineapple引擎
 */
@FeignClient( name = "${feign.pineapple.name:lansatec-pineapple-manager}" ,fallback = PineappleEngineClient.PineappleEngineClientFallBack.class)
public interface PineappleEngineClient {

    /**
     * 远程调用搜索接口
     */
    @PostMapping(value = "/staticdb/search/multiple",consumes="application/json;charset=UTF-8")
    SearchFaceMutipleResult searchMultiple(@RequestBody SearchFaceMutipleParam param);


    /**
     * 远程调用每个组内搜索接口
     */
    @PostMapping(value = "/staticdb/search/multiple",consumes="application/json;charset=UTF-8")
    SearchFaceMutiplePerGroupResult searchMultipleEveryGroup(@RequestBody SearchFaceMutipleParam param);


    /**
     * 远程调用特征接口
     */
    @PostMapping(value = "/staticdb/search/feature",consumes="application/json;charset=UTF-8")
    ExtractFeatureResult extractFeature(@RequestBody ExtractFeatureParam param);


    /**
     * 远程调用检测人脸
     */
    @PostMapping(value = "/staticdb/face/detect",consumes="application/json;charset=UTF-8")
    FaceDetectResult faceDetect(@RequestBody FaceDetectParam param);


    /**
     * 远程调用批量增加
     */
    @PostMapping(value = "/face/batchAdd",consumes="application/json;charset=UTF-8")
    BatchHandleFaceResult batchAddFace(@RequestBody BatchAddFaceParam param);



    /**
     * 远程调用批量删除
     */
    @PostMapping(value = "/face/batchRemove",consumes="application/json;charset=UTF-8")
    BatchHandleFaceResult batchRemoveFace(@RequestBody BatchRemoveFaceParam param);


    /**
     * 远程调用增加人脸
     */
    @PostMapping(value = "/face/add",consumes="application/json;charset=UTF-8")
    PineappleBaseResult addFace(@RequestBody AddFaceParam param);



    /**
     * 远程调用删除一张人脸
     */
    @PostMapping(value = "/face/remove",consumes="application/json;charset=UTF-8")
    PineappleBaseResult removeFace(@RequestBody RemoveFaceParam param);


    /**
     * 远程调用查询一张人脸
     */
    @PostMapping(value = "/face/get",consumes="application/json;charset=UTF-8")
    @ResponseBody
    String searchFace(@RequestBody SearchFaceParam param);


    /**
     * 远程调用修图功能
     */
    @PostMapping(value = "/faceeditor/edit",consumes="application/json;charset=UTF-8")
    @ResponseBody
    PictureRevisionResult pictureRevision(@RequestBody PicRevisionParam param);


    /**
     * 远程调用修改背景
     */
    @PostMapping(value = "/faceeditor/changebackground",consumes="application/json;charset=UTF-8")
    @ResponseBody
    PictureRevisionResult pictureChangeBackground(@RequestBody PicChangeBackgroundParam param);



    /***
     * 远程调用人脸截图
     */
    @PostMapping(value = "/faceeditor/crop",consumes="application/json;charset=UTF-8")
    @ResponseBody
    PictureRevisionResult pictureCrop(@RequestBody PicCropParam param);


    /**
     * 远程调用图片比对
     */
    @PostMapping(value = "/staticdb/search/compare",consumes="application/json;charset=UTF-8")
    ImgCompareResult imgCompare(@RequestBody ImgCompareParam param);


    /**
     * 远程调用查询引擎列表
     */
    @PostMapping(value = "/gateway/config/server/getbypage",consumes="application/json;charset=UTF-8")
    EngineListResult engineList(@RequestBody EngineListParam param);



    /**
     * 远程调用证件ocr
     */
    @PostMapping(value = "/ocr/idcard",consumes="application/json;charset=UTF-8")
    OcrCardResult ocrCard(@RequestBody OcrCardParam param);


    /**
     * Registered as a Spring bean so the FeignClient annotation can resolve it as the fallback.
     * Unlike the fallbacks of the other clients shown, its methods return null instead of a failed
     * result object.
     */
    @Component
    class PineappleEngineClientFallBack extends AbstractFallback implements PineappleEngineClient {
        /**
         * searchMultiple and searchMultipleEveryGroup both post the same parameter type to
         * /staticdb/search/multiple. They differ only in the result type the response is mapped
         * to, and both fall back to null.
         */
        @Override
        public SearchFaceMutipleResult searchMultiple(SearchFaceMutipleParam param) {
            // The parameter is written into the error line through the {} placeholder. Every
            // fallback in this class follows the same pattern.
            logger.error("call PineappleEngineClient searchMultiple failed:{}",param);
            // Returns null, not an empty result object, so using the result without a null check
            // throws a NullPointerException.
            return null;
        }

        @Override
        public SearchFaceMutiplePerGroupResult searchMultipleEveryGroup(SearchFaceMutipleParam param) {
            logger.error("call PineappleEngineClient searchMultipleEveryGroup failed:{}",param);
            return null;
        }

        /**
         * Stands in for extractFeature; the null return means no feature data is available to the
         * caller.
         */
        @Override
        public ExtractFeatureResult extractFeature(ExtractFeatureParam param) {
            logger.error("call PineappleEngineClient extractFeature failed:{}",param);
            return null;
        }

        /**
         * Stands in for faceDetect; the null return carries no detection data, so a caller must
         * handle it before reading any faces.
         */
        @Override
        public FaceDetectResult faceDetect(FaceDetectParam param) {
            logger.error("call PineappleEngineClient faceDetect failed:{}",param);
            return null;
        }

        /**
         * batchAddFace and batchRemoveFace share BatchHandleFaceResult. On failure both yield
         * null, so no per-face outcome is available for the batch.
         */
        @Override
        public BatchHandleFaceResult batchAddFace(BatchAddFaceParam param) {
            logger.error("call PineappleEngineClient batchAddFace failed:{}",param);
            return null;
        }

        @Override
        public BatchHandleFaceResult batchRemoveFace(BatchRemoveFaceParam param) {
            logger.error("call PineappleEngineClient batchRemoveFace failed:{}",param);
            return null;
        }

        /**
         * addFace and removeFace share PineappleBaseResult when the call succeeds, and both return
         * null here.
         */
        @Override
        public PineappleBaseResult addFace(AddFaceParam param) {
            logger.error("call PineappleEngineClient addFace failed:{}",param);
            return null;
        }

        @Override
        public PineappleBaseResult removeFace(RemoveFaceParam param) {
            logger.error("call PineappleEngineClient removeFace failed:{}",param);
            return null;
        }

        /**
         * searchFace is the only method that takes the response body as a raw String. Its fallback
         * returns null, not an empty string.
         */
        @Override
        public String searchFace(SearchFaceParam param) {
            logger.error("call PineappleEngineClient searchFace failed:{}",param);
            return null;
        }

        /**
         * The three photo-editing fallbacks, pictureRevision, pictureChangeBackground and
         * pictureCrop, all return a null PictureRevisionResult, the result type they share when
         * the call succeeds.
         */
        @Override
        public PictureRevisionResult pictureRevision(PicRevisionParam param) {
            logger.error("call PineappleEngineClient pictureRevision failed:{}",param);
            return null;
        }

        @Override
        public PictureRevisionResult pictureChangeBackground(PicChangeBackgroundParam param) {
            logger.error("call PineappleEngineClient pictureChangeBackground failed:{}",param);
            return null;
        }

        @Override
        public PictureRevisionResult pictureCrop(PicCropParam param) {
            logger.error("call PineappleEngineClient pictureCrop failed:{}",param);
            return null;
        }

        /**
         * Stands in for imgCompare; null means no comparison was made, and it must not be read as
         * a non-matching pair.
         */
        @Override
        public ImgCompareResult imgCompare(ImgCompareParam param) {
            logger.error("call PineappleEngineClient imgCompare failed:{}",param);
            return null;
        }

        /**
         * Stands in for engineList. It returns null rather than an empty list result, so a caller
         * that iterates over engines must check first.
         */
        @Override
        public EngineListResult engineList(EngineListParam param) {
            logger.error("call PineappleEngineClient engineList failed:{}",param);
            return null;
        }

        /**
         * Stands in for ocrCard; the null return leaves the caller with no recognized card fields.
         */
        @Override
        public OcrCardResult ocrCard(OcrCardParam param) {
            logger.error("call PineappleEngineClient ocrCard failed:{}",param);
            return null;
        }
    }

}
