/*
 * Request to create a label in a business, with a name, an optional code and a source.
 */
package cn.lansatec.client.organization.param;

import lombok.Data;

/**
 * 新增标签参数；code 为空时自动生成，addType 为来源，未传为 0 系统创建
 */
@Data
public class AddLabelParam {

    private String businessId;

    private String name;

    private String code;

    private Integer addType;
}
