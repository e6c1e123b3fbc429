package cn.lansatec.client.organization.param;

import lombok.Data;

/**
 * 证件OCR参数
 */
@Data
public class OcrCardParam {
}
