/*
 * Input to CpImageStoreService.delete; id selects the image store.
 */
package cn.lansatec.client.organization.service.store.param;

import lombok.Data;

/**
 * 删除图库参数
 */
@Data
public class DelImageStoreParam {

    private String id;
}
