/*
 * Lombok @Data holder for the upload handle returned when a chunked upload starts.
 */
package cn.lansatec.client.organization.batch.param.download;

import lombok.Data;

/**
 * 分片上传初始化结果：之后每个分片和完成调用都带上这里的文件路径和上传id
 */
@Data
public class FilePartInitResult {

    private String filePath;

    private String uploadId;
}
