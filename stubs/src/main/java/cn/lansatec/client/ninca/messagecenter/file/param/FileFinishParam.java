package cn.lansatec.client.ninca.messagecenter.file.param;

import lombok.Data;

/**
 * Stand-in for the message centre's file finish request.
 */
@Data
public class FileFinishParam {

    private String fileId;

    private String filePath;

    private Long fileSize;

    private Integer fileStatus;
}
