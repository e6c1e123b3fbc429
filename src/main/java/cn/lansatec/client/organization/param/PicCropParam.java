/*
 * Builder-enabled holder that pairs one Base64 image with a numeric crop size type.
 */
package cn.lansatec.client.organization.param;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 人脸截图参数,imgA为图片Base64,cropType为裁剪尺寸类型
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PicCropParam {

    private String imgA;

    /**
     * An Integer, like sizeParam in SwitchParam.
     */
    private Integer cropType;
}
