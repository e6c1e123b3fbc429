/*
 * Person ids to mark deleted, stamped with one last-update time.
 */
package cn.lansatec.data.organization.dto;

import java.util.List;

import lombok.Data;

/**
 * 按 id 逻辑删除人员
 */
@Data
public class ImgStorePersonDeleteDto {

    private List<String> ids;

    private Long lastUpdateTime;
}
