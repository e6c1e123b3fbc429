/*
 * Pairs one label id with the person ids to attach to it.
 */
package cn.lansatec.data.organization.dto;

import java.util.List;

import lombok.Data;

/**
 * 向标签添加人员
 */
@Data
public class AddPersonLabelDTO {

    private String labelId;

    private List<String> personIds;
}
