package cn.lansatec.client.organization.common.constant;

/**
 * 人像库常量：机构类型属性的状态，0-有效 1-失效，以下为平台（businessId lansatec）预置属性模板的状态
 */
public final class ImageStoreConstants {

    /** 机构属性集合 */
    public static final Integer COMMON_PROPERTIES_STATUS = 2;

    /** 单位类型初始化时复制的属性 */
    public static final Integer COMMON_UNIT_PROPERTIES_STATUS = 3;

    /** 园区类型初始化时复制的属性 */
    public static final Integer COMMON_PARK_PROPERTIES_STATUS = 4;

    private ImageStoreConstants() {
    }
}
