/*
 * Chunked upload in three steps. filePartInit starts a file by name, filePartAppend adds one part
 * and returns a FilePartInitResult just like init, and filePartFinish closes the file and returns
 * its path.
 */
package cn.lansatec.client.organization.service;

import cn.lansatec.client.organization.batch.param.download.FilePartAppendPara;
import cn.lansatec.client.organization.batch.param.download.FilePartFinishPara;
import cn.lansatec.client.organization.batch.param.download.FilePartInitResult;

/**
 * 分片上传文件：初始化、追加分片、完成（返回文件路径）
 */
public interface ICommonAppFileManageService {

    FilePartInitResult filePartInit(String fileName);

    FilePartInitResult filePartAppend(FilePartAppendPara para);

    String filePartFinish(FilePartFinishPara para);
}
