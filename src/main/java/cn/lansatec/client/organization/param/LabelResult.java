/*
 * Label as returned to callers; addType is a Short here, unlike the Integer in AddLabelParam.
 */
package cn.lansatec.client.organization.param;

import lombok.Data;

/**
 * 标签信息
 */
@Data
public class LabelResult {

    private String id;

    private String name;

    private String code;

    private Short addType;
}
