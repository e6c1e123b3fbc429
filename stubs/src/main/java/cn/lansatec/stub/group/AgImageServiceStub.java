package cn.lansatec.stub.group;

import cn.lansatec.client.aggregate.group.param.AgImageKeyParam;
import cn.lansatec.client.aggregate.group.param.AgImageUploadParam;
import cn.lansatec.client.aggregate.group.result.AgImageUploadResult;
import cn.lansatec.client.aggregate.group.service.AgImageService;
import cn.lansatec.cloud.context.LansatecCallContext;
import cn.lansatec.cloud.result.LansatecResult;
import cn.lansatec.cloud.utils.LansatecDateUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Stand-in for the aggregate group service's AgImageService. It keeps the images in memory: an
 * upload registers the stored file's path under a new image id; a delete forgets it. Deleting an
 * image it does not hold succeeds, since afterwards it is not there either way (ids kept by this
 * service's database outlive a restart of the stand-in).
 */
@Service
public class AgImageServiceStub implements AgImageService {

    private static final String BAD_REQUEST = "40000000";

    /** image id -> path of the stored file */
    private final Map<String, String> images = new ConcurrentHashMap<>();

    @Override
    public LansatecResult<AgImageUploadResult> uploadImage(AgImageUploadParam param, LansatecCallContext context) {
        if (StringUtils.isBlank(param.getPath())) {
            return LansatecResult.fail(BAD_REQUEST, "image path is required");
        }
        AgImageUploadResult result = new AgImageUploadResult();
        result.setId(LansatecDateUtils.getUUID());
        images.put(result.getId(), param.getPath());
        return LansatecResult.success(result);
    }

    @Override
    public LansatecResult<Boolean> deleteImage(AgImageKeyParam param, LansatecCallContext context) {
        if (StringUtils.isBlank(param.getImageId())) {
            return LansatecResult.fail(BAD_REQUEST, "image id is required");
        }
        images.remove(param.getImageId());
        return LansatecResult.success(Boolean.TRUE);
    }
}
