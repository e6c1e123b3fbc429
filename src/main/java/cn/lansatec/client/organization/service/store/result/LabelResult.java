/*
 * Id and name pair used for the label lists of ImageStoreDetailResult and PersonRegistryResult.
 */
package cn.lansatec.client.organization.service.store.result;

import lombok.Data;

/**
 * 标签信息
 */
@Data
public class LabelResult {

    private String id;

    private String name;
}
