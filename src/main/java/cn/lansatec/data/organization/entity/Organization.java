package cn.lansatec.data.organization.entity;

import lombok.Data;

/**
 * 组织
 */
@Data
public class Organization {

    private String id;

    private String businessId;

    private String name;

    private Short isDel;
}
