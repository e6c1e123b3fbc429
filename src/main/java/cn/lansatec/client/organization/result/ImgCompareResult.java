/*
 * The similarity score comes back as a String, so callers parse it before comparing numerically.
 */
package cn.lansatec.client.organization.result;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 图片比对结果,score为相似度
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class ImgCompareResult extends PineappleBaseResult {

    private String score;
}
