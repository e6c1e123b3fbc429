/*
 * Static file helpers: a recursive search for files by name pattern, CSV reading driven by a JSON
 * config, file type and content type checks, Base64 prefix stripping, decoding and encoding,
 * HTTP(S) download, and a size estimate from Base64 text. The Base64, stream and download helpers
 * report failure by returning null, while readCsvFile wraps IO errors in ServiceException.
 */
package cn.lansatec.service.organization.common;

import au.com.bytecode.opencsv.CSVReader;

import cn.lansatec.cloud.exception.ServiceException;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 文件工具类，类型判断、base64转文件等
 *
 */
public final class FileUtil {

    private FileUtil(){}

    //文件查询
    public static List<File> findExpecteFormatdFile(String filePattern, File folder, List<File> list) {
        // The same list is passed down the recursion, so every match at any depth is added to one
        // result; a null list starts a new one.
        if (list == null) {
            list = new ArrayList<File>();
        }
        File[] files = folder.listFiles();
        // Skips folders for which listFiles gives null or nothing.
        if (ArrayUtils.isNotEmpty(files)) {
            for (File f : files) {
                if(f != null) {
                    // String.matches needs the pattern to match the whole lowercased name, so
                    // .*\.jpg also finds A.JPG.
                    if (f.isFile() && f.getName().toLowerCase().matches(filePattern)) {
                        list.add(f);
                    } else if (f.isDirectory()) {
                        findExpecteFormatdFile(filePattern, f, list);
                    }
                }
            }
        }

        return list;
    }

    /**
     * 查询指定文件夹下文件
     * @param filePattern   正则表达式
     * @param folder        文件夹
     * @return
     */
    public static List<File> findExpecteFormatdFile(String filePattern, File folder) {
        return findExpecteFormatdFile(filePattern, folder, null);
    }


    /**
     * 读取csv文件
     * @param csv                   csv文件
     * @param result                读取信息
     * @param associatedCsvConfig   读取配置
     * @return Boolean              读取成功标识
     */
    public static boolean readCsvFile(final File csv, final List<List<String>> result, String associatedCsvConfig) throws ServiceException {
        //模板配置
        JSONObject csvConfig = JSON.parseObject(associatedCsvConfig);
        // The config JSON needs charset, separateChar and quoteChar; only the first character of
        // each of the two char settings is used.
        String charset = csvConfig.getString("charset");
        char separateChar = csvConfig.getString("separateChar").charAt(0);
        char quoteChar = csvConfig.getString("quoteChar").charAt(0);

        try(FileInputStream fis = new FileInputStream(csv);
        InputStreamReader isr = new InputStreamReader(fis, charset);
        CSVReader reader = new CSVReader(isr, separateChar, quoteChar);){
            String[] data = null;
            while((data = reader.readNext()) != null) {
                // Rows are appended to the caller's list; the method either returns true or
                // throws.
                result.add(Arrays.asList(data));
            }
        } catch (IOException e) {
            throw new ServiceException(e);
        }

        return true;
    }

    /**
     * 判断文件类型是否在限制的文件类型内
     * @param inputFileType 输入文件类型
     * @param fileTypes 限制的文件类型
     * @return
     */
    public static boolean isAppointFileType(String inputFileType, FileType... fileTypes) {
        boolean isAppoint = false;
        // Null or empty input never matches; otherwise a match is a case-insensitive equality with
        // any of the given types.
        if(inputFileType == null || "".equals(inputFileType)) {
            return isAppoint;
        }

        for(FileType fileType : fileTypes) {
            if(fileType.getType().equalsIgnoreCase(inputFileType)) {
                isAppoint = true;
                break;
            }
        }
        return isAppoint;
    }

    /**
     * 判断文件内容的类型
     * @param inputFileContentType 输入文件内容类型
     * @param fileContentTypes 限制的文件内容类型
     * @return
     */
    public static boolean isAppointFileContentType(String inputFileContentType, FileContentType... fileContentTypes) {
        boolean isAppoint = false;
        if(inputFileContentType == null || "".equals(inputFileContentType)) {
            return isAppoint;
        }

        for(FileContentType fileContentType : fileContentTypes) {
            String inputFileContentTypeUpper = inputFileContentType.toUpperCase();
            String fileContentTypeUpper = fileContentType.getType().toUpperCase();
            // Matches when either uppercased string contains the other, so an input of png would
            // match a type of image/png.
            if(inputFileContentTypeUpper.indexOf(fileContentTypeUpper) != -1
                || fileContentTypeUpper.indexOf(inputFileContentTypeUpper) != -1) {
                isAppoint = true;
                break;
            }
        }
        return isAppoint;
    }

    /**
     * 获取文件的真实内容类型
     * @param fileBytes
     * @return
     */
    public static String getFileContentType(byte[] fileBytes) {
        // Only the first four bytes go to ByteUtil.bytesToHexString; null or shorter input gives
        // null.
        if(fileBytes != null && fileBytes.length >= 4) {
            byte[] b = new byte[4];
            for(int i = 0;i < b.length; i++) {
                b[i] = fileBytes[i];
            }
            String value = ByteUtil.bytesToHexString(b);
            return value;
        }
        return null;
    }

    /**
     * 去除base64字符串前缀
     * @param base64
     * @return
     */
    public static String getBase64File(String base64) {
        String[] content = base64.split(",");
        // Only a string with exactly one comma is cut, so data:image/png;base64,AAAA becomes AAAA;
        // other strings are returned unchanged.
        if(content.length == 2) {
            base64 = content[content.length - 1];
            return base64;
        }
        return base64;
    }

    /**
     * base64 转流
     * @param base64
     * @return
     */
    public static InputStream base64ToInputStream(String base64) {
        try {
            // Null or empty input gives null, and any exception during decoding also gives null.
            if(!StringUtils.isNotEmpty(base64)) {
                return  null;
            }
            InputStream inputStream = new ByteArrayInputStream(Base64.decodeBase64(FileUtil.getBase64File(base64)));
            return inputStream;
        }catch (Exception e){
            return null;
        }
    }

    /**
     * 流转base64
     * @param is
     * @return
     */
    public static String inputStream2base64(InputStream is) {
        try {
            // Reads the stream to its end but leaves closing it to the caller.
            byte[] bs = IOUtils.toByteArray(is);
            return Base64.encodeBase64String(bs);
        }catch (IOException e) {
            return null;
        }
    }

    /**
     * url 转base64
     * @param url
     * @return
     */
    public static String url2base64(String url) {
        // try-with-resources skips close for a null resource, so a rejected or failed download
        // just yields null.
        try (InputStream is = download(url)) {
            return is == null ? null : inputStream2base64(is);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * 下载
     * @param url
     * @return
     */
    public static InputStream download(String url) {
        try {
            URL u = new URL(url);
            String protocol = u.getProtocol();
            // Only http and https URLs are opened; any other scheme, a malformed URL or a
            // connection error gives null, and the caller must close the returned stream.
            if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) {
                return null;
            }
            return u.openStream();
        }catch (Exception e) {
            return null;
        }
    }


    /**
     * 获取base64文件大小
     */
    public static long getFileSizeFromBase64(String base64) {
        if (base64.contains(",")) {
            base64 = base64.substring(base64.indexOf(',') + 1);
        }
        if (base64.contains("=")) {
            // After any prefix up to the first comma is removed, everything from the first '='
            // padding character on is dropped.
            base64 = base64.substring(0, base64.indexOf('='));
        }
        long length = base64.length();
        // Every 8 Base64 characters carry 6 bytes: 16 characters give 16 - (16/8)*2 = 12.
        return length - ((length / 8) * 2);
    }

}
