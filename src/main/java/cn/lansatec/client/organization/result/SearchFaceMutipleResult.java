/*
 * Flat search hits across stores, where each FaceData carries its own groupId. The per-group
 * result instead nests hits under each store.
 */
package cn.lansatec.client.organization.result;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 引擎多库检索结果,所有图库合并取topN
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class SearchFaceMutipleResult extends PineappleBaseResult {

    private List<FaceData> faces;

    /**
     * 命中的人脸
     */
    @Data
    public static class FaceData {

        private String groupId;

        private String userId;

        private Double score;
    }
}
