/*
 * Holds the seeded businesses with only id and name set; a blank query id returns all of them,
 * otherwise only the one whose id matches exactly.
 */
package cn.lansatec.stub.account;

import cn.lansatec.client.account.account.param.GeneralQueryBusinessParam;
import cn.lansatec.client.account.account.result.AcBusinessDTO;
import cn.lansatec.client.account.account.service.AcBusinessService;
import cn.lansatec.cloud.result.LansatecResult;
import cn.lansatec.stub.seed.StubSeed;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Stand-in for the account service's AcBusinessService: the "businesses" of stub-seed.json.
 */
@Service
public class AcBusinessServiceStub implements AcBusinessService {

    private final List<AcBusinessDTO> businesses = new ArrayList<>();

    public AcBusinessServiceStub(StubSeed seed) {
        for (JsonNode node : seed.get("businesses")) {
            AcBusinessDTO business = new AcBusinessDTO();
            business.setId(node.path("id").asText());
            business.setName(node.path("name").asText());
            businesses.add(business);
        }
    }

    @Override
    public LansatecResult<List<AcBusinessDTO>> generalQuery(GeneralQueryBusinessParam param) {
        List<AcBusinessDTO> result = new ArrayList<>();
        for (AcBusinessDTO business : businesses) {
            if (StringUtils.isBlank(param.getId()) || param.getId().equals(business.getId())) {
                result.add(business);
            }
        }
        return LansatecResult.success(result);
    }
}
