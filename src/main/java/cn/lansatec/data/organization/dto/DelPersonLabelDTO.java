/*
 * Pairs one label id with the person ids to detach from it.
 */
package cn.lansatec.data.organization.dto;

import java.util.List;

import lombok.Data;

/**
 * 从标签移除人员
 */
@Data
public class DelPersonLabelDTO {

    private String labelId;

    private List<String> personIds;
}
