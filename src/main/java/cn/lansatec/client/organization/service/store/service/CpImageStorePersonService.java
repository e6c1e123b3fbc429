/*
 * Manages people inside an image store: saving a person with a picture, binding existing people
 * singly or in batch, deleting, paging the members and re-saving images. Every method except
 * uploadBase64File takes a LansatecCallContext and returns a LansatecResult; uploadBase64File
 * takes only the Base64 string and returns a bare String.
 */
package cn.lansatec.client.organization.service.store.service;

import cn.lansatec.client.organization.service.store.param.AddImageStorePersonParam;
import cn.lansatec.client.organization.service.store.param.BatchBindImageStorePersonParam;
import cn.lansatec.client.organization.service.store.param.BindImageStorePersonParam;
import cn.lansatec.client.organization.service.store.param.DeleteImageStorePersonParam;
import cn.lansatec.client.organization.service.store.param.QueryImageStorePersonParam;
import cn.lansatec.client.organization.service.store.param.ResaveImageStorePersonParam;
import cn.lansatec.client.organization.service.store.param.UpdateGroupPersonRefParam;
import cn.lansatec.client.organization.service.store.result.BatchBindImageStorePersonResult;
import cn.lansatec.client.organization.service.store.result.ImageStorePersonResult;
import cn.lansatec.cloud.context.LansatecCallContext;
import cn.lansatec.cloud.exception.ServiceException;
import cn.lansatec.cloud.page.LansatecPageAble;
import cn.lansatec.cloud.result.LansatecResult;

/**
 * 图库人员管理
 */
public interface CpImageStorePersonService {

    LansatecResult<ImageStorePersonResult> save(AddImageStorePersonParam addParam, LansatecCallContext context) throws ServiceException;

    /**
     * Removes one person, selected by store and person id; batchDelete works on image ids instead.
     */
    LansatecResult<Boolean> delete(DeleteImageStorePersonParam deleteParam, LansatecCallContext context) throws ServiceException;

    LansatecResult<Boolean> batchDelete(ResaveImageStorePersonParam param, LansatecCallContext context) throws ServiceException;

    LansatecResult<Boolean> bind(BindImageStorePersonParam bindParam, LansatecCallContext context) throws ServiceException;

    /**
     * Returns separate success and fail id lists, so a batch can partly succeed.
     */
    LansatecResult<BatchBindImageStorePersonResult> batchBind(BatchBindImageStorePersonParam batchBindParam, LansatecCallContext context) throws ServiceException;

    /**
     * Unlike the other methods that take a context, it declares no ServiceException.
     */
    LansatecResult<LansatecPageAble<ImageStorePersonResult>> page(QueryImageStorePersonParam queryParam, LansatecCallContext context);

    String uploadBase64File(String imageBase64) throws ServiceException;

    /**
     * Shares ResaveImageStorePersonParam with batchDelete, so the same store and image ids feed
     * both calls.
     */
    LansatecResult<Boolean> reSaveToRepo(ResaveImageStorePersonParam resaveParam, LansatecCallContext context) throws ServiceException;

    LansatecResult<Boolean> updateGroupPersonRef(UpdateGroupPersonRefParam param, LansatecCallContext context) throws ServiceException;
}
