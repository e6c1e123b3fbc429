package cn.lansatec.stub.portal;

import cn.lansatec.client.organization.param.corp.EnterpriseInfoQueryParam;
import cn.lansatec.cloud.result.LansatecResult;
import cn.lansatec.component.client.resource.ext.enterprise.param.EnterpriseBasicParam;
import cn.lansatec.component.client.resource.ext.enterprise.result.EnterpriseDetailResult;
import cn.lansatec.component.client.resource.ext.enterprise.result.EnterpriseInfoResult;
import cn.lansatec.stub.seed.StubSeed;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Stand-in for the portal's enterprises, reached by EnterpriseFeignClient through Ribbon: the
 * "enterprises" of stub-seed.json, each with id, corpName and ext3, its type ("0" admin, "1" common).
 */
@RestController
@RequestMapping("/portal/enterprise")
public class EnterpriseStubController {

    private static final String NOT_FOUND = "40400000";

    private final List<EnterpriseDetailResult> enterprises = new ArrayList<>();

    public EnterpriseStubController(StubSeed seed, ObjectMapper objectMapper) throws JsonProcessingException {
        for (JsonNode node : seed.get("enterprises")) {
            enterprises.add(objectMapper.treeToValue(node, EnterpriseDetailResult.class));
        }
    }

    @PostMapping("/detail")
    public LansatecResult<EnterpriseDetailResult> detail(@RequestBody EnterpriseBasicParam param) {
        for (EnterpriseDetailResult enterprise : enterprises) {
            if (enterprise.getId().equals(param.getId())) {
                return LansatecResult.success(enterprise);
            }
        }
        return LansatecResult.fail(NOT_FOUND, "enterprise not found: " + param.getId());
    }

    /** The enterprises of the given type (ext3), or all when none is given. */
    @PostMapping("/query")
    public LansatecResult<List<EnterpriseInfoResult>> query(@RequestBody EnterpriseInfoQueryParam param) {
        List<EnterpriseInfoResult> result = new ArrayList<>();
        for (EnterpriseDetailResult enterprise : enterprises) {
            if (StringUtils.isBlank(param.getCorpType()) || param.getCorpType().equals(enterprise.getExt3())) {
                EnterpriseInfoResult item = new EnterpriseInfoResult();
                item.setId(enterprise.getId());
                item.setName(enterprise.getCorpName());
                item.setExt3(enterprise.getExt3());
                result.add(item);
            }
        }
        return LansatecResult.success(result);
    }
}
