/*
 * Pairs one organization id with a list of person ids.
 */
package cn.lansatec.data.organization.dto;

import java.util.List;

import lombok.Data;

/**
 * 组织人员关联查询条件
 */
@Data
public class AddPersonOrgDTO {

    private String organizationId;

    private List<String> personIds;
}
