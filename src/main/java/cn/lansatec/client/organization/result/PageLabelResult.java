/*
 * Label page row with creator and last editor ids and names, a person count, and device and zone
 * names flattened into strings.
 */
package cn.lansatec.client.organization.result;

import lombok.Data;

/**
 * 标签分页信息；onlineDevices、offlineDevices 为关联门禁设备名称，floorNames 为电梯分区名称，均以逗号分隔
 */
@Data
public class PageLabelResult {

    private String id;

    private String name;

    private String code;

    private Short addType;

    private Long createTime;

    private String createUserId;

    private String createUserName;

    private Long lastUpdateTime;

    private String lastUpdateUserId;

    private String lastUpdateUserName;

    private Integer personCount;

    /**
     * Split on commas to get the individual device names, and do the same for offlineDevices and
     * floorNames.
     */
    private String onlineDevices;

    private String offlineDevices;

    private String floorNames;
}
