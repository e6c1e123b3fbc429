package cn.lansatec.client.organization.result;

import lombok.Data;

/**
 * 证件OCR结果
 */
@Data
public class OcrCardResult {
}
