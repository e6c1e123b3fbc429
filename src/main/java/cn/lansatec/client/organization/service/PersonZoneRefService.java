/*
 * Person zone locks. add links a person to several zones under a user id, getList reads those
 * links back, and delete takes only a person id.
 */
package cn.lansatec.client.organization.service;

import cn.lansatec.client.organization.result.PersonZoneRefResult;

import java.util.List;

/**
 * 人员锁定区域管理
 */
public interface PersonZoneRefService {

    void add(String personId, List<String> zoneIdList, String userId);

    List<PersonZoneRefResult> getList(String personId);

    void delete(String personId);
}
