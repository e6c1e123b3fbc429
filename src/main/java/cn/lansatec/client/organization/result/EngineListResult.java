package cn.lansatec.client.organization.result;

import lombok.Data;

/**
 * 引擎列表结果
 */
@Data
public class EngineListResult {
}
