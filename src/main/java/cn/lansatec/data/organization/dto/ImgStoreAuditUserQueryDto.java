/*
 * Holds an enterprise id and four candidate unique properties: user name, phone, email and person
 * code.
 */
package cn.lansatec.data.organization.dto;

import lombok.Data;

/**
 * 注册进度查询：企业内按一项唯一属性查询最近的注册信息
 */
@Data
public class ImgStoreAuditUserQueryDto {

    private String businessId;

    private String userName;

    private String phone;

    private String email;

    private String personCode;
}
