/*
 * Organization ids whose persons are to be found.
 */
package cn.lansatec.data.organization.dto;

import java.util.List;

import lombok.Data;

/**
 * 按组织查人员的条件
 */
@Data
public class OrgCriteriesDTO {

    private List<String> orgIds;
}
