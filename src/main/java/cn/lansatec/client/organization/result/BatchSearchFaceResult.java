/*
 * Extends the engine base result, so result and info count toward equality along with items.
 */
package cn.lansatec.client.organization.result;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 引擎批量查询人脸结果
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class BatchSearchFaceResult extends PineappleBaseResult {

    /**
     * One SearchFaceResult per queried face, each with its own result code.
     */
    private List<SearchFaceResult> items;
}
