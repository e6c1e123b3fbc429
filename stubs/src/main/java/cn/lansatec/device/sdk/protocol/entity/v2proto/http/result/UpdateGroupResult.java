package cn.lansatec.device.sdk.protocol.entity.v2proto.http.result;

import java.util.List;

import lombok.Data;

/**
 * Stand-in for the device SDK's v2 HTTP protocol: the reply to an update-group request, the image
 * stores (groups) of the device with the last update time of their persons.
 */
@Data
public class UpdateGroupResult {

    private String deviceId;

    private List<Group> groups;

    /** One image store: id, name (groupInfo) and last update time of its persons. */
    @Data
    public static class Group {

        private String groupId;

        private String groupInfo;

        private Long lastUpdateTime;
    }
}
