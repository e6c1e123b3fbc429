/*
 * Request carrying one chunk of a multipart upload; filePath and uploadId come from
 * FilePartInitResult.
 */
package cn.lansatec.client.organization.batch.param.download;

import lombok.Data;

/**
 * 分片上传追加一个分片的参数
 */
@Data
public class FilePartAppendPara {

    private String filePath;

    private String uploadId;

    /** 分片序号，按序号从小到大合并 */
    private Integer partNumber;

    private String fileName;

    /** 分片内容 */
    private byte[] content;
}
