/*
 * One custom property of an area type: its id, display name, code and required flag.
 */
package cn.lansatec.client.organization.param;

import lombok.Data;

/**
 * 区域类型自定义属性
 */
@Data
public class AreaTypePropertyParam {

    private String id;

    private String name;

    private String code;

    private Integer hasRequired;
}
