package cn.lansatec.client.ninca.messagecenter.file.param;

import lombok.Data;

/**
 * Stand-in for the message centre's file get request.
 */
@Data
public class FileGetParam {

    private String fileId;
}
