/*
 * Action names for the operation log: one for each add, edit or delete on organizations, labels
 * and persons, plus changes to label membership.
 */
package cn.lansatec.client.organization.common.enums;

/**
 * 系统操作日志的操作名称，写在日志描述的开头
 */
public enum OperationLogEnum {

    /** 新增机构 */
    ORR_ADD("新增机构"),

    /** 修改机构 */
    ORG_EDIT("修改机构"),

    /** 删除机构 */
    ORG_DELETE("删除机构"),

    /** 新增标签 */
    LABEL_ADD("新增标签"),

    /** 修改标签 */
    LABEL_EDIT("修改标签"),

    /** 删除标签 */
    LABEL_DELETE("删除标签"),

    /** 标签添加人员 */
    LABEL_PERSON_ADD("标签添加人员"),

    /** 标签移除人员 */
    LABEL_PERSON_DELETE("标签移除人员"),

    /** 新增人员 */
    PERSON_ADD("新增人员"),

    /** 修改人员 */
    PERSON_EDIT("修改人员"),

    /** 删除人员 */
    PERSON_DELETE("删除人员");

    private final String name;

    OperationLogEnum(String name) {
        this.name = name;
    }

    /**
     * Returns the Chinese action text; no lookup from the text back to its constant is defined.
     */
    public String getName() {
        return name;
    }
}
