package cn.lansatec.intelligent.davinci.storage.manager;

import cn.lansatec.cloud.utils.LansatecDateUtils;
import cn.lansatec.intelligent.davinci.common.exception.DavinciServiceException;
import cn.lansatec.intelligent.davinci.storage.bean.part.dto.PartFinishDTO;
import cn.lansatec.intelligent.davinci.storage.bean.part.dto.PartInitDTO;
import cn.lansatec.intelligent.davinci.storage.bean.part.dto.PartInitResultDTO;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.web.multipart.MultipartFile;

/**
 * Stand-in for the platform's large-file storage: the same local folder as FileStorageManager,
 * whose files it streams. A part upload keeps its parts in the folder "parts-{uploadId}" there
 * until finish joins them, in ascending part number, into the file init named.
 */
@Component
public class FilePartManager {

    private static final String NOT_FOUND = "40400000";

    private static final String IO_ERROR = "50000000";

    private static final String PARTS = "parts-";

    private final FileStorageManager fileStorageManager;

    @Value("${lansatec.stub.storage-dir}")
    private String storageDir;

    public FilePartManager(FileStorageManager fileStorageManager) {
        this.fileStorageManager = fileStorageManager;
    }

    /** The open content of the stored file, for the caller to close. */
    public InputStream bigFileDownload(String url) {
        return fileStorageManager.fileDownloadStream(url);
    }

    /** Opens an upload: the file's path (a new name with the file name's extension) and upload id. */
    public PartInitResultDTO init(PartInitDTO dto) {
        String extension = FilenameUtils.getExtension(dto.getFileName());
        PartInitResultDTO result = new PartInitResultDTO();
        result.setFilePath(LansatecDateUtils.getUUID() + (StringUtils.isEmpty(extension) ? "" : "." + extension));
        result.setUploadId(LansatecDateUtils.getUUID());
        try {
            Files.createDirectories(Paths.get(storageDir, PARTS + result.getUploadId()));
        } catch (IOException e) {
            throw new DavinciServiceException(IO_ERROR, e.getMessage());
        }
        return result;
    }

    public void append(String filePath, Integer partNumber, String uploadId, MultipartFile file) {
        try {
            Files.write(parts(uploadId).resolve(String.valueOf(partNumber)), file.getBytes());
        } catch (IOException e) {
            throw new DavinciServiceException(IO_ERROR, e.getMessage());
        }
    }

    /** Joins the parts into the file and returns its path. */
    public String finish(PartFinishDTO dto) {
        Path dir = parts(dto.getUploadId());
        try (Stream<Path> files = Files.list(dir);
             OutputStream out = Files.newOutputStream(fileStorageManager.resolve(dto.getFilePath()))) {
            List<Path> parts = files.sorted(Comparator.comparing(p -> Integer.valueOf(p.getFileName().toString())))
                    .collect(Collectors.toList());
            for (Path part : parts) {
                Files.copy(part, out);
            }
        } catch (IOException e) {
            throw new DavinciServiceException(IO_ERROR, e.getMessage());
        }
        FileUtils.deleteQuietly(dir.toFile());
        return dto.getFilePath();
    }

    /** The parts folder of an open upload. */
    private Path parts(String uploadId) {
        Path dir = Paths.get(storageDir, PARTS + uploadId);
        if (!Files.isDirectory(dir)) {
            throw new DavinciServiceException(NOT_FOUND, "upload not found: " + uploadId);
        }
        return dir;
    }
}
