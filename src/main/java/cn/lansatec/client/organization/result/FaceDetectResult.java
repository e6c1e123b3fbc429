package cn.lansatec.client.organization.result;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 引擎人脸检测结果
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class FaceDetectResult extends PineappleBaseResult {
}
