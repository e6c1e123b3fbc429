/*
 * One person-to-zone link row with its own id.
 */
package cn.lansatec.client.organization.result;

import lombok.Data;

/**
 * 人员锁定的区域
 */
@Data
public class PersonZoneRefResult {

    private String id;

    private String personId;

    private String zoneId;
}
