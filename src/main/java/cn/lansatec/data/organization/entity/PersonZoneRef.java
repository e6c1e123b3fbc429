/*
 * Links one person to one zone, recording only the creation time and the creator.
 */
package cn.lansatec.data.organization.entity;

import lombok.Data;

/**
 * 人员锁定的区域
 */
@Data
public class PersonZoneRef {

    private String id;

    private String personId;

    private String zoneId;

    private Long createTime;

    private String createUserId;
}
