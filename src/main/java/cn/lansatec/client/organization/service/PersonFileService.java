/*
 * Person file storage contract. Byte-array or stream uploads return a String, reads return bytes
 * or a stream, delete takes a path list, and three image uploads take a MultipartFile.
 */
package cn.lansatec.client.organization.service;

import cn.lansatec.cloud.exception.ServiceException;
import cn.lansatec.cloud.result.LansatecResult;

import java.io.InputStream;
import java.util.List;

import org.springframework.web.multipart.MultipartFile;

/**
 * 人员文件存储：上传、下载、删除，及人员图片的校验、压缩上传
 */
public interface PersonFileService {

    LansatecResult<String> upload(String fileName, byte[] content);

    LansatecResult<String> upload(String fileName, InputStream inputStream);

    LansatecResult<byte[]> get(String filePath);

    LansatecResult<InputStream> download(String filePath);

    LansatecResult<List<String>> delete(List<String> filePathList);

    LansatecResult<String> uploadImage(MultipartFile file) throws ServiceException;

    /**
     * Two compressing variants exist side by side, and both declare ServiceException like
     * uploadImage.
     */
    LansatecResult<String> uploadCompressImage(MultipartFile file) throws ServiceException;

    LansatecResult<String> uploadCompressImage2(MultipartFile file) throws ServiceException;

    /**
     * Wraps a name and bytes as a MultipartFile so byte data can go through the MultipartFile
     * upload methods.
     */
    MultipartFile buildMultipartFile(String fileName, byte[] bytes);
}
