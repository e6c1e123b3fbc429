package cn.lansatec.client.organization.param;

import lombok.Data;

/**
 * 查询区域列表参数
 */
@Data
public class QueryZoneForm {
}
