/*
 * Input to CpImageStorePersonService.delete, pairing a store id with one person id.
 */
package cn.lansatec.client.organization.service.store.param;

import lombok.Data;

/**
 * 图库人员删除参数
 */
@Data
public class DeleteImageStorePersonParam {

    private String imageStoreId;

    private String personId;
}
