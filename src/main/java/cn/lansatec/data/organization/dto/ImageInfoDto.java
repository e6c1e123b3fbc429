/*
 * Holds an image's size and base64 text, and derives downscaled dimensions when it is wider than a
 * limit.
 */
package cn.lansatec.data.organization.dto;

import lombok.Data;

/**
 * 图片尺寸、base64 及压缩参数
 */
@Data
public class ImageInfoDto {

    private Integer width;

    private Integer height;

    private String base64;

    private String base64Compress;

    /** 压缩比例，图片不宽于压缩宽度时为空 */
    private Double scale;

    private Integer widthCompress;

    private Integer heightCompress;

    /**
     * 图片宽度大于 compressWidth 时，按比例计算压缩后的宽高
     */
    public void initCompressValue(Integer compressWidth) {
        // Example: 1920x1080 with limit 960 gives scale 0.5 and 960x540. If any value is null or
        // the width is within the limit, the compressed fields stay unchanged.
        if (width != null && height != null && compressWidth != null && width > compressWidth) {
            scale = compressWidth.doubleValue() / width;
            widthCompress = compressWidth;
            // Rounding can reach 0 for very flat images, so height is kept at least 1.
            heightCompress = Math.max(1, (int) Math.round(height * scale));
        }
    }
}
