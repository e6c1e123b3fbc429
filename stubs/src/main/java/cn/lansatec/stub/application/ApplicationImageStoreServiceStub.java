/*
 * Keeps the application-to-image-store links in memory only; a query gathers the linked
 * application ids first, then fetches all their names in one ApplicationService call.
 */
package cn.lansatec.stub.application;

import cn.lansatec.client.aggregate.application.param.ApplicationImageStoreAddParam;
import cn.lansatec.client.aggregate.application.param.ApplicationImageStoreDeleteParam;
import cn.lansatec.client.aggregate.application.param.ApplicationImageStoreQueryParam;
import cn.lansatec.client.aggregate.application.result.ApplicationImageStoreQueryResult;
import cn.lansatec.client.aggregate.application.service.ApplicationImageStoreService;
import cn.lansatec.client.resource.application.param.ApplicationBasicParam;
import cn.lansatec.client.resource.application.result.ApplicationResult;
import cn.lansatec.client.resource.application.service.ApplicationService;
import cn.lansatec.cloud.context.LansatecCallContext;
import cn.lansatec.cloud.result.LansatecResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.stereotype.Service;

/**
 * Stand-in for the aggregate application service's ApplicationImageStoreService. It keeps the
 * links of applications to image stores in memory; adding an existing link throws
 * DuplicateKeyException, as the real service's unique key does. Application names come from
 * ApplicationService.
 */
@Service
public class ApplicationImageStoreServiceStub implements ApplicationImageStoreService {

    /** Image store id to the ids of the applications linked to it. */
    private final Map<String, Set<String>> links = new ConcurrentHashMap<>();

    private final ApplicationService applicationService;

    public ApplicationImageStoreServiceStub(ApplicationService applicationService) {
        this.applicationService = applicationService;
    }

    @Override
    public LansatecResult<Boolean> add(ApplicationImageStoreAddParam param, LansatecCallContext context) {
        if (!links.computeIfAbsent(param.getImageStoreId(), id -> ConcurrentHashMap.newKeySet()).add(param.getApplicationId())) {
            throw new DuplicateKeyException("application " + param.getApplicationId() + " already linked to image store " + param.getImageStoreId());
        }
        return LansatecResult.success(Boolean.TRUE);
    }

    @Override
    public LansatecResult<Boolean> delete(ApplicationImageStoreDeleteParam param, LansatecCallContext context) {
        Set<String> applicationIds = links.get(param.getImageStoreId());
        // Deleting a link that does not exist gives success with false, not an error.
        return LansatecResult.success(applicationIds != null && applicationIds.remove(param.getApplicationId()));
    }

    @Override
    public LansatecResult<List<ApplicationImageStoreQueryResult>> query(ApplicationImageStoreQueryParam param, LansatecCallContext context) {
        List<String> applicationIds = new ArrayList<>();
        links.forEach((imageStoreId, linked) -> {
            if (StringUtils.isBlank(param.getImageStoreId()) || param.getImageStoreId().equals(imageStoreId)) {
                applicationIds.addAll(linked);
            }
        });
        List<ApplicationImageStoreQueryResult> result = new ArrayList<>();
        if (applicationIds.isEmpty()) {
            return LansatecResult.success(result);
        }
        ApplicationBasicParam namesParam = new ApplicationBasicParam();
        namesParam.setIds(applicationIds);
        Map<String, String> names = new HashMap<>();
        for (ApplicationResult application : applicationService.gets(namesParam).getData()) {
            names.put(application.getId(), application.getName());
        }
        // An application linked to several image stores appears once per store, and an id that
        // ApplicationService does not return gets a null name.
        for (String applicationId : applicationIds) {
            ApplicationImageStoreQueryResult linked = new ApplicationImageStoreQueryResult();
            linked.setApplicationId(applicationId);
            linked.setApplicationName(names.get(applicationId));
            result.add(linked);
        }
        return LansatecResult.success(result);
    }
}
