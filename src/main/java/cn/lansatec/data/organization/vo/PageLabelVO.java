/*
 * Row of a paged label listing. Lombok @Data supplies accessors, equals, hashCode and toString.
 */
package cn.lansatec.data.organization.vo;

import lombok.Data;

/**
 * 标签分页行
 */
@Data
public class PageLabelVO {

    private String id;

    private String name;

    private String code;

    private Short addType;

    private Long createTime;

    private String createUserId;

    private Long lastUpdateTime;

    private String lastUpdateUserId;
}
