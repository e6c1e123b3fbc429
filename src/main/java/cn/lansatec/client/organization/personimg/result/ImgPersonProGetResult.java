/*
 * Stored form of a person property: every ImgPersonProParam field plus businessId and status.
 */
package cn.lansatec.client.organization.personimg.result;

import lombok.Data;

/**
 * 人员属性：type 1-文本 2-选择 3-日期 4-图片，status 0-有效，各 has* 标志 1-是 0-否
 */
@Data
public class ImgPersonProGetResult {

    private String id;

    private String businessId;

    private String code;

    private String name;

    /**
     * type is a Short, while the has* flags are Integer except hasRequired, which is also a Short.
     */
    private Short type;

    private Integer status;

    private Integer hasDefault;

    private Short hasRequired;

    private Integer hasSysAccount;

    private Integer hasSysAccountAvailable;

    private Integer orderNum;

    private String reminder;
}
