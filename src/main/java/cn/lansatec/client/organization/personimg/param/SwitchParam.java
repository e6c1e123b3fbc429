/*
 * Photo optimization settings stored by saveParam: four Boolean item switches under a master
 * switch, plus Integer background and size types.
 */
package cn.lansatec.client.organization.personimg.param;

import lombok.Data;

/**
 * 注册照优化参数：总开关、修图项、换背景（backgroundObject 为背景类型）和裁剪尺寸类型 sizeParam
 */
@Data
public class SwitchParam {

    private Boolean switchParam;

    private Boolean shapeParam;

    private Boolean skinColorParam;

    private Boolean defectsParam;

    private Boolean backgroundParam;

    private Integer backgroundObject;

    private Integer sizeParam;
}
