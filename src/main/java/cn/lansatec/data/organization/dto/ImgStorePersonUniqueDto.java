/*
 * Holds the record to exclude, its enterprise and audit status, and the two values compared.
 */
package cn.lansatec.data.organization.dto;

import lombok.Data;

/**
 * 注册信息唯一性校验：同一企业、同一审核状态下与 id 以外的记录比较用户名或工号
 */
@Data
public class ImgStorePersonUniqueDto {

    private String id;

    private String businessId;

    private Short auditStatus;

    private String userName;

    private String personCode;
}
