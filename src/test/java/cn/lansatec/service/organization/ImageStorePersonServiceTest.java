/*
 * Tests the image-store person service against a store that syncs from an organization. It covers
 * saving with a picture, binding one or many persons, deleting, re-saving to the repository and
 * refreshing references, using page counts and database rows as evidence. A second test sets a
 * Redis lock for the second in which a validity window begins, then checks that the person's
 * reference status still changes as the window opens and closes.
 */
package cn.lansatec.service.organization;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ImageStorePersonServiceTest extends ApiTestSupport {

    @Autowired
    private StringRedisTemplate redisTemplate;

    /**
     * Creates a store of the given type that includes the organization and returns its id; for
     * type 1 it waits for the first sync, so later counts start from settled data.
     */
    private String store(int type, String orgId) throws Exception {
        String store = ok(call("CpImageStoreService", "add", json("{'name':'Door" + type + "','type':" + type + ",'includeOrganizations':['" + orgId + "']}"))).asText();
        // only a store of type 1 is synced from its organizations; one of type 2 keeps status 0
        if (type == 1) {
            awaitFirstSync(store);
        }
        return store;
    }

    /**
     * Returns the total rows that the page call reports for the store; the awaits below poll it
     * for background changes.
     */
    private int rows(String store) throws Exception {
        return ok(call("CpImageStorePersonService", "page", json("{'imageStoreId':'" + store + "'}"))).path("totalRows").asInt();
    }

    @Test
    public void imageStorePersonJobs() throws Exception {
        String org = companyId + "org";
        // The organization is inserted directly into the table, so no service call is needed to
        // set it up.
        jdbc.update("INSERT INTO IMG_STORE_ORGANIZATION (ID, BUSINESS_ID, NAME, IS_DEL) VALUES (?, ?, 'Org', 0)", org, companyId);
        // Only person a belongs to the store's organization; b and c belong elsewhere and can join
        // only by binding.
        person(companyId + "a", org, 1);
        person(companyId + "b", "elsewhere", 2);
        person(companyId + "c", "elsewhere", 3);
        String store = store(1, org);
        String face = Base64.getEncoder().encodeToString(photo(200, 240, "jpg"));
        JsonNode dave = ok(call("CpImageStorePersonService", "save", json("{'imageStoreId':'" + store + "','name':'Dave','personCode':'E10','imageBase64':'" + face + "'}")));
        // A second save with the same personCode, E10, is rejected with 53013537.
        fails("53013537", call("CpImageStorePersonService", "save", json("{'imageStoreId':'" + store + "','name':'Dan','personCode':'E10','imageBase64':'" + face + "'}")));

        ok(call("CpImageStorePersonService", "bind", json("{'imageStoreId':'" + store + "','personId':'" + companyId + "b','nullDateIsLongTerm':true}")));
        JsonNode batch = ok(call("CpImageStorePersonService", "batchBind", json("{'imageStoreId':'" + store + "','personIds':['" + companyId + "c','nobody'],'nullDateIsLongTerm':true}")));
        // Known ids go into successIds and unknown ones into failIds, while the batch call itself
        // succeeds.
        assertEquals("[\"" + companyId + "c\"]", batch.path("successIds").toString());
        assertEquals("[\"nobody\"]", batch.path("failIds").toString());
        List<String> tooMany = new ArrayList<>();
        // A list of 201 ids makes the whole batch fail with 53013555.
        for (int i = 0; i < 201; i++) {
            tooMany.add("p" + i);
        }
        fails("53013555", call("CpImageStorePersonService", "batchBind", json("{'imageStoreId':'" + store + "','nullDateIsLongTerm':true,'personIds':" + objectMapper.writeValueAsString(tooMany) + "}")));
        // Four persons: a from the sync, plus Dave, b and c.
        await(() -> rows(store) == 4);

        ok(call("CpImageStorePersonService", "delete", json("{'imageStoreId':'" + store + "','personId':'" + dave.path("personId").asText() + "'}")));
        await(() -> rows(store) == 3);
        ok(call("CpImageStorePersonService", "reSaveToRepo", json("{'imageStoreId':'" + store + "','imageIds':['" + companyId + "bimg']}")));
        // Person a's timestamp before the refresh; updateGroupPersonRef for the organization must
        // raise it.
        long before = jdbc.queryForObject("SELECT LAST_UPDATE_TIME FROM GROUP_PERSON_REF WHERE IMAGE_STORE_ID = ? AND PERSON_ID = ?", Long.class, store, companyId + "a");
        ok(call("CpImageStorePersonService", "updateGroupPersonRef", json("{'imageStoreId':'" + store + "','organizationIds':['" + org + "']}")));
        assertTrue(jdbc.queryForObject("SELECT LAST_UPDATE_TIME FROM GROUP_PERSON_REF WHERE IMAGE_STORE_ID = ? AND PERSON_ID = ?", Long.class, store, companyId + "a") > before);

        // a store of type 1 follows its organizations and refuses a batch delete
        fails("53013533", call("CpImageStorePersonService", "batchDelete", json("{'imageStoreId':'" + store + "','imageIds':['x']}")));
        // A store of type 2 accepts the same batch delete.
        ok(call("CpImageStorePersonService", "batchDelete", json("{'imageStoreId':'" + store(2, org) + "','imageIds':['x']}")));

        String path = call("CpImageStorePersonService", "uploadBase64File", face).asText();
        // The stored file, read back as base64 through PersonFileService.get, decodes to the same
        // bytes as the uploaded picture.
        assertArrayEquals(Base64.getDecoder().decode(face), Base64.getDecoder().decode(ok(call("PersonFileService", "get", path)).asText()));
    }

    @Test
    public void validityWindowIsAppliedWhenItsTimesCome() throws Exception {
        String org = companyId + "vorg";
        jdbc.update("INSERT INTO IMG_STORE_ORGANIZATION (ID, BUSINESS_ID, NAME, IS_DEL) VALUES (?, ?, 'Org', 0)", org, companyId);
        String store = store(2, org);
        // Set three seconds ahead, so the person is saved before its window begins.
        long begin = System.currentTimeMillis() + 3000;
        // another call holds the lock of the begin's second for a second
        redisTemplate.opsForValue().set("validate_job_group_lock:" + begin / 1000 * 1000, "other", 1, TimeUnit.SECONDS);
        String face = Base64.getEncoder().encodeToString(photo(200, 240, "jpg"));
        String person = ok(call("CpImageStorePersonService", "save", json("{'imageStoreId':'" + store + "','name':'Vera','imageBase64':'" + face
                + "','expiryBeginDate':" + begin + ",'expiryEndDate':" + (begin + 3000) + "}"))).path("personId").asText();
        Callable<Integer> status = () -> jdbc.queryForObject("SELECT STATUS FROM GROUP_PERSON_REF WHERE IMAGE_STORE_ID = ? AND PERSON_ID = ?",
                Integer.class, store, person);
        // Just after the save, before begin, the status is 1; it must then fall to 0 and later
        // return to 1.
        assertEquals(1, (int) status.call());
        await(() -> status.call() == 0);
        await(() -> status.call() == 1);
    }
}
