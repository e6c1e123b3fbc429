package cn.lansatec.stub.group;

import cn.lansatec.client.aggregate.common.enums.SyncStatusEnum;
import cn.lansatec.client.aggregate.group.param.AgImageStoreAddParam;
import cn.lansatec.client.aggregate.group.param.AgImageStoreEditParam;
import cn.lansatec.client.aggregate.group.param.AgImageStoreKeyParam;
import cn.lansatec.client.aggregate.group.param.AgImageStoreQueryParam;
import cn.lansatec.client.aggregate.group.result.AgImageStoreResult;
import cn.lansatec.client.aggregate.group.service.AgImageStoreService;
import cn.lansatec.cloud.context.LansatecCallContext;
import cn.lansatec.cloud.page.LansatecPageAble;
import cn.lansatec.cloud.page.LansatecPageInfo;
import cn.lansatec.cloud.result.LansatecResult;
import cn.lansatec.cloud.utils.BeanCopyUtils;
import cn.lansatec.stub.seed.StubSeed;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Stand-in for the aggregate group service's AgImageStoreService. It keeps the image stores in
 * memory: those this service adds, and the "imageStores" of stub-seed.json, which stand for
 * stores that already exist and have devices bound to them. A new store starts at SYNC_WAIT.
 * Queries list the newest store first.
 */
@Service
public class AgImageStoreServiceStub implements AgImageStoreService {

    private static final String NOT_FOUND = "40400000";

    private final Map<String, AgImageStoreResult> stores = new ConcurrentHashMap<>();

    public AgImageStoreServiceStub(StubSeed seed, ObjectMapper objectMapper) throws JsonProcessingException {
        for (JsonNode node : seed.get("imageStores")) {
            AgImageStoreResult store = objectMapper.treeToValue(node, AgImageStoreResult.class);
            stores.put(store.getId(), store);
        }
    }

    @Override
    public LansatecResult<String> add(AgImageStoreAddParam param, LansatecCallContext context) {
        AgImageStoreResult store = BeanCopyUtils.copyProperties(param, AgImageStoreResult.class);
        store.setStatus(SyncStatusEnum.SYNC_WAIT.getCode());
        store.setCreateTime(System.currentTimeMillis());
        store.setLastUpdateTime(store.getCreateTime());
        stores.put(store.getId(), store);
        return LansatecResult.success(store.getId());
    }

    @Override
    public LansatecResult<Boolean> edit(AgImageStoreEditParam param, LansatecCallContext context) {
        AgImageStoreResult store = stores.get(param.getId());
        if (store == null) {
            return LansatecResult.fail(NOT_FOUND, "image store not found: " + param.getId());
        }
        if (param.getName() != null) {
            store.setName(param.getName());
        }
        if (param.getStatus() != null) {
            store.setStatus(param.getStatus());
        }
        store.setLastUpdateTime(System.currentTimeMillis());
        return LansatecResult.success(Boolean.TRUE);
    }

    @Override
    public LansatecResult<Boolean> delete(AgImageStoreKeyParam param, LansatecCallContext context) {
        if (stores.remove(param.getId()) == null) {
            return LansatecResult.fail(NOT_FOUND, "image store not found: " + param.getId());
        }
        return LansatecResult.success(Boolean.TRUE);
    }

    @Override
    public LansatecResult<LansatecPageAble<AgImageStoreResult>> page(AgImageStoreQueryParam param) {
        List<AgImageStoreResult> matched = find(param);
        int from = Math.min((param.getCurrentPage() - 1) * param.getRowsOfPage(), matched.size());
        int to = Math.min(from + param.getRowsOfPage(), matched.size());
        return LansatecResult.success(new LansatecPageAble<>(new ArrayList<>(matched.subList(from, to)),
                new LansatecPageInfo(param.getCurrentPage(), param.getRowsOfPage()), matched.size()));
    }

    @Override
    public LansatecResult<List<AgImageStoreResult>> query(AgImageStoreQueryParam param) {
        return LansatecResult.success(find(param));
    }

    /** Copies of the stores matching every filter set in param, newest first. */
    private List<AgImageStoreResult> find(AgImageStoreQueryParam param) {
        List<AgImageStoreResult> matched = new ArrayList<>();
        for (AgImageStoreResult store : stores.values()) {
            if ((StringUtils.isBlank(param.getId()) || param.getId().equals(store.getId()))
                    && (CollectionUtils.isEmpty(param.getIds()) || param.getIds().contains(store.getId()))
                    && (StringUtils.isBlank(param.getBusinessId()) || param.getBusinessId().equals(store.getBusinessId()))
                    && (param.getType() == null || param.getType().equals(store.getType()))) {
                matched.add(BeanCopyUtils.copyProperties(store, AgImageStoreResult.class));
            }
        }
        matched.sort(Comparator.comparing(AgImageStoreResult::getCreateTime).reversed().thenComparing(AgImageStoreResult::getId));
        return matched;
    }
}
