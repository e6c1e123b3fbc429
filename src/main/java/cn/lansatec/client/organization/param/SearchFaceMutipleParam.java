/*
 * Builder-enabled request for a face search across several galleries, with a result count, a
 * feature value, a mode and a time window bounded by two Long values.
 */
package cn.lansatec.client.organization.param;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 引擎多库检索参数,groupId为逗号分隔的多个图库id,mode为all或perGroup
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SearchFaceMutipleParam {

    private String groupId;

    private Integer topN;

    private String feature;

    private String mode;

    private Long bTime;

    private Long eTime;
}
