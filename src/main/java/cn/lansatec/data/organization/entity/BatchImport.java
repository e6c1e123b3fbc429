/*
 * Import batch header owned by an enterprise, tracking batch number, status, type, operation,
 * source file, operator login and finish time.
 */
package cn.lansatec.data.organization.entity;

import lombok.Data;

/**
 * 人员批量导入记录，filePath 为导入文件地址，totalCount、currentCount 为总数与已处理数
 */
@Data
public class BatchImport {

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

    /**
     * Progress is currentCount over totalCount; 30 of 120 means a quarter done.
     */
    private Long currentCount;

    private String remark;

    private Long finishTime;

    private Long createTime;

    private String createUserId;
}
