/*
 * Input to CpImageStorePersonService.updateGroupPersonRef; the organization, label and person
 * lists are separate fields, so a caller may fill any mix of them.
 */
package cn.lansatec.client.organization.service.store.param;

import java.util.List;

import lombok.Data;

/**
 * 更新图库人员关联参数：部门、标签下的人员及指定人员
 */
@Data
public class UpdateGroupPersonRefParam {

    private String imageStoreId;

    private List<String> organizationIds;

    private List<String> labelIds;

    private List<String> personIds;
}
