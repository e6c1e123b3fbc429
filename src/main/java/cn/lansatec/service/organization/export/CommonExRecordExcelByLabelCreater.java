/*
 * Fills the sheet for a label batch export: rows 0 and 1 form a merged title block, row 2 holds
 * eight header cells, and each PageLabelResult becomes one row from row 3 on. It extends
 * CommonRecordExcelByLabelCreater, overriding createTitleRow and createBodyRows and writing into
 * the inherited sheet.
 */
package cn.lansatec.service.organization.export;

import cn.lansatec.client.organization.result.PageLabelResult;
import cn.lansatec.client.organization.result.PersonProListResult;

import java.util.List;

import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

/**
 * 标签批量导出 创建Excel
 */
public class CommonExRecordExcelByLabelCreater extends CommonRecordExcelByLabelCreater<PageLabelResult>{

    private static final Logger log = LoggerFactory.getLogger(CommonExRecordExcelByLabelCreater.class);

    /**
     * records, filePath and index go to the parent constructor; personProListResult is stored on
     * the inherited field after super returns.
     */
    public CommonExRecordExcelByLabelCreater(List<PageLabelResult> records, String filePath, int index, PersonProListResult personProListResult) {
        super(records, filePath, index);
        this.personProListResult = personProListResult;
    }

    @Override
    protected void createTitleRow(){
        // Header sits at row index 2, the third row, leaving rows 0 and 1 for the title block
        // createInfoRow adds.
        XSSFRow titleRow = sheet.createRow(2);
        int columnNum = 0;
        createHeadCell(titleRow, columnNum, "标签名称");
        columnNum++;
        createHeadCell(titleRow, columnNum, "标签id");
        columnNum++;
        createHeadCell(titleRow, columnNum, "标签编号");
        columnNum++;
        createHeadCell(titleRow, columnNum, "人员数量");
        columnNum++;
        createHeadCell(titleRow, columnNum, "标签类型：0-手动创建，1-应用初始，2-应用创建");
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
        // columnNum is 7 here, the last header column, so both merged title rows span columns 0 to
        // 7.
        createInfoRow(columnNum);
    }

    // 基础信息表
    private void createInfoRow(int columnNum){
        XSSFRow row0 = sheet.createRow(0);
        createHeadCell(row0, 0, "default-标签批量导出模板");

        // Rows 0 and 1 are merged separately; only row 0 gets text, and no cell is created in row
        // 1 here.
        CellRangeAddress region0 = new CellRangeAddress(0, 0, 0, columnNum);
        sheet.addMergedRegion(region0);
        CellRangeAddress region1 = new CellRangeAddress(1, 1, 0, columnNum);
        sheet.addMergedRegion(region1);
    }

    @Override
    protected void createBodyRows() {
        // A null or empty list leaves just the title block and the header row.
        if (CollectionUtils.isEmpty(records)){
            return;
        }
        long start = System.currentTimeMillis();
        for (int i = 0; i < records.size(); i ++){
            int rowNum = i + 3; // 前三行为表头，数据从第四行开始
            PageLabelResult commonRecord = records.get(i);
            XSSFRow row = sheet.createRow(rowNum);
            // Row height is in twentieths of a point: 400*5 = 2000, i.e. 100 points per data row.
            row.setHeight((short) (400*5));
            row.createCell(0).setCellValue(commonRecord.getName());
            row.createCell(1).setCellValue(commonRecord.getId());
            row.createCell(2).setCellValue(commonRecord.getCode());
            // getPersonCount and getAddType are unboxed with intValue and shortValue, so both must
            // be non-null, or the row throws NullPointerException; addType is written as a number
            // read through the 0/1/2 legend in the header.
            row.createCell(3).setCellValue(commonRecord.getPersonCount().intValue());
            row.createCell(4).setCellValue(commonRecord.getAddType().shortValue());
            row.createCell(5).setCellValue(commonRecord.getOnlineDevices());
            row.createCell(6).setCellValue(commonRecord.getOfflineDevices());
            row.createCell(7).setCellValue(commonRecord.getFloorNames());
        }
        long end = System.currentTimeMillis();
        // Measures only the row loop, in milliseconds.
        logger.info("导出excel总耗时:{}", (end-start));
    }



}
