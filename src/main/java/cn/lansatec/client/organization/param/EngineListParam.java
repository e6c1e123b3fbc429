package cn.lansatec.client.organization.param;

import lombok.Data;

/**
 * 引擎列表查询参数
 */
@Data
public class EngineListParam {
}
