/*
 * Plain record linking one person id to one organization id, with Lombok-generated accessors and
 * creation and last-update audit fields.
 */
package cn.lansatec.data.organization.entity;

import lombok.Data;

/**
 * 人员与组织（部门）的关联
 */
@Data
public class ImgStorePersonOrganization {

    private String id;

    private String personId;

    private String orgId;

    private Long createTime;

    private String createUserId;

    private Long lastUpdateTime;

    private String lastUpdateUserId;
}
