/*
 * Input to CpImageStoreService.detail, which returns an ImageStoreDetailResult.
 */
package cn.lansatec.client.organization.service.store.param;

import lombok.Data;

/**
 * 图库详情参数
 */
@Data
public class DetailImageStoreParam {

    private String id;
}
