/*
 * One label id with its person count.
 */
package cn.lansatec.data.organization.dto;

import lombok.Data;

/**
 * 标签下的人员数
 */
@Data
public class LabelCountDTO {

    private String id;

    private Integer count;
}
