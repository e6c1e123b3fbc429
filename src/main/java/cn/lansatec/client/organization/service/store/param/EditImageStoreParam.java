/*
 * Input to CpImageStoreService.edit; like AddImageStoreParam, it inherits the rule fields, and
 * with callSuper they take part in equals and hashCode.
 */
package cn.lansatec.client.organization.service.store.param;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 编辑图库参数，businessId 为空时取当前企业
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class EditImageStoreParam extends BaseImageStoreParam {

    private String imageStoreId;

    private String name;

    private String businessId;
}
