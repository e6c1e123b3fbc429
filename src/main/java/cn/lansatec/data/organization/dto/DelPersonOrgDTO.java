/*
 * Pairs one organization id with the person ids to detach from it.
 */
package cn.lansatec.data.organization.dto;

import java.util.List;

import lombok.Data;

/**
 * 从组织中移除人员
 */
@Data
public class DelPersonOrgDTO {

    private String organizationId;

    private List<String> personIds;
}
