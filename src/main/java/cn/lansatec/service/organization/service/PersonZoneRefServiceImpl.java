/*
 * Maintains rows linking a person to zones through PersonZoneRefMapper. add inserts one row per
 * zone, getList reads a person's rows as result objects, and delete removes all of a person's
 * rows.
 */
package cn.lansatec.service.organization.service;

import cn.lansatec.client.organization.result.PersonZoneRefResult;
import cn.lansatec.client.organization.service.PersonZoneRefService;
import cn.lansatec.cloud.utils.BeanCopyUtils;
import cn.lansatec.cloud.utils.LansatecDateUtils;
import cn.lansatec.data.organization.entity.PersonZoneRef;
import cn.lansatec.data.organization.entity.PersonZoneRefExample;
import cn.lansatec.data.organization.mapper.PersonZoneRefMapper;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

@Service
public class PersonZoneRefServiceImpl implements PersonZoneRefService {

    @Autowired
    private PersonZoneRefMapper personZoneRefMapper;

    /**
     * 为人锁定区域
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void add(String personId, List<String> zoneIdList, String userId) {
        // Inserts one row per zone ID in list order, each with a new ID, the current time and the
        // creating user. Any failing insert rolls back the whole batch. An empty list inserts
        // nothing, and a repeated zone ID gives repeated rows here.
        for (String zoneId : zoneIdList) {
            PersonZoneRef personZoneRef = new PersonZoneRef();
            personZoneRef.setPersonId(personId);
            personZoneRef.setZoneId(zoneId);
            personZoneRef.setId(LansatecDateUtils.getUUID());
            personZoneRef.setCreateTime(System.currentTimeMillis());
            personZoneRef.setCreateUserId(userId);

            personZoneRefMapper.insertSelective(personZoneRef);
        }
    }

    /**
     * 根据人查询区域
     */
    @Transactional(readOnly = true)
    public List<PersonZoneRefResult> getList(String personId) {
        PersonZoneRefExample personZoneRefExample = new PersonZoneRefExample();
        personZoneRefExample.createCriteria().andPersonIdEqualTo(personId);
        List<PersonZoneRef> personZoneRefs = personZoneRefMapper.selectByExample(personZoneRefExample);
        // Returns null rather than an empty list when the person has no links, so callers must
        // check for null.
        if (CollectionUtils.isEmpty(personZoneRefs)) {
            return null;
        }

        return BeanCopyUtils.copy(personZoneRefs, PersonZoneRefResult.class);
    }

    /**
     * 删除人锁定区域
     */
    @Transactional(rollbackFor = Exception.class)
    public void delete(String personId) {
        // Removes every link of the person in one statement; there is no per-zone removal.
        PersonZoneRefExample personZoneRefExample = new PersonZoneRefExample();
        personZoneRefExample.createCriteria().andPersonIdEqualTo(personId);
        personZoneRefMapper.deleteByExample(personZoneRefExample);
    }
}
