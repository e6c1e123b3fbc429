/*
 * Zips a directory through FileCompressUtil.writeZip, and unpacks a zip into a sibling folder,
 * with entry names decoded in a caller-chosen charset. Extraction resolves each entry against a
 * normalised base path and refuses any entry that would land outside it. It creates parent
 * directories on demand and overwrites files already present.
 */
package cn.lansatec.service.organization.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * zip 压缩、解压工具类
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
        // Closing the ZipOutputStream in try-with-resources writes the archive's central
        // directory; without it the zip is unreadable. An unknown charset name throws an unchecked
        // exception that is not caught here.
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipPath), Charset.forName(charset))) {
            FileCompressUtil.writeZip(new File(filePath), "", zos, dirFlag);
        } catch (IOException e) {
            log.error("压缩文件失败：{}", e.getMessage());
            // The IOException is logged, then rethrown unchecked so callers see the failure
            // without declaring it.
            throw new UncheckedIOException(e);
        }
    }

    /**
     * 将 zip 文件解压到其所在目录下与它同名（不含扩展名）的文件夹
     * @param zipFile zip 文件
     * @param charset 条目名编码，条目名不符合该编码时抛出 IllegalArgumentException
     * @return 解压后的文件夹
     */
    public static File unzipFile(File zipFile, String charset) throws IOException {
        String name = zipFile.getName();
        // Example: /tmp/batch.v2.zip unpacks into /tmp/batch.v2 because only the last extension is
        // cut; a name with no dot uses the whole name.
        File folder = new File(zipFile.getParentFile(), name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
        // Normalising the absolute base once lets startsWith compare whole path elements against
        // each normalised target.
        Path base = folder.toPath().toAbsolutePath().normalize();
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile), Charset.forName(charset))) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                // An entry such as ../x.txt normalises to a path beside the folder and fails
                // startsWith, which aborts with IOException. Files already written stay in place.
                Path target = base.resolve(entry.getName()).normalize();
                if (!target.startsWith(base)) {
                    throw new IOException("zip entry outside the target folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                } else {
                    // File entries need their parents created because an archive need not list
                    // directory entries before the files inside them.
                    Files.createDirectories(target.getParent());
                    // ZipInputStream reports end of stream at the end of the current entry, so the
                    // copy stops there. REPLACE_EXISTING lets a second run overwrite earlier
                    // output.
                    Files.copy(zis, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        return folder;
    }
}
