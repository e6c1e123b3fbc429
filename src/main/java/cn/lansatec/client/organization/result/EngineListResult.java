/*
 * Engine base result whose rows list each engine's host and online flag.
 */
package cn.lansatec.client.organization.result;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 引擎列表结果
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class EngineListResult extends PineappleBaseResult {

    private List<EngineStatus> rows;

    /**
     * 引擎状态,host为ip:port
     */
    @Data
    public static class EngineStatus {

        private String host;

        /**
         * Boxed Boolean, so a missing value stays null rather than false.
         */
        private Boolean online;
    }
}
