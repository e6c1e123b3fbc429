package cn.lansatec.stub.district;

import cn.lansatec.client.device.mgn.atomic.param.CoreDistrictQueryParam;
import cn.lansatec.client.device.mgn.atomic.result.CoreDistrictTreeResult;
import cn.lansatec.cloud.result.LansatecResult;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.springframework.core.io.ClassPathResource;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Stand-in for the portal's district service, reached by DistrictFeignClient through Ribbon. It builds
 * the district tree from the "districts" of the seed file stub-seed.json.
 */
@RestController
@RequestMapping("/component/device/district")
public class DistrictStubController {

    private final List<CoreDistrictTreeResult> districts = new ArrayList<>();

    public DistrictStubController(ObjectMapper objectMapper) throws IOException {
        try (InputStream in = new ClassPathResource("stub-seed.json").getInputStream()) {
            for (JsonNode node : objectMapper.readTree(in).path("districts")) {
                districts.add(objectMapper.treeToValue(node, CoreDistrictTreeResult.class));
            }
        }
    }

    @PostMapping("/get/alltree")
    public LansatecResult<List<CoreDistrictTreeResult>> getAllTree(@RequestBody CoreDistrictQueryParam param) {
        return LansatecResult.success(children(param.getParentCode()));
    }

    private List<CoreDistrictTreeResult> children(String parentCode) {
        List<CoreDistrictTreeResult> children = new ArrayList<>();
        for (CoreDistrictTreeResult district : districts) {
            if (Objects.equals(district.getParentCode(), parentCode)) {
                CoreDistrictTreeResult node = new CoreDistrictTreeResult();
                node.setCode(district.getCode());
                node.setName(district.getName());
                node.setParentCode(parentCode);
                node.setChildren(children(district.getCode()));
                children.add(node);
            }
        }
        return children;
    }
}
