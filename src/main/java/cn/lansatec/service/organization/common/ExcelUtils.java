/*
 * Reads an Apache POI cell as text. The cell type, or a formula's cached result type, picks how
 * strings, numbers, dates and booleans are rendered.
 */
package cn.lansatec.service.organization.common;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;

/**
 * Excel 单元格读取工具类
 */
public final class ExcelUtils {

    private ExcelUtils(){}

    /**
     * 单元格的文本值：数字不带小数点后多余的 0 及科学计数法，日期为 yyyy-MM-dd HH:mm:ss，公式取其结果
     */
    public static String getCellStringValue(Cell cell) {
        // For a formula cell the cached result type picks the branch, so the last computed value
        // is read rather than the formula text.
        CellType type = cell.getCellTypeEnum() == CellType.FORMULA ? cell.getCachedFormulaResultTypeEnum() : cell.getCellTypeEnum();
        switch (type) {
            case STRING:
                return cell.getStringCellValue();
            case NUMERIC:
                if (DateUtil.isCellDateFormatted(cell)) {
                    return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(cell.getDateCellValue());
                }
                // stripTrailingZeros with toPlainString turns 12.0 into "12" and 1.5E7 into
                // "15000000".
                return BigDecimal.valueOf(cell.getNumericCellValue()).stripTrailingZeros().toPlainString();
            case BOOLEAN:
                return String.valueOf(cell.getBooleanCellValue());
            // Blank and error cells, and any other type, give null. A null cell throws
            // NullPointerException at the type read.
            default:
                return null;
        }
    }
}
