/*
 * Builder-enabled holder that pairs one Base64 image with the revision type carried in angle; both
 * fields are nullable.
 */
package cn.lansatec.client.organization.param;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 修图参数,imgA为图片Base64,angle为修图类型(各修图项编码之和)
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PicRevisionParam {

    private String imgA;

    private Integer angle;
}
