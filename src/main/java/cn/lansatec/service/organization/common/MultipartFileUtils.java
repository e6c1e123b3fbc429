/*
 * Wraps bytes and a file name as an in-memory MultipartFile by delegating to the PersonFileService
 * bean.
 */
package cn.lansatec.service.organization.common;

import cn.lansatec.client.organization.service.PersonFileService;
import cn.lansatec.cloud.utils.ApplicationContextUtils;

import org.springframework.web.multipart.MultipartFile;

/**
 * 字节内容包装为 MultipartFile
 */
public final class MultipartFileUtils {

    private MultipartFileUtils() {
    }

    /**
     * 内存中的 MultipartFile，同 PersonFileService.buildMultipartFile
     */
    public static MultipartFile getMultipartFile(String fileName, byte[] bytes) {
        // The bean is looked up from the Spring context on every call, so this static helper needs
        // a running application context.
        return ApplicationContextUtils.getBean(PersonFileService.class).buildMultipartFile(fileName, bytes);
    }
}
