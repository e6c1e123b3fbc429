package cn.lansatec.stub.group;

import cn.lansatec.client.aggregate.group.param.AgImageStoreImageSyncParam;
import cn.lansatec.client.aggregate.group.result.AgImageStoreImageResult;
import cn.lansatec.client.aggregate.group.service.AgImageStoreImageService;
import cn.lansatec.cloud.result.LansatecResult;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Stand-in for the aggregate group service's AgImageStoreImageService. The images of the image
 * stores are written by the aggregate service itself, which does not run here, so no image is
 * newer than any caller's cursor.
 */
@Service
public class AgImageStoreImageServiceStub implements AgImageStoreImageService {

    @Override
    public LansatecResult<List<AgImageStoreImageResult>> sync(AgImageStoreImageSyncParam param) {
        return LansatecResult.success(new ArrayList<>());
    }
}
