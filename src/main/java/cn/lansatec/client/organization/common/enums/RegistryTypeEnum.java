/*
 * Pairs each registration type's Integer value with a handler bean name, read through getValue and
 * getHandler; no lookup by value is defined.
 */
package cn.lansatec.client.organization.common.enums;

/**
 * 人员注册类型，handler 为处理该类型的注册处理器 bean 名称
 */
public enum RegistryTypeEnum {

    /** 自助注册 */
    SELF_REGISTRY(1, "SelfRegistryHandler"),

    /** 人证注册 */
    CERT_REGISTRY(2, "CertRegistryHandler");

    private final Integer value;

    private final String handler;

    RegistryTypeEnum(Integer value, String handler) {
        this.value = value;
        this.handler = handler;
    }

    public Integer getValue() {
        return value;
    }

    public String getHandler() {
        return handler;
    }
}
