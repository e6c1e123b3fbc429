/*
 * Maps the seeded accounts by id once at startup, so a later duplicate id replaces an earlier one;
 * an unknown id gives success with null data.
 */
package cn.lansatec.stub.account;

import cn.lansatec.client.account.account.result.AcAccountDTO;
import cn.lansatec.client.account.account.service.AcAccountService;
import cn.lansatec.cloud.result.LansatecResult;
import cn.lansatec.stub.seed.StubSeed;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * Stand-in for the account service's AcAccountService: the "accounts" of stub-seed.json, each with
 * its id and the person it belongs to.
 */
@Service
public class AcAccountServiceStub implements AcAccountService {

    private final Map<String, AcAccountDTO> accounts = new HashMap<>();

    public AcAccountServiceStub(StubSeed seed, ObjectMapper objectMapper) throws JsonProcessingException {
        for (JsonNode node : seed.get("accounts")) {
            AcAccountDTO account = objectMapper.treeToValue(node, AcAccountDTO.class);
            accounts.put(account.getId(), account);
        }
    }

    @Override
    public LansatecResult<AcAccountDTO> getAcAccountById(String id) {
        return LansatecResult.success(accounts.get(id));
    }
}
