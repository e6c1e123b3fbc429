/*
 * Filter for area queries by id, enterprise, name, parent or type; the two Integer flags widen the
 * result around parentId.
 */
package cn.lansatec.client.organization.param;

import lombok.Data;

/**
 * 查询区域参数；hasCascade=1 查询父节点下所有子孙节点，retainParent=1 结果包含父节点
 */
@Data
public class QueryAreaParam {

    private String id;

    private String businessId;

    private String name;

    private String parentId;

    private String typeId;

    private Integer hasCascade;

    private Integer retainParent;
}
