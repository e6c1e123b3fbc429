/*
 * The two id lists describe membership changes; personId with oldImageId describes a replaced
 * registration image.
 */
package cn.lansatec.data.organization.dto;

import java.util.List;

import lombok.Data;

/**
 * 图库人员增量同步任务数据：新增、删除的人员 id，或更换注册照的人员及其旧图片 id
 */
@Data
public class GroupPersonSynData {

    private List<String> addPersonIds;

    private List<String> delPersonIds;

    private String personId;

    private String oldImageId;
}
