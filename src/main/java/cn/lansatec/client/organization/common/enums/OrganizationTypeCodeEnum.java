/*
 * Lists preset organization type codes, each with a display name, a group, and deletable and
 * editable flags. Each static helper scans every constant and builds a fresh map or list on each
 * call. deletable() covers all codes. deletable(group), editable(group) and groupBy(group) keep
 * only the constants whose group equals the argument.
 */
package cn.lansatec.client.organization.common.enums;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 平台预置的机构类型编码，按分组给出名称、是否允许删除与是否允许编辑其机构（0-不允许 1-允许）
 */
public enum OrganizationTypeCodeEnum {

    /** 单位 */
    UNIT("UNIT", "单位", "unit", 0, 0);

    private final String code;

    private final String name;

    private final String group;

    private final Integer deletable;

    private final Integer editable;

    OrganizationTypeCodeEnum(String code, String name, String group, Integer deletable, Integer editable) {
        this.code = code;
        this.name = name;
        this.group = group;
        this.deletable = deletable;
        this.editable = editable;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getGroup() {
        return group;
    }

    /**
     * 各类型编码是否允许删除
     */
    public static Map<String, Integer> deletable() {
        Map<String, Integer> map = new HashMap<>();
        for (OrganizationTypeCodeEnum value : values()) {
            // With only UNIT present this yields {UNIT=0}; a later constant with the same code
            // would overwrite the earlier entry in the HashMap.
            map.put(value.code, value.deletable);
        }
        return map;
    }

    /**
     * 分组内各类型编码是否允许删除
     */
    public static Map<String, Integer> deletable(String group) {
        Map<String, Integer> map = new HashMap<>();
        for (OrganizationTypeCodeEnum value : values()) {
            // The constant's group is the receiver of equals, so a null group gives an empty map.
            // "unit" gives {UNIT=0}, while "UNIT" gives an empty map because the group is lower
            // case.
            if (value.group.equals(group)) {
                map.put(value.code, value.deletable);
            }
        }
        return map;
    }

    /**
     * 分组内各类型编码的机构是否允许编辑
     */
    public static Map<String, Integer> editable(String group) {
        Map<String, Integer> map = new HashMap<>();
        for (OrganizationTypeCodeEnum value : values()) {
            if (value.group.equals(group)) {
                map.put(value.code, value.editable);
            }
        }
        return map;
    }

    /**
     * 分组内的类型编码，返回可追加的列表
     */
    public static List<String> groupBy(String group) {
        List<String> codes = new ArrayList<>();
        for (OrganizationTypeCodeEnum value : values()) {
            if (value.group.equals(group)) {
                codes.add(value.code);
            }
        }
        // A new ArrayList is built on each call, so the caller may append codes without affecting
        // other callers; "unit" gives [UNIT].
        return codes;
    }
}
