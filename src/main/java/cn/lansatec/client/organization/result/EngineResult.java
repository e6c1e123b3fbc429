/*
 * Holds only an online flag, and unlike the engine results it does not extend PineappleBaseResult.
 */
package cn.lansatec.client.organization.result;

import lombok.Data;

/**
 * 修图引擎状态
 */
@Data
public class EngineResult {

    private Boolean online;
}
