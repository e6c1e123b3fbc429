package cn.lansatec.client.organization.param;

import lombok.Data;

/**
 * 图片比对参数
 */
@Data
public class ImgCompareParam {
}
