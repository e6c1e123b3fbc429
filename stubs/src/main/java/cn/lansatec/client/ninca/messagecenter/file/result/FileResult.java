package cn.lansatec.client.ninca.messagecenter.file.result;

import lombok.Data;

/**
 * Stand-in for the message centre's download-centre record.
 */
@Data
public class FileResult {

    private String fileId;

    private String fileName;

    private String filePath;

    private Long fileSize;

    private Integer status;
}
