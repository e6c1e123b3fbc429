/*
 * Closes the multipart upload named by filePath and uploadId from FilePartInitResult, stating its
 * total size.
 */
package cn.lansatec.client.organization.batch.param.download;

import lombok.Data;

/**
 * 分片上传完成参数
 */
@Data
public class FilePartFinishPara {

    private String filePath;

    private String uploadId;

    /** 文件总字节数 */
    private Long fileSize;

    private Integer returnType;
}
