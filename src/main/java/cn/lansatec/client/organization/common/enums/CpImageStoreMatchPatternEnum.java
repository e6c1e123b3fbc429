/*
 * Two match modes for an image store, each with a string code; getByCode maps a stored code back
 * to its constant.
 */
package cn.lansatec.client.organization.common.enums;

/**
 * 图库匹配模式：加入的标签与部门取交集或并集
 */
public enum CpImageStoreMatchPatternEnum {

    /** 交集：人员须同时属于加入的标签和部门 */
    UNITE("unite"),

    /** 并集：人员属于加入的标签或部门之一即可 */
    MERGE("merge");

    private final String code;

    CpImageStoreMatchPatternEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public static CpImageStoreMatchPatternEnum getByCode(String code) {
        for (CpImageStoreMatchPatternEnum value : values()) {
            // The match is case-sensitive: "Merge" or null returns null rather than MERGE.
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
