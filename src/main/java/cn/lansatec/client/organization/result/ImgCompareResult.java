package cn.lansatec.client.organization.result;

import lombok.Data;

/**
 * 图片比对结果
 */
@Data
public class ImgCompareResult {
}
