package cn.lansatec.component.client.resource.ext.common.enums;

/**
 * Stand-in for the resource service's enterprise change kinds, carried as the change code of an
 * EnterpriseChangeEvent.
 */
public enum BusinessChangeEnum {

    ADD("add"),

    UPDATE("update"),

    DELETE("delete");

    private final String code;

    BusinessChangeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
