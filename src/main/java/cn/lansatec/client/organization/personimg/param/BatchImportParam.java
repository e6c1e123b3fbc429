/*
 * Argument of batchPerson, pointing at a file already uploaded for one enterprise.
 */
package cn.lansatec.client.organization.personimg.param;

import lombok.Data;

/**
 * 人员批量导入参数，filePath 为已上传的导入文件路径
 */
@Data
public class BatchImportParam {

    private String businessId;

    private String filePath;
}
