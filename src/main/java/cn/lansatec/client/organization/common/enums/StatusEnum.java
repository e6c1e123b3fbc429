/*
 * Shared 0/1 status values used across several features. Many constants share 1 and some share 0,
 * so a stored value cannot be mapped back to a single constant; compare it with the getValue of
 * the constant that applies.
 */
package cn.lansatec.client.organization.common.enums;

/**
 * 人员注册配置、人员属性、设备图库通知、同步记录作废与图库人员有效期的状态取值
 */
public enum StatusEnum {

    /** 开关关闭 */
    CLOSE(0),

    /** 开关打开 */
    OPEN(1),

    /** 人员属性有效 */
    VALID(0),

    /** 人员属性必填 */
    REQUIRED(1),

    /** 注册属性已勾选 */
    CHECKED(1),

    /** 注册属性不可取消勾选 */
    DISABLED(1),

    /** 注册属性取值唯一 */
    UNIQUE(1),

    /** 设备尚未收到图库解绑通知 */
    UNNOTIFY(0),

    /** 设备已收到图库解绑通知 */
    NOTIFY(1),

    /** 同步记录作废 */
    INVALID(1),

    /** 图库人员在有效期内 */
    PERSON_NORMAL(0),

    /** 图库人员在有效期外 */
    PERSON_INVALID(1);

    private final Integer value;

    StatusEnum(Integer value) {
        this.value = value;
    }

    public Integer getValue() {
        return value;
    }
}
