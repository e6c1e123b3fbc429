package cn.lansatec.data.organization.entity;

import lombok.Data;

/**
 * 人员与组织（部门）的关联
 */
@Data
public class ImgStorePersonOrganization {

    private String personId;

    private String orgId;
}
