package cn.lansatec.stub.resource;

import cn.lansatec.client.resource.user.param.UserGetsParam;
import cn.lansatec.client.resource.user.result.UserQueryResult;
import cn.lansatec.client.resource.user.service.UserService;
import cn.lansatec.cloud.context.LansatecCallContext;
import cn.lansatec.cloud.result.LansatecResult;
import cn.lansatec.stub.seed.StubSeed;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Stand-in for the resource service's UserService: the "users" of stub-seed.json, each with id,
 * name and login account id.
 */
@Service
public class UserServiceStub implements UserService {

    private final List<UserQueryResult> users = new ArrayList<>();

    public UserServiceStub(StubSeed seed, ObjectMapper objectMapper) throws JsonProcessingException {
        for (JsonNode node : seed.get("users")) {
            users.add(objectMapper.treeToValue(node, UserQueryResult.class));
        }
    }

    @Override
    public LansatecResult<List<UserQueryResult>> gets(UserGetsParam param, LansatecCallContext context) {
        List<UserQueryResult> result = new ArrayList<>();
        for (UserQueryResult user : users) {
            if (param.getIds() == null || param.getIds().contains(user.getId())) {
                result.add(user);
            }
        }
        return LansatecResult.success(result);
    }
}
