/*
 * Removes the listed person ids from one label within a business.
 */
package cn.lansatec.client.organization.param;

import java.util.List;

import lombok.Data;

/**
 * 标签移除人员参数
 */
@Data
public class DelPersonLabelParam {

    private String businessId;

    private String labelId;

    private List<String> personIds;
}
