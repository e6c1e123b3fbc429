package cn.lansatec.client.organization.service.store.result;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 图库列表项，含人像数和关联规则
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class ImageStoreResult extends ImageStoreDetailResult {
}
