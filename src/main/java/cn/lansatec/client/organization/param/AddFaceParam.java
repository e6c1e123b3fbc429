/*
 * Adds one face feature to the engine under a group and user id; @Builder allows chained
 * construction.
 */
package cn.lansatec.client.organization.param;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 引擎添加人脸参数
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AddFaceParam {

    private String groupId;

    private String userId;

    private String feature;

    private String qualityScore;
}
