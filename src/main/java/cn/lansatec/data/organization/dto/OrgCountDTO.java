/*
 * One organization id with its person count.
 */
package cn.lansatec.data.organization.dto;

import lombok.Data;

/**
 * 组织下的人员数
 */
@Data
public class OrgCountDTO {

    private String id;

    private Integer count;
}
