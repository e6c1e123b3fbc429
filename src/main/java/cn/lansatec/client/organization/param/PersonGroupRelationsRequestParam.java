/*
 * Request body holding the image ids that personGroupRelations looks up.
 */
package cn.lansatec.client.organization.param;

import java.util.List;

import lombok.Data;

/**
 * 按人员底图查询人员所在图库的参数
 */
@Data
public class PersonGroupRelationsRequestParam {

    private List<String> imageIds;
}
