package cn.lansatec.stub.resource;

import cn.lansatec.client.resource.application.param.ApplicationBasicParam;
import cn.lansatec.client.resource.application.param.ApplicationQueryParam;
import cn.lansatec.client.resource.application.result.ApplicationResult;
import cn.lansatec.client.resource.application.service.ApplicationService;
import cn.lansatec.cloud.result.LansatecResult;
import cn.lansatec.rest.resource.application.feign.ApplicationFeignClient;
import cn.lansatec.stub.seed.StubSeed;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Stand-in for the resource service's ApplicationService and its ApplicationFeignClient, in process:
 * the "applications" of stub-seed.json, each with id, name, businessId, status (a CommonStatusEnum
 * code) and serviceCode (the business code of the service the application is for).
 */
@Service
public class ApplicationServiceStub implements ApplicationService, ApplicationFeignClient {

    private final JsonNode applications;

    public ApplicationServiceStub(StubSeed seed) {
        this.applications = seed.get("applications");
    }

    @Override
    public LansatecResult<List<ApplicationResult>> gets(ApplicationBasicParam param) {
        return LansatecResult.success(find(app -> param.getIds() == null || param.getIds().contains(app.path("id").asText())));
    }

    @Override
    public LansatecResult<List<ApplicationResult>> query(ApplicationQueryParam param) {
        return LansatecResult.success(find(app -> (StringUtils.isBlank(param.getBusinessId())
                || param.getBusinessId().equals(app.path("businessId").asText()))
                && (param.getBusinessIds() == null || param.getBusinessIds().contains(app.path("businessId").asText()))
                && (param.getStatus() == null || param.getStatus() == app.path("status").asInt())
                && (StringUtils.isBlank(param.getServiceCode()) || param.getServiceCode().equals(app.path("serviceCode").asText()))));
    }

    private List<ApplicationResult> find(Predicate<JsonNode> filter) {
        List<ApplicationResult> result = new ArrayList<>();
        for (JsonNode app : applications) {
            if (filter.test(app)) {
                ApplicationResult application = new ApplicationResult();
                application.setId(app.path("id").asText());
                application.setName(app.path("name").asText());
                result.add(application);
            }
        }
        return result;
    }
}
