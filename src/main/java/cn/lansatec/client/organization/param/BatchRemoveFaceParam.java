/*
 * Removes many faces in one request, each Item naming the group and user id whose face is dropped.
 */
package cn.lansatec.client.organization.param;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 引擎批量删除人脸参数
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class BatchRemoveFaceParam {

    /**
     * One entry for each face to drop.
     */
    private List<Item> items;

    /**
     * 单张人脸
     */
    @Data
    public class Item {

        private String groupId;

        private String userId;
    }
}
