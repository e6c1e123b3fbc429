/*
 * Tests the service that reports person sync state per device and store: the device page, store
 * lists, valid and failure counts, the log page, resync of one person or a whole device, and a
 * page of logs naming the persons with their pictures. Persons become pulled through the device
 * kit, then log rows are set straight to status 3 or 2 to stage failures and finished syncs.
 * Several methods take plain arguments instead of a JSON body, and their results are read
 * directly, without ok.
 */
package cn.lansatec.service.organization;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The sync status of persons on devices: seed device d1 (DEV-0001, keeps validity dates) is bound
 * to the seed image store s1, d2 does not recognise on the device and d4 is a child of d1.
 */
public class DevicePersonSyncServiceTest extends ApiTestSupport {

    /** A person of this company in s1 that d1 has pulled. */
    private JsonNode pulledPerson(String name, int pattern) throws Exception {
        // One millisecond back, so the person just stored counts as changed since then.
        long since = System.currentTimeMillis() - 1;
        JsonNode person = storePerson("s1", name, pattern);
        // The pull writes d1's sync log for the person, which the tests then change directly.
        ok(call("CpOrgDevieKitService", "onUpdatePersonRequest", json("{'deviceId':'DEV-0001','groupId':'s1','lastUpdateTime':" + since + ",'pageSize':50}")));
        return person;
    }

    /**
     * Counts d1's live logs in status 3, the failures the service's failureCount must match.
     */
    private int failures() {
        return jdbc.queryForObject("SELECT COUNT(*) FROM DEVICE_PERSON_SYNC_LOG WHERE DEVICE_ID = 'd1' AND STATUS = 3 AND IS_DEL = 0", Integer.class);
    }

    @Test
    public void devicesStoresAndTheirSyncStatus() throws Exception {
        JsonNode erin = pulledPerson("Erin", 5);
        String erinId = erin.path("personId").asText();
        // Stages a failure with a code and message for the log page to show.
        jdbc.update("UPDATE DEVICE_PERSON_SYNC_LOG SET STATUS = 3, CODE = 'E1', ERROR_MESSAGE = 'no face' WHERE DEVICE_ID = 'd1' AND PERSON_ID = ?", erinId);

        // The page of devices for c1 holds d1 alone.
        JsonNode devices = ok(call("DevicePersonSyncService", "devicePage", json("{'businessId':'c1','currentPage':1,'rowsOfPage':10}")));
        assertEquals(1, devices.path("totalRows").asInt());
        assertEquals("d1", devices.path("datas").get(0).path("id").asText());
        JsonNode stores = ok(call("DevicePersonSyncService", "deviceImageStoreList", "d1"));
        assertEquals("s1", stores.get(0).path("imageStoreId").asText());

        // The store map built from the device rows is passed as is to deviceSyncList.
        JsonNode map = call("DevicePersonSyncService", "deviceImageStoreMap", devices.path("datas"));
        JsonNode sync = call("DevicePersonSyncService", "deviceSyncList", Collections.singletonList("d1"), map).get(0);
        // The valid count is computed here as live references of s1 with status 0, and the service
        // must agree.
        int validCount = jdbc.queryForObject("SELECT COUNT(*) FROM GROUP_PERSON_REF WHERE IMAGE_STORE_ID = 's1' AND STATUS = 0 AND IS_DEL = 0", Integer.class);
        assertEquals(validCount, sync.path("validCount").asInt());
        assertEquals(failures(), sync.path("failureCount").asInt());
        // Store names are passed as JSON keyed by store id.
        JsonNode store = call("DevicePersonSyncService", "imageStoreSyncList", "d1", Collections.singletonList("s1"),
                json("{'s1':{'imageStoreId':'s1','imageStoreName':'Demo'}}")).get(0);
        assertEquals(failures(), store.path("failureCount").asInt());

        // Filtering by device, status 3 and name finds Erin's staged failure. Her personStatus is
        // 0.
        JsonNode log = ok(call("DevicePersonSyncService", "logPage", json("{'deviceId':'d1','status':3,'name':'Erin','currentPage':1,'rowsOfPage':10}"))).path("datas").get(0);
        assertEquals(erinId, log.path("personId").asText());
        assertEquals("no face", log.path("errorMessage").asText());
        assertEquals(0, log.path("personStatus").asInt());

        // Looking up Erin's image id finds s1 as the store it belongs to.
        JsonNode relation = call("DevicePersonSyncService", "personGroupRelations", json("{'imageIds':['" + erin.path("imageId").asText() + "']}")).get(0);
        assertEquals("s1", relation.path("imageStoreId").asText());

        assertTrue(call("AlarmDeviceManageService", "getApplicationId", "c1").isNull());
    }

    @Test
    public void resyncPutsThePersonsBackToNotPulled() throws Exception {
        String frankId = pulledPerson("Frank", 6).path("personId").asText();
        Long refTime = jdbc.queryForObject("SELECT LAST_UPDATE_TIME FROM GROUP_PERSON_REF WHERE IMAGE_STORE_ID = 's1' AND PERSON_ID = ?", Long.class, frankId);
        // Marks the log as failed, so the resync has a status to reset.
        jdbc.update("UPDATE DEVICE_PERSON_SYNC_LOG SET STATUS = 3 WHERE DEVICE_ID = 'd1' AND PERSON_ID = ?", frankId);

        assertTrue(call("DevicePersonSyncService", "devicePersonResync", json("{'deviceId':'d1','imageStoreId':'s1','personId':'" + frankId + "'}")).asBoolean());
        // The sum being 0 stands for STATUS and COUNT both reset to 0.
        assertEquals(Integer.valueOf(0), jdbc.queryForObject("SELECT STATUS + COUNT FROM DEVICE_PERSON_SYNC_LOG WHERE DEVICE_ID = 'd1' AND PERSON_ID = ?", Integer.class, frankId));
        // the device pulls the person again after its cursor
        assertTrue(jdbc.queryForObject("SELECT LAST_UPDATE_TIME FROM GROUP_PERSON_REF WHERE IMAGE_STORE_ID = 's1' AND PERSON_ID = ?", Long.class, frankId) > refTime);

        // A finished log (status 2) is reset as well when the whole device is resynced.
        jdbc.update("UPDATE DEVICE_PERSON_SYNC_LOG SET STATUS = 2 WHERE DEVICE_ID = 'd1' AND PERSON_ID = ?", frankId);
        assertTrue(call("DevicePersonSyncService", "deviceResync", json("{'deviceId':'d1'}")).asBoolean());
        assertEquals(Integer.valueOf(0), jdbc.queryForObject("SELECT STATUS FROM DEVICE_PERSON_SYNC_LOG WHERE DEVICE_ID = 'd1' AND PERSON_ID = ?", Integer.class, frankId));
        // deviceResync for d3 returns false.
        assertFalse(call("DevicePersonSyncService", "deviceResync", json("{'deviceId':'d3'}")).asBoolean());
    }

    @Test
    public void theSyncLogPageNamesThePersonsADevicePulled() throws Exception {
        // One millisecond back, so both persons count as changed since then.
        long since = System.currentTimeMillis() - 1;
        JsonNode gina = storePerson("s1", "Gina", 7);
        JsonNode hugo = storePerson("s1", "Hugo", 8);
        await(() -> jdbc.queryForObject("SELECT COUNT(*) FROM GROUP_PERSON_REF WHERE PERSON_ID IN (?, ?) AND GROUP_STATUS = 3",
                Integer.class, gina.path("personId").asText(), hugo.path("personId").asText()) == 2);
        // Feature and picture pulls each write a log per person, so two persons give four logs.
        for (String pull : new String[] {"onUpdateFeatureRequest", "onUpdatePictureRequest"}) {
            ok(call("CpOrgDevieKitService", pull, json("{'deviceId':'DEV-0001','groupId':'s1','lastUpdateTime':" + since + ",'pageSize':50}")));
        }
        // the newest four logs: the feature and the picture of each
        Map<String, String> pictures = new HashMap<>();
        // The four newest logs are mapped by name to imageUrl. Both logs of a person give the same
        // compare picture, so the map ends with two names.
        ok(call("DevicePersonSyncService", "page", json("{'deviceId':'d1','groupId':'s1','currentPage':1,'rowsOfPage':4}"))).path("datas")
                .forEach(log -> pictures.put(log.path("name").asText(), log.path("imageUrl").asText()));
        assertEquals(2, pictures.size());
        assertEquals(gina.path("comparePicture").asText(), pictures.get("Gina"));
        assertEquals(hugo.path("comparePicture").asText(), pictures.get("Hugo"));
    }
}
