/*
 * Engine base result whose imgDest holds the image as Base64 text, which must be decoded before
 * writing bytes.
 */
package cn.lansatec.client.organization.result;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 修图结果,imgDest为处理后的图片Base64
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class PictureRevisionResult extends PineappleBaseResult {

    private String imgDest;
}
