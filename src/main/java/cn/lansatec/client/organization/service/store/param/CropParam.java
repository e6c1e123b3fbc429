/*
 * Crop request with a Lombok builder and both constructors; cardType is an Integer, so it is null
 * when not set.
 */
package cn.lansatec.client.organization.service.store.param;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 裁剪参数，img 为图片Base64，cardType 为裁剪尺寸类型
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CropParam {

    private String img;

    private Integer cardType;
}
