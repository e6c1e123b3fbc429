/*
 * States of a generated download center file, as int codes 0 to 2 read through getCode.
 */
package cn.lansatec.client.organization.common.enums;

/**
 * 下载中心文件状态
 */
public enum FileStatusEnum {

    /** 生成中 */
    PRODUCING(0),

    /** 已完成 */
    FINISH(1),

    /** 生成失败 */
    ERROR(2);

    private final int code;

    FileStatusEnum(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
