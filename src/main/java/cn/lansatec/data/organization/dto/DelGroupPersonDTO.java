/*
 * Image stores come as a Set, so duplicates collapse, while persons come as a List; each also has
 * a single-id form.
 */
package cn.lansatec.data.organization.dto;

import java.util.List;
import java.util.Set;

import lombok.Data;

/**
 * 逻辑删除图库人员关联的条件（图库、人员）及更新信息
 */
@Data
public class DelGroupPersonDTO {

    private String imageStoreId;

    private Set<String> imageStoreIds;

    private String personId;

    private List<String> personIds;

    private Integer expiryBeginDateStatus;

    private Integer expiryEndDateStatus;

    private Long lastUpdateTime;

    private String lastUpdateUserId;
}
