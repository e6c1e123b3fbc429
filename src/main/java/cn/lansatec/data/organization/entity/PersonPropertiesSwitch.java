/*
 * Per-tenant photo retouch settings: one master switch and four Boolean feature switches. Two
 * Integer codes choose the background and the crop size, and status marks whether the row is in
 * effect.
 */
package cn.lansatec.data.organization.entity;

import lombok.Data;

/**
 * 注册照优化（修图）开关，每个企业一条；status 0-有效；backgroundObject 为背景类型，sizeParam 为裁剪尺寸类型
 */
@Data
public class PersonPropertiesSwitch {

    private String id;

    private String businessId;

    /** 修图总开关 */
    private Boolean switchParam;

    /** 脸型 */
    private Boolean shapeParam;

    /** 肤色 */
    private Boolean skinColorParam;

    /** 瑕疵 */
    private Boolean defectsParam;

    /** 换背景 */
    private Boolean backgroundParam;

    private Integer backgroundObject;

    private Integer sizeParam;

    private Short status;

    private Long createTime;

    private String createUserId;

    private Long lastUpdateTime;

    private String lastUpdateUserId;
}
