/*
 * Tag scoped to a tenant by businessId. Deletion is a flag rather than row removal, so the label
 * mapper's reads filter on isDel.
 */
package cn.lansatec.data.organization.entity;

import lombok.Data;

/**
 * 标签，isDel 0-正常 1-已删除；addType 标签来源，0-系统创建
 */
@Data
public class Label {

    private String id;

    private String businessId;

    private String name;

    private String code;

    private Short addType;

    private Short isDel;

    private Long createTime;

    private String createUserId;

    private Long lastUpdateTime;

    private String lastUpdateUserId;
}
