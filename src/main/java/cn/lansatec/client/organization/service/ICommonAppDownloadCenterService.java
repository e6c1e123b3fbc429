/*
 * Download task lifecycle. createDownload registers a file for a business id, finishDownload then
 * records that file's path, size and status, and queryDownloadStatus reads the status back as an
 * int.
 */
package cn.lansatec.client.organization.service;

import cn.lansatec.cloud.context.LansatecCallContext;

/**
 * 下载中心：登记、完成下载任务，查询其状态
 */
public interface ICommonAppDownloadCenterService {

    String createDownload(LansatecCallContext lansatecCallContext, String fileName, String businessId);

    boolean finishDownload(String businessId, String fileId, String path, Long fileSize, Integer fileStatus);

    int queryDownloadStatus(String businessId, String fileId);
}
