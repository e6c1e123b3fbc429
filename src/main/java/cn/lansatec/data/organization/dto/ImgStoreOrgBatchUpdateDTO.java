/*
 * Organization ids sharing one new last-update time.
 */
package cn.lansatec.data.organization.dto;

import java.util.List;

import lombok.Data;

/**
 * 按 id 批量更新组织
 */
@Data
public class ImgStoreOrgBatchUpdateDTO {

    private List<String> ids;

    private Long lastUpdateTime;
}
