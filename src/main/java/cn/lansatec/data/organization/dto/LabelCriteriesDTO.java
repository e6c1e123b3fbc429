/*
 * Label ids whose persons are to be found.
 */
package cn.lansatec.data.organization.dto;

import java.util.List;

import lombok.Data;

/**
 * 按标签查人员的条件
 */
@Data
public class LabelCriteriesDTO {

    private List<String> labelList;
}
