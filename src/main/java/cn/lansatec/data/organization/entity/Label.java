package cn.lansatec.data.organization.entity;

import lombok.Data;

/**
 * 标签
 */
@Data
public class Label {

    private String id;

    private String businessId;

    private String name;
}
