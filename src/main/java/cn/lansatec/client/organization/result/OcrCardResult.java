/*
 * Engine base result whose only extra field is the recognized name. Check result for success
 * before reading it.
 */
package cn.lansatec.client.organization.result;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 证件OCR结果,name为证件上的姓名
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class OcrCardResult extends PineappleBaseResult {

    private String name;
}
