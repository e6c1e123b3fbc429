package cn.lansatec.client.organization.result;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 引擎批量添加/删除人脸结果
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class BatchHandleFaceResult extends PineappleBaseResult {
}
