/*
 * One rule tying an object to an image store, either adding it or excluding it. It carries an
 * optional validity window as two nullable epoch-style Long bounds and a schedule string, and
 * Lombok supplies accessors, equality and toString.
 */
package cn.lansatec.data.organization.entity;

import lombok.Data;

/**
 * 图库关联规则。associatedAction 0-加入 1-排除；associatedObjectIdType 1-组织 2-标签 3-人员
 * 4-匹配模式（associatedObjectId 为模式编码）5-图库本身的有效期；validDateCron 为 JSON 数组
 */
@Data
public class IsImageStoreAssociated {

    private String id;

    private String imageStoreId;

    private Integer associatedAction;

    private String associatedObjectId;

    private Integer associatedObjectIdType;

    private Long expiryBeginDate;

    private Long expiryEndDate;

    private String validDateCron;

    private Long createTime;

    private String createUserId;

    private Long lastUpdateTime;

    private String lastUpdateUserId;
}
