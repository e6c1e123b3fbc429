/*
 * Lists preset area type codes, each with a group and a deletable flag; deletable(group) collects
 * the codes of one group into a map from code to flag.
 */
package cn.lansatec.client.organization.common.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * 平台预置的区域类型编码，按分组给出是否允许删除（0-不允许 1-允许）
 */
public enum AreaTypeCodeEnum {

    /** 园区 */
    PARK("park", "park", 0);

    private final String code;

    private final String group;

    private final Integer deletable;

    AreaTypeCodeEnum(String code, String group, Integer deletable) {
        this.code = code;
        this.group = group;
        this.deletable = deletable;
    }

    public String getGroup() {
        return group;
    }

    /**
     * 分组内各类型编码是否允许删除
     */
    public static Map<String, Integer> deletable(String group) {
        Map<String, Integer> map = new HashMap<>();
        for (AreaTypeCodeEnum value : values()) {
            // equals is called on the constant's own group, so a null argument matches nothing and
            // yields an empty map; "park" gives {park=0}.
            if (value.group.equals(group)) {
                map.put(value.code, value.deletable);
            }
        }
        return map;
    }
}
