/*
 * Input for CpImageStoreService.add: the store name, type and owner, plus the matching rules
 * inherited from BaseImageStoreParam.
 */
package cn.lansatec.client.organization.service.store.param;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 新增图库参数，businessId 为空时取当前企业
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class AddImageStoreParam extends BaseImageStoreParam {

    private String name;

    private Short type;

    private String businessId;

    private String sourceApplicationId;
}
