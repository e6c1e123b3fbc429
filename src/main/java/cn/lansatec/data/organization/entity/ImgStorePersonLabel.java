/*
 * Link row joining one person to one label, with creation and update stamps.
 */
package cn.lansatec.data.organization.entity;

import lombok.Data;

/**
 * 人员与标签的关联
 */
@Data
public class ImgStorePersonLabel {

    private String id;

    private String personId;

    private String labelId;

    private Long createTime;

    private String createUserId;

    private Long lastUpdateTime;

    private String lastUpdateUserId;
}
