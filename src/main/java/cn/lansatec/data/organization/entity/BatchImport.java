package cn.lansatec.data.organization.entity;

import lombok.Data;

/**
 * 人员批量导入记录，filePath 为导入文件地址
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

    private Long createTime;

    private String createUserId;
}
