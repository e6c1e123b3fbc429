package cn.lansatec.stub.portal;

import cn.lansatec.client.organization.service.store.param.PortalUserQueryParam;
import cn.lansatec.client.resource.user.result.UserQueryResult;
import cn.lansatec.cloud.result.LansatecResult;
import cn.lansatec.stub.seed.StubSeed;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Stand-in for the portal's users, reached by UserFeignClient through Ribbon: the "users" of
 * stub-seed.json, each with id, name and login account id.
 */
@RestController
@RequestMapping("/res/user")
public class PortalUserStubController {

    private final List<UserQueryResult> users = new ArrayList<>();

    public PortalUserStubController(StubSeed seed, ObjectMapper objectMapper) throws JsonProcessingException {
        for (JsonNode node : seed.get("users")) {
            users.add(objectMapper.treeToValue(node, UserQueryResult.class));
        }
    }

    /** The users with the given ids. */
    @PostMapping("/account/gets")
    public LansatecResult<List<UserQueryResult>> gets(@RequestBody PortalUserQueryParam param) {
        List<UserQueryResult> result = new ArrayList<>();
        for (UserQueryResult user : users) {
            if (param.getUserIds() != null && param.getUserIds().contains(user.getId())) {
                result.add(user);
            }
        }
        return LansatecResult.success(result);
    }
}
