/*
 * The value is typed Object, so any runtime type can arrive and callers must check it before
 * casting.
 */
package cn.lansatec.client.organization.personaudit.result;

import lombok.Data;

/**
 * 注册人员填写的一项属性：编码、名称、属性类型和值
 */
@Data
public class UserProperties {

    private String code;

    private String label;

    private Short type;

    private Object value;
}
