/*
 * Wraps face operations on image stores: feature search across stores, feature extraction, face
 * detection, and adding, removing or looking up faces by store and image id. Single and batch
 * forms sit side by side, each with its own param and result types. No method here takes a
 * LansatecCallContext, unlike the other services in this package.
 */
package cn.lansatec.client.organization.service.store.service;

import cn.lansatec.client.aggregate.group.param.AgFeatureExtractParam;
import cn.lansatec.client.aggregate.group.result.AgFeatureExtractResult;
import cn.lansatec.client.organization.result.BatchHandleFaceResult;
import cn.lansatec.client.organization.result.BatchSearchFaceResult;
import cn.lansatec.client.organization.result.FaceDetectResult;
import cn.lansatec.client.organization.result.HandleFaceResult;
import cn.lansatec.client.organization.result.SearchFaceResult;
import cn.lansatec.client.organization.service.store.param.CpBatchHandleFaceParam;
import cn.lansatec.client.organization.service.store.param.CpFaceDetectParam;
import cn.lansatec.client.organization.service.store.param.CpFeatureQueryParam;
import cn.lansatec.client.organization.service.store.param.CpHandleFaceParam;
import cn.lansatec.client.organization.service.store.param.CpSearchFaceParam;
import cn.lansatec.client.organization.service.store.result.CpFeatureQueryResult;
import cn.lansatec.cloud.exception.ServiceException;
import cn.lansatec.cloud.result.LansatecResult;

import java.util.List;
import java.util.Map;

/**
 * 图片特征工具：特征提取、人脸检测、图库人脸增删与检索
 */
public interface CpImageStoreToolService {

    LansatecResult<List<CpFeatureQueryResult>> searchMultiple(CpFeatureQueryParam queryParam) throws ServiceException;

    /**
     * Takes the same query as searchMultiple but returns a Map of hit lists keyed by a String
     * instead of one flat list.
     */
    LansatecResult<Map<String, List<CpFeatureQueryResult>>> searchMultipleEveryGroup(CpFeatureQueryParam queryParam) throws ServiceException;

    LansatecResult<AgFeatureExtractResult> extractFeature(AgFeatureExtractParam extractParam) throws ServiceException;

    LansatecResult<FaceDetectResult> faceDetect(CpFaceDetectParam faceDetectParam) throws ServiceException;

    LansatecResult<BatchHandleFaceResult> batchAddFace(CpBatchHandleFaceParam param) throws ServiceException;

    LansatecResult<BatchHandleFaceResult> batchRemoveFace(CpBatchHandleFaceParam param) throws ServiceException;

    /**
     * Overloads addFace: this list form returns only a Boolean, while batchAddFace with the same
     * param returns a BatchHandleFaceResult.
     */
    LansatecResult<Boolean> addFace(CpBatchHandleFaceParam param) throws ServiceException;

    LansatecResult<HandleFaceResult> addFace(CpHandleFaceParam param) throws ServiceException;

    LansatecResult<HandleFaceResult> removeFace(CpHandleFaceParam param) throws ServiceException;

    /**
     * searchFace and batchSearchFace share CpSearchFaceParam and declare no ServiceException.
     */
    LansatecResult<SearchFaceResult> searchFace(CpSearchFaceParam param);

    LansatecResult<BatchSearchFaceResult> batchSearchFace(CpSearchFaceParam param);
}
