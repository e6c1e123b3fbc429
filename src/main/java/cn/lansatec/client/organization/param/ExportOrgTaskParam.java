/*
 * Carries everything an organization export task needs: the inherited query filters plus the
 * target file. @EqualsAndHashCode(callSuper = true) includes the inherited fields in equality.
 */
package cn.lansatec.client.organization.param;

import cn.lansatec.client.organization.param.organization.QueryOrganizationParam;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 机构导出任务参数：查询条件同 QueryOrganizationParam，另带下载中心文件和 Excel 参数
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class ExportOrgTaskParam extends QueryOrganizationParam {

    /** 下载中心文件id */
    private String fileId;

    private String fileName;

    /** 单个 Excel 的最大行数 */
    private Integer excelMaxRows;
}
