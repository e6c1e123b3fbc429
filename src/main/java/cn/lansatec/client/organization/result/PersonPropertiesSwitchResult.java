/*
 * Read-back of the registration photo settings, made up of five Boolean switches and two Integer
 * values.
 */
package cn.lansatec.client.organization.result;

import lombok.Data;

/**
 * 企业注册照优化参数，各项含义同保存参数
 */
@Data
public class PersonPropertiesSwitchResult {

    private Boolean switchParam;

    private Boolean shapeParam;

    private Boolean skinColorParam;

    private Boolean defectsParam;

    private Boolean backgroundParam;

    private Integer backgroundObject;

    private Integer sizeParam;
}
