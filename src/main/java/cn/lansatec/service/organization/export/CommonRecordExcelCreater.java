/*
 * Builds one .xlsx workbook from a list of records and writes it into a directory, with subclasses
 * supplying the header and body rows. The constructor creates the workbook, its single sheet, that
 * sheet's drawing layer and a bold, centred header style, so every row and picture lands in that
 * one sheet. createFile creates the directory, then the title row, then the body rows, and saves
 * last. The saved file is named from the starting row number and the row counter. If writing
 * fails, the whole target directory is deleted and the error is rethrown.
 */
package cn.lansatec.service.organization.export;

import cn.lansatec.client.organization.personimg.result.ImgStorePersonGetResult;
import cn.lansatec.client.organization.result.PersonProListResult;
import cn.lansatec.intelligent.davinci.storage.manager.FileStorageManager;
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

public abstract class CommonRecordExcelCreater<T> {

	private static final Logger log = LoggerFactory.getLogger(CommonRecordExcelCreater.class);
    protected final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * 所有记录
     */
    protected List<T> records;

    /**
     * excel文件存放路径
     */
    protected String dirPath;

    /**
     * excel行号
     */
    protected int index;

    protected XSSFSheet sheet;
    protected XSSFWorkbook wb;
    protected XSSFDrawing patriarch;
    protected CellStyle headStyle;
    protected PersonProListResult personProListResult;
    /**
     * Row number captured at construction and never changed afterwards; it becomes the first
     * number in the saved file name, while index stays free for subclasses to move.
     */
    private int beginIndex;
    
    /**
     * 是否包含照片
     */
    protected boolean hasContainImage;

    /**
     * i is both the running row counter and the fixed start of the file name.
     */
    protected CommonRecordExcelCreater(List<T> records, String sDir, int i) {
        this.records = records;
        this.dirPath = sDir;
        this.index = i;
        this.beginIndex = i;
        this.wb = new XSSFWorkbook();
        this.sheet = wb.createSheet();
        this.patriarch = sheet.createDrawingPatriarch();
        this.headStyle = headStyle();
    }

    /**
     * Always builds a CommonExRecordExcelCreater, passing the storage manager, property list and
     * image flag straight through.
     */
    public static CommonRecordExcelCreater getCreater(List<ImgStorePersonGetResult> records, String sDir, int i,
            FileStorageManager fileStorageManager, PersonProListResult result, boolean hasContainImage) {
        return new CommonExRecordExcelCreater(records, sDir, i, fileStorageManager, result, hasContainImage);
    }

    private CellStyle headStyle() {
        CellStyle cellStyle = wb.createCellStyle();
        Font font = wb.createFont();
        font.setBold(true);
        cellStyle.setFont(font);
        cellStyle.setAlignment(HorizontalAlignment.CENTER);
        cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        cellStyle.setFillBackgroundColor(IndexedColors.BLUE_GREY.index);
        // With a SOLID_FOREGROUND fill the foreground colour is the one that shows, so both
        // colours are set to the same blue-grey.
        cellStyle.setFillForegroundColor(IndexedColors.BLUE_GREY.index);
        return cellStyle;
    }

    protected void createHeadCell(XSSFRow row, int cellNum, String value) {
        XSSFCell cell = row.createCell(cellNum);
        cell.setCellValue(value);
        cell.setCellStyle(headStyle);
    }

    /**
     * The directory must exist before save opens the file, and the title row is written before the
     * body rows.
     */
    public void createFile() throws IOException {
        this.createDirectory();
        this.createTitleRow();
        this.createBodyRows();
        this.save();
    }

    protected abstract void createTitleRow();

    protected abstract void createBodyRows();

    protected void createDirectory() throws IOException {
        if (!Paths.get(dirPath).toFile().exists()) {
            // createDirectories also builds any missing parent folders.
            Files.createDirectories(Paths.get(dirPath));
        }
    }

    protected void save() throws IOException {
        // The end number uses index as it stands at save time, e.g. begin 1 with 500 records and
        // index untouched gives "1_500.xlsx"; an empty list gives "1_0.xlsx".
        try (OutputStream out = Files
                .newOutputStream(Paths.get(dirPath + File.separator + beginIndex + "_" + (index + records.size() - 1) + ".xlsx"))) {
            wb.write(out);
        } catch (IOException e) {
            logger.error("生成文件失败",e);
            // Removes dirPath entirely, including any other files already written there, before
            // the exception goes back to the caller.
            FolderUtil.deleteFolder(dirPath);
            throw e;
        }
    }

}
