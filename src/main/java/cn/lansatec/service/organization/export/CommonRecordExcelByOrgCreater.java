/*
 * Builds a single-sheet XLSX file from one page of records by organization, using the same fixed
 * sequence. The constructor creates the workbook, sheet, drawing patriarch and a bold blue-grey
 * header style. createFile then ensures the directory exists, has the subclass fill title and body
 * rows, and writes the file. getCreater always returns a CommonExRecordExcelByOrgCreater. If
 * writing fails, the IOException is logged and rethrown after dirPath is passed to
 * FolderUtil.deleteFolder.
 */
package cn.lansatec.service.organization.export;

import cn.lansatec.client.organization.result.PersonProListResult;
import cn.lansatec.client.organization.service.store.result.OrganizationResult;
import cn.lansatec.service.organization.common.FolderUtil;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFDrawing;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 通过机构导出
 **/
@SuppressWarnings("all")
public abstract class CommonRecordExcelByOrgCreater<T> {

    private static final Logger log = LoggerFactory.getLogger(CommonRecordExcelByOrgCreater.class);

    /**
     * Named after the runtime subclass, so messages show which creator wrote them.
     */
    protected final Logger logger = LoggerFactory.getLogger(getClass());
    protected List<T> records;
    protected String dirPath;
    /**
     * save uses this value for the last record number, while beginIndex keeps the first.
     */
    protected int index;
    protected XSSFSheet sheet;
    protected XSSFWorkbook wb;
    protected XSSFDrawing patriarch;
    protected CellStyle headStyle;
    protected PersonProListResult personProListResult;

    private int beginIndex;

    /**
     * This class never assigns it, so it is false unless a subclass sets it.
     */
    protected boolean hasContainImage;
    protected CommonRecordExcelByOrgCreater(List<T> records, String dirPath, int index) {
        this.records = records;
        this.dirPath = dirPath;
        this.index = index;
        this.beginIndex = index;

        wb = new XSSFWorkbook();
        sheet = wb.createSheet(); // 工作表
        patriarch = sheet.createDrawingPatriarch(); // 绘图
        headStyle = headStyle(); // 样式
    }

    /**
     * Every creator built here is organization-based, whatever the records contain.
     */
    public static CommonRecordExcelByOrgCreater getCreater(List<OrganizationResult> records, String dirPath, int index, PersonProListResult personProListResult) {
        return new CommonExRecordExcelByOrgCreater(records, dirPath, index, personProListResult);
    }

    /**
     * The foreground color is the visible one under the solid fill pattern, giving a blue-grey
     * header with bold centered text.
     */
    private CellStyle headStyle() {
        CellStyle cellStyle = wb.createCellStyle();
        Font font = wb.createFont();
        font.setBold(true);
        cellStyle.setFont(font);
        cellStyle.setAlignment(HorizontalAlignment.CENTER);
        cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        cellStyle.setFillBackgroundColor(IndexedColors.BLUE_GREY.index);
        cellStyle.setFillForegroundColor(IndexedColors.BLUE_GREY.index);
        return cellStyle;
    }

    protected void createHeadCell(XSSFRow row, int columnNum, String value) {
        XSSFCell cell = row.createCell(columnNum);
        cell.setCellValue(value);
        cell.setCellStyle(headStyle);
    }

    /**
     * createDirectory runs before save so the output folder exists. Title rows precede body rows
     * so the body lines up under the header.
     */
    public void createFile() throws IOException {
        createDirectory();
        createTitleRow();
        createBodyRows();
        save();
    }

    protected abstract void createTitleRow();
    protected abstract void createBodyRows();

    /**
     * 创建文件目录
     */
    protected void createDirectory() throws IOException {
        // Missing parent directories are created as well.
        if(!Paths.get(dirPath).toFile().exists()) {
            Files.createDirectories(Paths.get(dirPath));
        }
    }

    /** 保存数据 */
    protected void save() throws IOException {
        // For example, index 0 with 20 records writes "0_19.xlsx" into dirPath.
        try (OutputStream out = Files.newOutputStream(Paths.get(dirPath + File.separator + beginIndex +"_"+ (index + records.size() - 1) + ".xlsx"))) {
            wb.write(out);
        } catch (IOException e) {
            logger.error("生成文件失败", e);
            // After the failure is logged, dirPath goes to FolderUtil.deleteFolder, and the
            // original exception is rethrown.
            FolderUtil.deleteFolder(dirPath);
            throw e;
        }
    }
}
