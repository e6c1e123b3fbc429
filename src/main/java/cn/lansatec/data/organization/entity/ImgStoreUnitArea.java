/*
 * Plain record linking one area id to one unit id, with Lombok accessors and creation and
 * last-update audit fields.
 */
package cn.lansatec.data.organization.entity;

import lombok.Data;

/**
 * 区域与单位的关联
 */
@Data
public class ImgStoreUnitArea {

    private String id;

    private String areaId;

    private String unitId;

    private Long createTime;

    private String createUserId;

    private Long lastUpdateTime;

    private String lastUpdateUserId;
}
