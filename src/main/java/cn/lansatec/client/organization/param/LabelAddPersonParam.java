/*
 * Adds the listed person ids to one label; it is the counterpart of DelPersonLabelParam.
 */
package cn.lansatec.client.organization.param;

import java.util.List;

import lombok.Data;

/**
 * 标签添加人员参数
 */
@Data
public class LabelAddPersonParam {

    private String businessId;

    private String labelId;

    private List<String> personIds;
}
