package cn.lansatec.intelligent.davinci.storage.manager;

import cn.lansatec.cloud.utils.LansatecDateUtils;
import cn.lansatec.intelligent.davinci.common.exception.DavinciServiceException;
import cn.lansatec.intelligent.davinci.storage.bean.file.dto.FileRemoveDTO;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.web.multipart.MultipartFile;

/**
 * Stand-in for the platform's file storage: a local folder, property lansatec.stub.storage-dir.
 * A file url maps to the file named by its last path segment in that folder, so
 * "http://host/person/a1.jpg", "/person/a1.jpg" and "a1.jpg" all read {storage-dir}/a1.jpg.
 * An upload stores the file under a new name (a UUID with the original extension) and returns
 * "{nameSpace}/{name}", or the name alone when no namespace is given.
 */
@Component
public class FileStorageManager {

    private static final String NOT_FOUND = "40400000";

    private static final String IO_ERROR = "50000000";

    @Value("${lansatec.stub.storage-dir}")
    private String storageDir;

    public byte[] fileDownload(String url) throws IOException {
        return Files.readAllBytes(resolve(url));
    }

    /** The open content of the stored file, for the caller to close. */
    public InputStream fileDownloadStream(String url) {
        try {
            return Files.newInputStream(resolve(url));
        } catch (IOException e) {
            throw new DavinciServiceException(NOT_FOUND, "file not found: " + url);
        }
    }

    public String fileUpload(String nameSpace, MultipartFile file) throws IOException {
        return nameSpace + "/" + fileUpload(file);
    }

    /** Stores the file with no namespace and returns its name. */
    public String fileUpload(MultipartFile file) throws IOException {
        String extension = FilenameUtils.getExtension(file.getOriginalFilename());
        String name = LansatecDateUtils.getUUID() + (StringUtils.isEmpty(extension) ? "" : "." + extension);
        Files.createDirectories(Paths.get(storageDir));
        Files.write(Paths.get(storageDir, name), file.getBytes());
        return name;
    }

    /** Removes the listed files and returns the paths of those it removed. */
    public List<String> remove(FileRemoveDTO removeDTO) {
        List<String> removed = new ArrayList<>();
        if (removeDTO.getFileList() != null) {
            for (String url : removeDTO.getFileList()) {
                try {
                    if (Files.deleteIfExists(resolve(url))) {
                        removed.add(url);
                    }
                } catch (IOException e) {
                    throw new DavinciServiceException(IO_ERROR, e.getMessage());
                }
            }
        }
        return removed;
    }

    Path resolve(String url) {
        return Paths.get(storageDir, url.substring(url.lastIndexOf('/') + 1));
    }
}
