/*
 * Equality includes all inherited GroupPersonRef fields plus imageId and comparePicture, because
 * callSuper is true.
 */
package cn.lansatec.data.organization.dto;

import cn.lansatec.data.organization.entity.GroupPersonRef;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 图库人员关联及人员的注册照 id、比对照
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class GroupPersonRefDTO extends GroupPersonRef {

    private String imageId;

    private String comparePicture;
}
