/*
 * Builder-enabled holder that pairs one Base64 image with a background type.
 */
package cn.lansatec.client.organization.param;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 修改背景参数,imgA为图片Base64,backgroundType为背景类型
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PicChangeBackgroundParam {

    private String imgA;

    /**
     * This is a String here, unlike the Integer backgroundObject in SwitchParam.
     */
    private String backgroundType;
}
