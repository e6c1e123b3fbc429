package cn.lansatec.stub.message;

import cn.lansatec.client.ninca.messagecenter.file.param.FileFinishParam;
import cn.lansatec.client.ninca.messagecenter.file.param.FileGetParam;
import cn.lansatec.client.ninca.messagecenter.file.param.FileInitParam;
import cn.lansatec.client.ninca.messagecenter.file.result.FileResult;
import cn.lansatec.cloud.result.LansatecResult;
import cn.lansatec.cloud.utils.LansatecDateUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Stand-in for the message centre's download centre, reached by MessageCenterFeignClient through
 * Ribbon: its file records, kept in memory. A record starts as producing (status 0) and takes the
 * path, size and status its finish call gives.
 */
@RestController
@RequestMapping("/message-center/file")
public class MessageCenterStubController {

    private static final String NOT_FOUND = "40400000";

    private final Map<String, FileResult> files = new ConcurrentHashMap<>();

    @PostMapping("/init")
    public LansatecResult<String> init(@RequestBody FileInitParam param) {
        FileResult file = new FileResult();
        file.setFileId(LansatecDateUtils.getUUID());
        file.setFileName(param.getFileName());
        file.setStatus(0);
        files.put(file.getFileId(), file);
        return LansatecResult.success(file.getFileId());
    }

    @PostMapping("/finish")
    public LansatecResult<Boolean> finish(@RequestBody FileFinishParam param) {
        FileResult file = files.get(param.getFileId());
        if (file == null) {
            return LansatecResult.fail(NOT_FOUND, "file not found: " + param.getFileId());
        }
        file.setFilePath(param.getFilePath());
        file.setFileSize(param.getFileSize());
        file.setStatus(param.getFileStatus());
        return LansatecResult.success(Boolean.TRUE);
    }

    @PostMapping("/get")
    public LansatecResult<FileResult> get(@RequestBody FileGetParam param) {
        FileResult file = files.get(param.getFileId());
        if (file == null) {
            return LansatecResult.fail(NOT_FOUND, "file not found: " + param.getFileId());
        }
        return LansatecResult.success(file);
    }
}
