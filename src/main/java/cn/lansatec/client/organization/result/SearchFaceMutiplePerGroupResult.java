/*
 * Groups search hits by image store, with faces holding one FaceGroupData per store that lists its
 * own hits.
 */
package cn.lansatec.client.organization.result;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 引擎多库检索结果,每个图库各取topN
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class SearchFaceMutiplePerGroupResult extends PineappleBaseResult {

    private List<FaceGroupData> faces;

    /**
     * 一个图库的命中
     */
    @Data
    public static class FaceGroupData {

        private String groupId;

        private List<FaceData> array;
    }

    /**
     * 命中的人脸
     */
    @Data
    public static class FaceData {

        /**
         * Hit person id. The store id lives on the enclosing FaceGroupData, not here.
         */
        private String userId;

        /**
         * Boxed Double. This nested FaceData differs from SearchFaceMutipleResult.FaceData, which
         * also carries a groupId.
         */
        private Double score;
    }
}
