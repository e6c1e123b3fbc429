/*
 * Holds fixed values for the image store: status codes of platform property templates, the
 * optional-field flag, the person image byte limit (3 * 1024 * 1024 = 3145728 bytes) and the
 * ordered custom property codes.
 */
package cn.lansatec.client.organization.common.constant;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * 人像库常量：属性状态 0-有效 1-失效，以下为平台（businessId lansatec）预置属性模板的状态；人员图片大小上限与自定义属性编码
 */
public final class ImageStoreConstants {

    /** 机构属性集合 */
    public static final Integer COMMON_PROPERTIES_STATUS = 2;

    /** 单位类型初始化时复制的属性 */
    public static final Integer COMMON_UNIT_PROPERTIES_STATUS = 3;

    /** 园区类型初始化时复制的属性 */
    public static final Integer COMMON_PARK_PROPERTIES_STATUS = 4;

    /** 属性允许不填（选填）时的 hasRequired 值，与人员导入模板中标为“选填”的列一致 */
    public static final Integer AGREE = 0;

    /** 人员图片大小上限（字节），3M */
    public static final Integer MAX_FILE = 3 * 1024 * 1024;

    /** 人员自定义属性编码 ext1~ext40，对应人员上保存属性值的字段 */
    private static final List<String> CUST_PROPERTIES = Collections.unmodifiableList(
            IntStream.rangeClosed(1, 40).mapToObj(i -> "ext" + i).collect(Collectors.toList()));

    /**
     * Private, so the constant holder is never instantiated.
     */
    private ImageStoreConstants() {
    }

    /** 人员自定义属性编码，按分配顺序排列 */
    public static List<String> getCustProperties() {
        // Returns the same unmodifiable list on each call: index 0 is ext1 and index 39 is ext40,
        // and add or set throws UnsupportedOperationException.
        return CUST_PROPERTIES;
    }
}
