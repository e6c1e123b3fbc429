/*
 * Carries a single id field, with Lombok accessors.
 */
package cn.lansatec.data.organization.entity;

import lombok.Data;

/**
 * 组织可用的楼层（区域 id）
 */
@Data
public class OrgFloor {

    private String id;
}
