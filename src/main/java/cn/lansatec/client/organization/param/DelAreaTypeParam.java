/*
 * Deletes area types by id; unlike DelAreaParam, it carries no business id.
 */
package cn.lansatec.client.organization.param;

import java.util.List;

import lombok.Data;

/**
 * 删除区域类型参数
 */
@Data
public class DelAreaTypeParam {

    private List<String> ids;
}
