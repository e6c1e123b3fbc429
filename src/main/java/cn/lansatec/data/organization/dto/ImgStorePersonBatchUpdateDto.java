/*
 * Person ids sharing one new last-update time.
 */
package cn.lansatec.data.organization.dto;

import java.util.List;

import lombok.Data;

/**
 * 按 id 批量更新人员
 */
@Data
public class ImgStorePersonBatchUpdateDto {

    private List<String> ids;

    private Long lastUpdateTime;
}
