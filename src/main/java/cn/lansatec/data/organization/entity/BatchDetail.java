/*
 * Result row for one person within an import batch, linked through batchId and carrying the source
 * file name.
 */
package cn.lansatec.data.organization.entity;

import lombok.Data;

/**
 * 人员批量导入明细：一行人员数据的导入结果，status 1 成功、2 失败，remark 为失败原因
 */
@Data
public class BatchDetail {

    private String id;

    private String batchId;

    private String fileName;

    private String personName;

    private String remark;

    private Integer status;

    private Long createTime;

    private String createUserId;
}
