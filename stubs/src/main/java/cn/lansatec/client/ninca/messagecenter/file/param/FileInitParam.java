package cn.lansatec.client.ninca.messagecenter.file.param;

import lombok.Data;

/**
 * Stand-in for the message centre's file init request: the file a download-centre record is
 * made for.
 */
@Data
public class FileInitParam {

    private String fileName;

    private String applicationId;
}
