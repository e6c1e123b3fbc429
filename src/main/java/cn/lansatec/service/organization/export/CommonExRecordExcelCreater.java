/*
 * Writes one page of person records into an Excel sheet and, when pictures are included, saves
 * each picture as a .jpg in dirPath beside it. Rows 0 and 1 hold a merged title and a merged note.
 * Row 2 holds the header, and records start at row 3. Columns 0 to 14 are fixed. Each configured
 * property whose code contains "ext" adds one more column, and personProMap records it by column
 * index. createBodyRows reads personProMap to pick each record's extN value and to choose how to
 * render it as a file, a time or text, so createTitleRow must run first.
 */
package cn.lansatec.service.organization.export;

import cn.lansatec.client.organization.common.enums.PropertyTypeEnum;
import cn.lansatec.client.organization.personimg.result.ImgPersonProGetResult;
import cn.lansatec.client.organization.personimg.result.ImgStorePersonGetResult;
import cn.lansatec.client.organization.result.PersonProListResult;
import cn.lansatec.intelligent.davinci.common.exception.DavinciServiceException;
import cn.lansatec.intelligent.davinci.storage.manager.FileStorageManager;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

@SuppressWarnings("all")
public class CommonExRecordExcelCreater extends CommonRecordExcelCreater<ImgStorePersonGetResult>{

    private static final Logger log = LoggerFactory.getLogger(CommonExRecordExcelCreater.class);
    private short dateType;// 日期格式
    private static final String IMAGE_SUFFIX = ".jpg";
    /**
     * Keyed by sheet column index, starting at 15, and filled only by createTitleRow. It maps each
     * column to the "ext" property whose value belongs there.
     */
    private Map<Integer,ImgPersonProGetResult> personProMap = new HashMap<>();
    private FileStorageManager fileStorageManager;


    /**
     * When hasContainImage is false, downloadImage returns at once, so no picture files are
     * written and the picture columns stay empty.
     */
    public CommonExRecordExcelCreater(List<ImgStorePersonGetResult> records, String dirPath, int index, FileStorageManager fileStorageManager, PersonProListResult personProListResult, boolean hasContainImage) {
        super(records, dirPath, index);
        this.fileStorageManager = fileStorageManager;
        this.personProListResult = personProListResult;
        this.hasContainImage = hasContainImage;
        dateType = wb.getCreationHelper().createDataFormat().getFormat("yyy-mm-dd hh:mm:ss");
    }

    @Override
    protected void createTitleRow() {
        // The header goes in row 2 because createInfoRow later fills rows 0 and 1 above it.
        XSSFRow titleRow = sheet.createRow(2);
        int columnNum = 0; // 列数
        createHeadCell(titleRow, columnNum, "姓名");
        columnNum++;
        createHeadCell(titleRow, columnNum, "用户名");
        columnNum++;
        createHeadCell(titleRow, columnNum, "手机号");
        columnNum++;
        createHeadCell(titleRow, columnNum, "邮箱");
        columnNum++;
        createHeadCell(titleRow, columnNum, "工号");
        columnNum++;
        createHeadCell(titleRow, columnNum, "所属机构");
        columnNum++;
        createHeadCell(titleRow, columnNum, "所属标签");
        columnNum++;
        createHeadCell(titleRow, columnNum, "IC卡号");
        columnNum++;
        createHeadCell(titleRow, columnNum, "IC卡类型");
        columnNum++;
        createHeadCell(titleRow, columnNum, "识别照");
        columnNum++;
        createHeadCell(titleRow, columnNum, "欢迎语");
        columnNum++;
        createHeadCell(titleRow, columnNum, "展示照");
        columnNum++;
        createHeadCell(titleRow, columnNum, "门禁设备（在线）");
        columnNum++;
        createHeadCell(titleRow, columnNum, "门禁设备（离线）");
        columnNum++;
        createHeadCell(titleRow, columnNum, "派梯楼层权限");
        // Only properties whose code contains "ext" get a column, in the order the list gives
        // them. For example, codes [name, ext3, ext7] add ext3 at column 15 and ext7 at column 16,
        // since columnNum is 14 after the fixed headers.
        for (ImgPersonProGetResult imgPersonProGetResult:personProListResult.getProperties()) {
            if (imgPersonProGetResult.getCode().contains("ext")) {
                columnNum++;
                createHeadCell(titleRow, columnNum, imgPersonProGetResult.getName()); //根据人员属性配置生成
                personProMap.put(columnNum, imgPersonProGetResult);
            }
        }

        // Widths are in 1/256ths of a character, so 5000 is about 19.5 characters wide.
        sheet.setColumnWidth(1,5000);
        sheet.setColumnWidth(3,4000);
        // 创建两个表头标题

        createInfoRow(columnNum);
    }

    /**
     * columnNum is the last header column index, so both merges span columns 0 to columnNum
     * inclusive. With no "ext" properties that is 0 to 14.
     */
    private void createInfoRow(int columnNum) {
        XSSFRow row0 = sheet.createRow(0);
        XSSFRow row1 = sheet.createRow(1);

        createHeadCell(row0, 0, "default-人员批量导入模板");
        createHeadCell(row1, 0, "注：此表中的属性字段由用户在人员属性管理中配置按序生成");

        // The arguments are first row, last row, first column and last column, so this merges all
        // of row 0 across the header width.
        CellRangeAddress region0 = new CellRangeAddress(0, 0, 0, columnNum);
        sheet.addMergedRegion(region0);

        CellRangeAddress region1 = new CellRangeAddress(1, 1, 0, columnNum);
        sheet.addMergedRegion(region1);
    }

    @Override
    protected void createBodyRows() {
        // With null or empty records the sheet keeps only the title, note and header rows.
        if (CollectionUtils.isEmpty(records)) {
            return;
        }
        long start = System.currentTimeMillis();
        // 人员数据Excel填充
        for(int i = 0; i < records.size(); i++) {
            int rowNum = i + 3; // 跳过两个标题行和一个表头
            ImgStorePersonGetResult commonRecord = records.get(i);
            XSSFRow row = sheet.createRow(rowNum);
            // Row height is in twentieths of a point, so 2000 gives 100-point rows.
            row.setHeight((short)2000);
            row.createCell(0).setCellValue(commonRecord.getName());//姓名
            row.createCell(1).setCellValue(commonRecord.getUserName());//用户名
            row.createCell(2).setCellValue(commonRecord.getPhone());//手机号
            row.createCell(3).setCellValue(commonRecord.getEmail());//邮箱
            row.createCell(4).setCellValue(commonRecord.getPersonCode());//工号
            row.createCell(5).setCellValue(StringUtils.join(commonRecord.getOrganizationNames(),","));//所属机构
            row.createCell(6).setCellValue(StringUtils.join(commonRecord.getLabelNames(),","));//所属标签
            row.createCell(7).setCellValue(commonRecord.getIcCardNo());//IC卡号
            row.createCell(8).setCellValue(commonRecord.getIcCardType());//IC卡类型
            // Column 10 is set here, but columns 9 and 11 are created only by downloadImage. When
            // pictures are excluded or a path is blank, those cells do not exist.
            row.createCell(10).setCellValue(commonRecord.getWelcome());//欢迎语
            downloadImage(commonRecord.getComparePicture(), commonRecord.getName(), row, 9);
            downloadImage(commonRecord.getShowPicture(), commonRecord.getName(), row, 11);
            row.createCell(12).setCellValue(commonRecord.getOnlineDevices());//门禁设备-在线
            row.createCell(13).setCellValue(commonRecord.getOfflineDevices());//门禁设备-离线
            row.createCell(14).setCellValue(commonRecord.getFloorNames());//派梯楼层权限
            // Each "ext" column is filled per record. A key maps back to the property that created
            // that column.
            if (!CollectionUtils.isEmpty(personProMap)) {
                for (Integer columnIndex: personProMap.keySet()) {
                    String getExt = "";
                    // The number after "ext" in the property code picks the field. A number outside
                    // 1..40 matches no case, and the cell gets the empty string.
                    switch(NumberUtils.toInt(StringUtils.substringAfter(personProMap.get(columnIndex).getCode(), "ext"))) {
                        case 1 : getExt = commonRecord.getExt1();break;
                        case 2 : getExt = commonRecord.getExt2();break;
                        case 3 : getExt = commonRecord.getExt3();break;
                        case 4 : getExt = commonRecord.getExt4();break;
                        case 5 : getExt = commonRecord.getExt5();break;
                        case 6 : getExt = commonRecord.getExt6();break;
                        case 7 : getExt = commonRecord.getExt7();break;
                        case 8 : getExt = commonRecord.getExt8();break;
                        case 9 : getExt = commonRecord.getExt9();break;
                        case 10 : getExt = commonRecord.getExt10();break;
                        case 11 : getExt = commonRecord.getExt11();break;
                        case 12 : getExt = commonRecord.getExt12();break;
                        case 13 : getExt = commonRecord.getExt13();break;
                        case 14 : getExt = commonRecord.getExt14();break;
                        case 15 : getExt = commonRecord.getExt15();break;
                        case 16 : getExt = commonRecord.getExt16();break;
                        case 17 : getExt = commonRecord.getExt17();break;
                        case 18 : getExt = commonRecord.getExt18();break;
                        case 19 : getExt = commonRecord.getExt19();break;
                        case 20 : getExt = commonRecord.getExt20();break;
                        case 21 : getExt = commonRecord.getExt21();break;
                        case 22 : getExt = commonRecord.getExt22();break;
                        case 23 : getExt = commonRecord.getExt23();break;
                        case 24 : getExt = commonRecord.getExt24();break;
                        case 25 : getExt = commonRecord.getExt25();break;
                        case 26 : getExt = commonRecord.getExt26();break;
                        case 27 : getExt = commonRecord.getExt27();break;
                        case 28 : getExt = commonRecord.getExt28();break;
                        case 29 : getExt = commonRecord.getExt29();break;
                        case 30 : getExt = commonRecord.getExt30();break;
                        case 31 : getExt = commonRecord.getExt31();break;
                        case 32 : getExt = commonRecord.getExt32();break;
                        case 33 : getExt = commonRecord.getExt33();break;
                        case 34 : getExt = commonRecord.getExt34();break;
                        case 35 : getExt = commonRecord.getExt35();break;
                        case 36 : getExt = commonRecord.getExt36();break;
                        case 37 : getExt = commonRecord.getExt37();break;
                        case 38 : getExt = commonRecord.getExt38();break;
                        case 39 : getExt = commonRecord.getExt39();break;
                        case 40 : getExt = commonRecord.getExt40();break;
                    }
                    // The property type chooses the rendering. FILE values are storage paths that
                    // get downloaded, TIME values are epoch-millisecond strings that get
                    // formatted, and any other type is written as plain text.
                    if (personProMap.get(columnIndex).getType().shortValue() == PropertyTypeEnum.FILE.getValue()) {//文件
                        downloadImage(getExt, commonRecord.getName(), row, columnIndex);
                    } else if (personProMap.get(columnIndex).getType().shortValue() == PropertyTypeEnum.TIME.getValue()) {//时间
                        // A blank time value leaves the cell uncreated. A non-numeric value makes
                        // Long.valueOf throw NumberFormatException, which ends body filling for
                        // the whole sheet.
                        if (StringUtils.isNotBlank(getExt)) {
                            //DATE 转换显示格式 yyyy-MM-dd HH:mm:ss
                            Instant instant = Instant.ofEpochMilli(Long.valueOf(getExt));
                            // The format uses the JVM default time zone, so the value "0" shows as
                            // "1970-01-01 00:00:00" only on a UTC host.
                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            XSSFCell cell = row.createCell(columnIndex);
                            cell.setCellValue(simpleDateFormat.format(Date.from(instant)));
                        }
                    } else {
                        // getExt stays "" when the code's number is outside 1..40, so such columns
                        // get an empty string.
                        row.createCell(columnIndex).setCellValue(getExt);//自定义属性生成
                    }
                }
            }


        }
        // The elapsed time covers the row filling and every picture download done inside the loop.
        long end = System.currentTimeMillis();
        logger.info("导出excel及图片总耗时:{}", end - start);
    }

    /**
     * 图片下载到本地
     */
    private void downloadImage(String picturePath, String name, XSSFRow row,int columnIndex) {

        // The cell is left uncreated here, and equally when picturePath is blank.
        if(!hasContainImage) {
            return;
        }

        if (StringUtils.isNotBlank(picturePath)) {
            // The name is the current millis, the column index, the person name and ".jpg", e.g.
            // "1234_9_name.jpg". Two calls in the same millisecond for the same name and column
            // share one file, and the later download overwrites the earlier.
            String imageName = System.currentTimeMillis()+"_"+columnIndex+"_"+name + IMAGE_SUFFIX;
            // Both paths are made absolute and normalized so that any ".." segments in the person
            // name are resolved before the containment check.
            Path baseDir = Paths.get(dirPath + File.separator).toAbsolutePath().normalize();
            Path imagePath = Paths.get(dirPath + File.separator + imageName).toAbsolutePath().normalize();
            // The image path must resolve to a location under dirPath and not to dirPath itself. A
            // name that escapes the directory is logged and skipped, and the cell is left empty.
            if (!imagePath.startsWith(baseDir) || imagePath.equals(baseDir)) {
                logger.error("人员导出图片,文件名无效: {}", imageName);
                return;
            }
            // The cell gets the file name before the download, so a failed download still leaves
            // the name in the sheet.
            row.createCell(columnIndex).setCellValue(imageName);
            // Files.newOutputStream creates or truncates the file first. A null download or a
            // thrown error therefore leaves an empty file.
            try(OutputStream out = Files.newOutputStream(imagePath)) {
                byte[] downloadByte = fileStorageManager.fileDownload(picturePath);
                if(null != downloadByte) {
                    out.write(downloadByte);
                }
            } catch (DavinciServiceException | IOException e) {
                // Errors are logged and swallowed, so one failed picture does not stop the rest of
                // the export.
                logger.error("人员导出图片,执行报错 {}: {}", e.getClass().getName(), e.getMessage());
            }
        }
    }
}
