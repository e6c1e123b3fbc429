/*
 * Fills the sheet for an organization batch export: rows 0 and 1 form a merged title block, row 2
 * holds eight header cells, and each OrganizationResult becomes one row from row 3 on. It extends
 * CommonRecordExcelByOrgCreater, overriding createTitleRow and createBodyRows and writing into the
 * inherited sheet.
 */
package cn.lansatec.service.organization.export;

import cn.lansatec.client.organization.result.PersonProListResult;
import cn.lansatec.client.organization.service.store.result.OrganizationResult;

import java.util.List;

import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

/**
 * 机构批量导出 创建Excel
 */
public class CommonExRecordExcelByOrgCreater extends CommonRecordExcelByOrgCreater<OrganizationResult>{

    private static final Logger log = LoggerFactory.getLogger(CommonExRecordExcelByOrgCreater.class);

    /**
     * records, filePath and index are passed to the parent; personProListResult is set on the
     * inherited field after super returns.
     */
    public CommonExRecordExcelByOrgCreater(List<OrganizationResult> records, String filePath, int index,PersonProListResult personProListResult) {
        super(records, filePath, index);
        this.personProListResult = personProListResult;
    }

    @Override
    protected void createTitleRow(){
        // Header goes in row index 2, so rows 0 and 1 stay free for the merged title block.
        XSSFRow titleRow = sheet.createRow(2);
        int columnNum = 0;
        createHeadCell(titleRow, columnNum, "机构名称");
        columnNum++;
        createHeadCell(titleRow, columnNum, "机构id");
        columnNum++;
        createHeadCell(titleRow, columnNum, "机构类型");
        columnNum++;
        createHeadCell(titleRow, columnNum, "人员数量");
        columnNum++;
        createHeadCell(titleRow, columnNum, "状态：0-已启用");
        columnNum++;
        createHeadCell(titleRow, columnNum, "门禁设备（在线）");
        columnNum++;
        createHeadCell(titleRow, columnNum, "门禁设备（离线）");
        columnNum++;
        createHeadCell(titleRow, columnNum, "梯控楼层权限");
        // Widths are in 1/256 of a character: 5000 is about 19.5 characters for the id column and
        // 4000 about 15.6 for the person count column.
        sheet.setColumnWidth(1, 5000);
        sheet.setColumnWidth(3, 4000);
        // columnNum ends at 7, the index of the last header, so the title rows merge across
        // columns 0 to 7.
        createInfoRow(columnNum);
    }

    // 基础信息表
    private void createInfoRow(int columnNum){
        XSSFRow row0 = sheet.createRow(0);
        createHeadCell(row0, 0, "default-机构批量导出模板");

        // Both top rows are merged over the same span; only row 0 receives the template title, and
        // row 1 gets no cell here.
        CellRangeAddress region0 = new CellRangeAddress(0, 0, 0, columnNum);
        sheet.addMergedRegion(region0);
        CellRangeAddress region1 = new CellRangeAddress(1, 1, 0, columnNum);
        sheet.addMergedRegion(region1);
    }

    @Override
    protected void createBodyRows() {
        // A null or empty list leaves only the title block and the header row.
        if (CollectionUtils.isEmpty(records)){
            return;
        }
        long start = System.currentTimeMillis();
        for (int i = 0; i < records.size(); i ++){
            int rowNum = i + 3; // 前三行为表头，数据从第四行开始
            OrganizationResult commonRecord = records.get(i);
            XSSFRow row = sheet.createRow(rowNum);
            // 400*5 = 2000 twentieths of a point, so every data row is 100 points high.
            row.setHeight((short) (400*5));
            row.createCell(0).setCellValue(commonRecord.getName());
            row.createCell(1).setCellValue(commonRecord.getId());
            row.createCell(2).setCellValue(commonRecord.getType());
            // getPersonCount and getIsDel are unboxed with intValue and shortValue, so both must
            // be non-null; column 4, under the status header, holds the isDel value as a number.
            row.createCell(3).setCellValue(commonRecord.getPersonCount().intValue());
            row.createCell(4).setCellValue(commonRecord.getIsDel().shortValue());
            row.createCell(5).setCellValue(commonRecord.getOnlineDevices());
            row.createCell(6).setCellValue(commonRecord.getOfflineDevices());
            row.createCell(7).setCellValue(commonRecord.getFloorNames());
        }
        long end = System.currentTimeMillis();
        // The logged time covers only the row loop, in milliseconds.
        logger.info("导出excel总耗时:{}", (end-start));
    }



}
