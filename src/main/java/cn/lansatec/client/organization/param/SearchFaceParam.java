/*
 * Builder-enabled request that names one gallery and one or more image ids for an engine face
 * lookup.
 */
package cn.lansatec.client.organization.param;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 引擎查询人脸参数,userId可为逗号分隔的多个图片id
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SearchFaceParam {

    private String groupId;

    private String userId;
}
