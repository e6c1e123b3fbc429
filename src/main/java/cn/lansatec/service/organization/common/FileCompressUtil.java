/*
 * Packs a file or a directory tree into one zip file. compressToZip makes the target directory,
 * opens the ZipOutputStream and lets the recursive writeZip add one entry per regular file. It
 * closes the stream in finally, even when writing fails, and then returns the zip's path. The
 * three-argument overload keeps the top folder name in entry paths.
 */
package cn.lansatec.service.organization.common;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 文件压缩工具类
 *
 */
public class FileCompressUtil {

    private static final Logger log = LoggerFactory.getLogger(FileCompressUtil.class);

    private FileCompressUtil(){}

    /**
     * 将指定文件压缩成zip文件
     * @param sourceFilePath 要压缩的文件路径
     * @param zipFilePath 压缩文件保存的路径
     * @param zipFilename zip压缩文件名
     * @return String zip文件路径
     * @throws IOException
     */
    public static String compressToZip(String sourceFilePath, String zipFilePath, String zipFilename) throws IOException {
        return compressToZip(sourceFilePath, zipFilePath, zipFilename, true);
    }

    /**
     * 将指定文件压缩成zip文件
     * @param sourceFilePath 要压缩的文件路径
     * @param zipFilePath 压缩文件保存的路径
     * @param zipFilename zip压缩文件名
     * @param withFolderName 是否包含文件夹名称
     * @return String zip文件路径
     * @throws IOException
     */
    public static String compressToZip(String sourceFilePath, String zipFilePath, String zipFilename, boolean withFolderName) throws IOException {
        //要压缩的文件
        File sourceFile = new File(sourceFilePath);
        //压缩信息保存的路径
        File zipPath = new File(zipFilePath);
        if(!zipPath.exists()) {
            zipPath.mkdirs();
        }
        //最终压缩好的zip文件
        File zipFile = new File(zipPath + File.separator + zipFilename);
        ZipOutputStream zos = null;
        try {
            zos = new ZipOutputStream(new FileOutputStream(zipFile));
            writeZip(sourceFile, "", zos, withFolderName);
        }finally {
            if(zos != null) {
                zos.close();
            }
        }
        return zipFile.getPath();
    }

    /**
     * 遍历所有文件，压缩
     */
    public static void writeZip(File file, String parentPath, ZipOutputStream zos, boolean withFolderName) throws IOException {
        //处理文件夹
        if(file.isDirectory()) {
            // Each directory adds its name and a separator to the path passed down; directories
            // get no entries of their own, so empty folders are left out of the archive.
            parentPath += file.getName() + File.separator;
            File[] files = file.listFiles();
            for(File f : files) {
                writeZip(f, parentPath, zos, withFolderName);
            }
        }else {
            //处理文件
            try(BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file))){
                // Without the folder name, everything up to the first separator is cut, so
                // data/sub/a.txt becomes sub/a.txt. A single source file has an empty path:
                // indexOf gives -1, and substring(0) keeps the path empty.
                String zipParentPath = withFolderName ? parentPath
                    : parentPath.substring(parentPath.indexOf(File.separator) + 1, parentPath.length());
                ZipEntry zipEntry = new ZipEntry(zipParentPath + file.getName());
                zos.putNextEntry(zipEntry);
                int len = 0;
                // Copies the file in 10 KB chunks until read returns -1.
                byte[] buffer = new byte[1024 * 10];
                while((len = bis.read(buffer, 0, buffer.length)) != -1) {
                    zos.write(buffer, 0, len);
                    zos.flush();
                }
            }
        }
    }
}
