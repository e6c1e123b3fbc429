/*
 * Detail row returned by ImgPersonBatchDetailService.page; its fields match
 * BatchDetailInsertBatchParam one to one.
 */
package cn.lansatec.client.organization.batch.result;

import lombok.Data;

/**
 * 批量导入明细：一行人员数据的导入结果，status 1 成功、2 失败，remark 为失败原因
 */
@Data
public class BatchDetailResult {

    private String id;

    private String batchId;

    private String fileName;

    private String personName;

    private String remark;

    private Integer status;

    private Long createTime;

    private String createUserId;
}
