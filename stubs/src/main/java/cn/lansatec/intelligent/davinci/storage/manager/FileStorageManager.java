package cn.lansatec.intelligent.davinci.storage.manager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Stand-in for the platform's file storage: a local folder, property lansatec.stub.storage-dir.
 * A file url maps to the file named by its last path segment in that folder, so
 * "http://host/person/a1.jpg", "/person/a1.jpg" and "a1.jpg" all read {storage-dir}/a1.jpg.
 */
@Component
public class FileStorageManager {

    @Value("${lansatec.stub.storage-dir}")
    private String storageDir;

    public byte[] fileDownload(String url) throws IOException {
        return Files.readAllBytes(Paths.get(storageDir, url.substring(url.lastIndexOf('/') + 1)));
    }
}
