package cn.lansatec.client.organization.common.enums;

/**
 * 人员注册配置与人员属性的状态取值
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
    UNIQUE(1);

    private final Integer value;

    StatusEnum(Integer value) {
        this.value = value;
    }

    public Integer getValue() {
        return value;
    }
}
