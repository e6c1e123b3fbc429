/*
 * Holds Excel export settings that Spring Boot binds from properties under
 * lansatec.common-app.download through the setters, and that export code reads through the
 * getters.
 */
package cn.lansatec.service.organization.common;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * 
 * 导出Excel配置类. 
 *
 */
@Component
@ConfigurationProperties(prefix = "lansatec.common-app.download")
public class CommonDownloadDataConfig {

    private String downDir;
    
    /**
     * The primitive int settings read as 0 when their property is absent.
     */
    private int excelMaxRows;
    
    private int exportAllCount;

    private String compressionType;

    /**
     * Boxed Boolean, so it stays null rather than false when the property is absent; callers that
     * unbox it must handle that.
     */
    private Boolean hasContainImage;

    public String getDownDir() {
        return downDir;
    }

    public int getExcelMaxRows() {
        return excelMaxRows;
    }

    public int getExportAllCount() {
        return exportAllCount;
    }

    public String getCompressionType() {
        return compressionType;
    }

    public Boolean getHasContainImage() {
        return hasContainImage;
    }

    public void setDownDir(String downDir) {
        this.downDir = downDir;
    }

    public void setExcelMaxRows(int excelMaxRows) {
        this.excelMaxRows = excelMaxRows;
    }

    public void setExportAllCount(int exportAllCount) {
        this.exportAllCount = exportAllCount;
    }

    public void setCompressionType(String compressionType) {
        this.compressionType = compressionType;
    }

    public void setHasContainImage(Boolean hasContainImage) {
        this.hasContainImage = hasContainImage;
    }
}
