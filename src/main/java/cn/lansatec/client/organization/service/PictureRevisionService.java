/*
 * Picture revision contract. personPicRevision works on a stored person by id and returns nothing,
 * while pictureRevision, changeBackground and cropImg each take a param object and return a
 * String.
 */
package cn.lansatec.client.organization.service;

import cn.lansatec.client.organization.service.store.param.ChangeBackgroundParam;
import cn.lansatec.client.organization.service.store.param.CropParam;
import cn.lansatec.client.organization.service.store.param.RevisionParam;
import cn.lansatec.cloud.context.LansatecCallContext;
import cn.lansatec.cloud.exception.ServiceException;

/**
 * 人员图片修图：修图、换背景、裁剪
 */
public interface PictureRevisionService {

    void personPicRevision(String personId, LansatecCallContext lansatecContext) throws ServiceException;

    String pictureRevision(RevisionParam param) throws ServiceException;

    String changeBackground(ChangeBackgroundParam param) throws ServiceException;

    String cropImg(CropParam param) throws ServiceException;
}
