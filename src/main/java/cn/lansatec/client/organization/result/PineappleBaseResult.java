/*
 * Engine result code and message. result is boxed, so null is not the same as success 0.
 */
package cn.lansatec.client.organization.result;

import lombok.Data;

/**
 * 引擎返回结果,result为0表示成功
 */
@Data
public class PineappleBaseResult {

    private Integer result;

    private String info;
}
