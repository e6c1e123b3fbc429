/*
 * Deletes several areas of one business by their ids in one call.
 */
package cn.lansatec.client.organization.param;

import java.util.List;

import lombok.Data;

/**
 * 删除区域参数
 */
@Data
public class DelAreaParam {

    private String businessId;

    private List<String> ids;
}
