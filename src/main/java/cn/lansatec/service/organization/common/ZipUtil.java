package cn.lansatec.service.organization.common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * zip 压缩工具类
 */
public class ZipUtil {

    private static final Logger log = LoggerFactory.getLogger(ZipUtil.class);

    private ZipUtil(){}

    /**
     * 将目录下的文件压缩到指定的 zip 文件
     * @param filePath 要压缩的目录
     * @param zipPath zip 文件路径
     * @param dirFlag 条目是否带目录名
     * @param charset 条目名编码
     */
    public static void zipMultiFile(String filePath, String zipPath, boolean dirFlag, String charset) {
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipPath), Charset.forName(charset))) {
            FileCompressUtil.writeZip(new File(filePath), "", zos, dirFlag);
        } catch (IOException e) {
            log.error("压缩文件失败：{}", e.getMessage());
        }
    }
}
