/*
 * Builder-enabled pair that names the gallery (groupId) and the entry (userId) whose face the
 * engine removes.
 */
package cn.lansatec.client.organization.param;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 引擎删除人脸参数
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RemoveFaceParam {

    private String groupId;

    private String userId;
}
