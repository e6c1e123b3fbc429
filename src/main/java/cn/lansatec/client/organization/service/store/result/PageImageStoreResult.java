/*
 * Row of CpImageStoreService.page and the base of ImageStoreDetailResult, so every detail and list
 * result also carries these fields.
 */
package cn.lansatec.client.organization.service.store.result;

import lombok.Data;

/**
 * 图库分页项，含人像数
 */
@Data
public class PageImageStoreResult {

    private String id;

    private String name;

    private Short type;

    private Integer status;

    private String businessId;

    private String businessName;

    private String sourceApplicationId;

    private String sourceApplicationName;

    private Integer personNum;
}
