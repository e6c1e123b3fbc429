/*
 * Paging input for engine list calls, built through @Builder or through the no-argument
 * constructor plus setters.
 */
package cn.lansatec.client.organization.param;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 引擎列表查询参数,page为页码(从1开始),rows为每页条数,都为空时查询全部
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class EngineListParam {

    private Integer page;

    private Integer rows;
}
