package cn.lansatec.service.organization;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The scheduled work of the person sync: the Redis queue of each image store, its consume lock,
 * and the Quartz jobs that register faces.
 */
public class PersonSyncTaskTest extends ApiTestSupport {

    @Autowired
    private StringRedisTemplate redis;

    private String store(String orgId) throws Exception {
        jdbc.update("INSERT INTO IMG_STORE_ORGANIZATION (ID, BUSINESS_ID, NAME, IS_DEL) VALUES (?, ?, 'Org', 0)", orgId, companyId);
        String store = ok(call("CpImageStoreService", "add", json("{'name':'Door','type':1,'includeOrganizations':['" + orgId + "']}"))).asText();
        await(() -> !redis.hasKey(store + ":null"));
        return store;
    }

    private boolean inStore(String store, String personId) {
        return jdbc.queryForObject("SELECT COUNT(*) FROM GROUP_PERSON_REF WHERE IMAGE_STORE_ID = ? AND PERSON_ID = ? AND IS_DEL = 0",
                Integer.class, store, personId) == 1;
    }

    @Test
    public void queuedAndLeftoverTasksAreConsumedByTheCheckTask() throws Exception {
        String org = companyId + "org";
        String store = store(org);
        person(companyId + "a", org, 1);
        person(companyId + "b", org, 2);
        // a task nobody consumes, and the task of a consumer that stopped before finishing
        redis.opsForList().rightPush("group_person_wait_syn_task:" + store, "{\"addPersonIds\":[\"" + companyId + "a\"]}");
        redis.opsForValue().set("group_person_syn_queue_head_data:" + store, "{\"addPersonIds\":[\"" + companyId + "b\"]}");
        await(() -> inStore(store, companyId + "a") && inStore(store, companyId + "b"));
        await(() -> !redis.hasKey("group_person_syn_queue_head_data:" + store) && !redis.hasKey(store + ":null"));
    }

    @Test
    public void aStoreLockedByAnotherNodeWaitsForItsLock() throws Exception {
        String org = companyId + "org";
        String store = store(org);
        person(companyId + "a", org, 1);
        redis.opsForValue().set(store + ":other-node", "other-node", 60, TimeUnit.SECONDS);
        redis.opsForList().rightPush("group_person_wait_syn_task:" + store, "isAll");
        Thread.sleep(4000);
        assertEquals(Long.valueOf(1), redis.opsForList().size("group_person_wait_syn_task:" + store));
        // the other node's lock is not this node's to refresh
        assertTrue(redis.getExpire(store + ":other-node") < 60);

        redis.delete(store + ":other-node");
        await(() -> inStore(store, companyId + "a"));
    }

    @Test
    public void aFailedTaskStaysAtTheHeadUntilItsLockRunsOut() throws Exception {
        String org = companyId + "org";
        String store = store(org);
        // a reference without a status makes the full sync fail
        jdbc.update("INSERT INTO GROUP_PERSON_REF (ID, IMAGE_STORE_ID, PERSON_ID, IS_DEL) VALUES (?, ?, ?, 0)",
                companyId + "ref", store, companyId + "gone");
        redis.opsForList().rightPush("group_person_wait_syn_task:" + store, "isAll");
        await(() -> "failed".equals(redis.opsForValue().get(store + ":null")));
        assertEquals("isAll", redis.opsForValue().get("group_person_syn_queue_head_data:" + store));
        long ttl = redis.getExpire(store + ":null");
        Thread.sleep(3000);
        assertTrue("a failed lock is not refreshed", redis.getExpire(store + ":null") < ttl);

        // once the lock has run out the check task runs the task again, now on a removed reference
        jdbc.update("UPDATE GROUP_PERSON_REF SET STATUS = -1 WHERE ID = ?", companyId + "ref");
        redis.delete(store + ":null");
        await(() -> !redis.hasKey("group_person_syn_queue_head_data:" + store) && !redis.hasKey(store + ":null"));
    }

    @Test
    public void quartzJobsRegisterFacesThatAreNotInTheEngine() throws Exception {
        String org = companyId + "org";
        person(companyId + "a", org, 1);
        person(companyId + "b", org, 2);
        String store = store(org);
        await(() -> jdbc.queryForObject("SELECT COUNT(*) FROM GROUP_PERSON_REF WHERE IMAGE_STORE_ID = ? AND GROUP_STATUS = 3",
                Integer.class, store) == 2);
        // a failed registration is retried; a waiting one whose face the engine holds is marked done
        jdbc.update("UPDATE GROUP_PERSON_REF SET GROUP_STATUS = 4 WHERE PERSON_ID = ?", companyId + "a");
        jdbc.update("UPDATE GROUP_PERSON_REF SET GROUP_STATUS = 1, LAST_UPDATE_TIME = 0 WHERE PERSON_ID = ?", companyId + "b");
        await(() -> jdbc.queryForObject("SELECT COUNT(*) FROM GROUP_PERSON_REF WHERE IMAGE_STORE_ID = ? AND GROUP_STATUS = 3",
                Integer.class, store) == 2);
    }
}
