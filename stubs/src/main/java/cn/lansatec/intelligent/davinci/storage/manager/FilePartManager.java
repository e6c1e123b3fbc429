package cn.lansatec.intelligent.davinci.storage.manager;

import java.io.InputStream;

import org.springframework.stereotype.Component;

/**
 * Stand-in for the platform's large-file storage: the same local folder as FileStorageManager,
 * whose files it streams.
 */
@Component
public class FilePartManager {

    private final FileStorageManager fileStorageManager;

    public FilePartManager(FileStorageManager fileStorageManager) {
        this.fileStorageManager = fileStorageManager;
    }

    /** The open content of the stored file, for the caller to close. */
    public InputStream bigFileDownload(String url) {
        return fileStorageManager.fileDownloadStream(url);
    }
}
