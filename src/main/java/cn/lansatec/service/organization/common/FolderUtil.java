/*
 * Deletes a file or a whole directory tree through Commons IO deleteQuietly, which returns
 * silently on a missing path or failure.
 */
package cn.lansatec.service.organization.common;

import java.io.File;

import org.apache.commons.io.FileUtils;

/**
 * 文件夹工具类
 */
public final class FolderUtil {

    private FolderUtil() {
    }

    /**
     * 删除文件夹及其中所有文件，不存在或删除失败时不报错
     */
    public static void deleteFolder(String path) {
        FileUtils.deleteQuietly(new File(path));
    }
}
