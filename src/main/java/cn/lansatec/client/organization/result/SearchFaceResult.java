/*
 * Outcome of a single face query, with a user id, a Long time and a quality score string. It also
 * serves as the item type in BatchSearchFaceResult.
 */
package cn.lansatec.client.organization.result;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 引擎查询人脸结果,result为0表示人脸在图库中
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class SearchFaceResult extends PineappleBaseResult {

    private String userId;

    private Long time;

    private String qualityScore;
}
