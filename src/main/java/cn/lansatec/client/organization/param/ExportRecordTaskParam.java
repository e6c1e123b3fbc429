/*
 * Person export task input: the inherited QueryImgPersonParam filters plus the target file and
 * options, with equality also comparing the inherited fields. hasContainImage is a Boolean, so it
 * may be null as well as true or false.
 */
package cn.lansatec.client.organization.param;

import cn.lansatec.client.organization.personimg.param.QueryImgPersonParam;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 人员导出任务参数：查询条件同 QueryImgPersonParam，另带下载中心文件和 Excel 参数
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class ExportRecordTaskParam extends QueryImgPersonParam {

    /** 下载中心文件id */
    private String fileId;

    private String fileName;

    /** 单个 Excel 的最大行数 */
    private Integer excelMaxRows;

    /** 是否导出照片 */
    private Boolean hasContainImage;
}
