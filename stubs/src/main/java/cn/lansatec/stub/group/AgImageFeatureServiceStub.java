package cn.lansatec.stub.group;

import cn.lansatec.client.aggregate.group.param.AgImageFeatureQueryParam;
import cn.lansatec.client.aggregate.group.result.AgImageFeatureResult;
import cn.lansatec.client.aggregate.group.service.AgImageFeatureService;
import cn.lansatec.cloud.result.LansatecResult;
import cn.lansatec.stub.engine.FaceEngineStubController;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Stand-in for the aggregate group service's AgImageFeatureService: the feature of an image is
 * that of the face the face engine stand-in holds for it (user id = image id) in the group (image
 * store) asked for, as the person sync added it; none there fails with not found.
 */
@Service
public class AgImageFeatureServiceStub implements AgImageFeatureService {

    private static final String BAD_REQUEST = "40000000";

    private static final String NOT_FOUND = "40400000";

    private final FaceEngineStubController faceEngine;

    public AgImageFeatureServiceStub(FaceEngineStubController faceEngine) {
        this.faceEngine = faceEngine;
    }

    @Override
    public LansatecResult<AgImageFeatureResult> query(AgImageFeatureQueryParam param) {
        if (StringUtils.isBlank(param.getImageId()) || StringUtils.isBlank(param.getGroupId())) {
            return LansatecResult.fail(BAD_REQUEST, "image id and group id are required");
        }
        String feature = faceEngine.feature(param.getGroupId(), param.getImageId());
        if (feature == null) {
            return LansatecResult.fail(NOT_FOUND, "no feature of image " + param.getImageId() + " in group " + param.getGroupId());
        }
        AgImageFeatureResult result = new AgImageFeatureResult();
        result.setImageId(param.getImageId());
        result.setFeature(feature);
        return LansatecResult.success(result);
    }
}
