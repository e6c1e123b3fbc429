/*
 * Storage contract. saveFileBySharding takes a name and the whole byte array, while saveImg takes
 * bytes alone.
 */
package cn.lansatec.client.organization.service;

/**
 * 公共文件存储：保存文件、图片（整体或分片），删除，图片地址
 */
public interface ICommonStorageService {

    String getImgUrl(String path);

    String saveFile(String name, byte[] bytes);

    boolean deleteFile(String path);

    String saveImg(byte[] bytes);

    String saveFileBySharding(String fileName, byte[] bytes);
}
