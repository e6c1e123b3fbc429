/*
 * Request for an OCR call. app_id and app_secret keep snake_case, so the Lombok accessors are
 * getApp_id and getApp_secret.
 */
package cn.lansatec.client.organization.param;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 证件OCR参数,img为证件正面照Base64
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OcrCardParam {

    private String app_id;

    private String app_secret;

    private String img;
}
