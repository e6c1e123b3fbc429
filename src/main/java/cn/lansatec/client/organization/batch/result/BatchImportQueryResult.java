/*
 * One import record as returned by ImgPersonBatchService.page. Progress is read as currentCount
 * against totalCount: 40 of 200 rows handled means 20 percent done.
 */
package cn.lansatec.client.organization.batch.result;

import lombok.Data;

/**
 * 批量导入记录：状态、总数、已处理数及导入结果说明
 */
@Data
public class BatchImportQueryResult {

    private String id;

    private String businessId;

    private String batchNo;

    private Integer status;

    private Integer type;

    private String operation;

    private String filePath;

    private String fileName;

    private String loginName;

    private Long totalCount;

    private Long currentCount;

    private String remark;

    private Long createTime;

    private String createUserId;

    private Long finishTime;
}
