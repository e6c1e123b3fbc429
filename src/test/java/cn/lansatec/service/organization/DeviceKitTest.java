/*
 * Tests the device kit's pull calls as a device makes them, by device code: the group list,
 * persons page by page with a timestamp and sequenceId cursor, features and pictures, and the sync
 * log each person pull writes. It also covers a store bound with type 2, whose person is pulled
 * once with type 1, after which the store yields nothing. The image-person info service is covered
 * too: it reads a store's reference times and per-person changes. Persons are added with
 * storePerson, and the first test waits until their references reach GROUP_STATUS 3 before
 * pulling.
 */
package cn.lansatec.service.organization;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The device kit as a device calls it, by its code: seed device DEV-0001 (d1) is bound to the seed
 * image store s1; and the image-person info of a store that the kit reads.
 */
public class DeviceKitTest extends ApiTestSupport {

    /**
     * Builds a request for DEV-0001 with supportPersonValiddate 1 on every call. sequenceId is
     * appended only when given, so a first pull sends the time alone.
     */
    private JsonNode pull(String method, String groupId, long lastUpdateTime, String sequenceId, int pageSize) throws Exception {
        return ok(call("CpOrgDevieKitService", method, json("{'deviceId':'DEV-0001','groupId':'" + groupId + "','lastUpdateTime':" + lastUpdateTime
                + (sequenceId == null ? "" : ",'sequenceId':" + sequenceId) + ",'pageSize':" + pageSize + ",'supportPersonValiddate':1}")));
    }

    /**
     * Reads the COUNT column of d1's log for the person in s1, which grows by one for each
     * recorded pull.
     */
    private int syncLogCount(String personId) {
        return jdbc.queryForObject("SELECT COUNT FROM DEVICE_PERSON_SYNC_LOG WHERE DEVICE_ID = 'd1' AND IMAGE_STORE_ID = 's1' AND PERSON_ID = ?",
                Integer.class, personId);
    }

    @Test
    public void aDevicePullsItsGroupsPersonsFeaturesAndPictures() throws Exception {
        // One millisecond back, so persons stored in the same millisecond still count as changed
        // after it.
        long since = System.currentTimeMillis() - 1;
        JsonNode alice = storePerson("s1", "Alice", 1);
        JsonNode bob = storePerson("s1", "Bob", 2);
        await(() -> jdbc.queryForObject("SELECT COUNT(*) FROM GROUP_PERSON_REF WHERE PERSON_ID IN (?, ?) AND GROUP_STATUS = 3",
                Integer.class, alice.path("personId").asText(), bob.path("personId").asText()) == 2);

        // The first group returned is the seed store s1, and its update time is after the persons
        // were stored.
        JsonNode group = ok(call("CpOrgDevieKitService", "onUpdateGroupRequest", json("{'deviceId':'DEV-0001'}"))).path("groups").get(0);
        assertEquals("s1", group.path("groupId").asText());
        assertTrue(group.path("lastUpdateTime").asLong() > since);

        // one person a page, the device moving its cursor to the last one it got
        JsonNode first = pull("onUpdatePersonRequest", "s1", since, null, 1);
        // endFlag 0 means more rows remain after this one-person page.
        assertEquals(0, first.path("endFlag").asInt());
        JsonNode person = first.path("personDatas").get(0);
        // The cursor is the timestamp and sequenceId of the last person received. The second page
        // then gives the other person, whichever came first.
        JsonNode second = pull("onUpdatePersonRequest", "s1", person.path("timestamp").asLong(), person.path("sequenceId").asText(), 1);
        JsonNode other = second.path("personDatas").get(0);
        Set<String> names = new HashSet<>();
        names.add(person.path("name").asText());
        names.add(other.path("name").asText());
        assertEquals(2, names.size());
        assertTrue(names.contains("Alice") && names.contains("Bob"));
        // A third pull after the last person gives endFlag 1, with nothing left.
        assertEquals(1, pull("onUpdatePersonRequest", "s1", other.path("timestamp").asLong(), other.path("sequenceId").asText(), 1).path("endFlag").asInt());

        // each pull is logged: a new log counts 1, a pull of a logged person adds one
        assertEquals(1, syncLogCount(alice.path("personId").asText()));
        // Pulling again from since returns both persons on one page of 10 and adds one to Alice's
        // count.
        JsonNode all = pull("onUpdatePersonRequest", "s1", since, null, 10);
        assertEquals(2, all.path("personDatas").size());
        assertEquals(1, all.path("endFlag").asInt());
        assertEquals(2, syncLogCount(alice.path("personId").asText()));
        // Bob's log is at status 1 after his pulls.
        assertEquals(Integer.valueOf(1), jdbc.queryForObject("SELECT STATUS FROM DEVICE_PERSON_SYNC_LOG WHERE DEVICE_ID = 'd1' AND PERSON_ID = ?",
                Integer.class, bob.path("personId").asText()));

        // Feature and picture rows carry the person id as sequenceId and the image id as faceId;
        // faceOf depends on this.
        JsonNode features = pull("onUpdateFeatureRequest", "s1", since, null, 10);
        assertEquals(1, features.path("endFlag").asInt());
        assertEquals(alice.path("imageId").asText(), faceOf(features.path("featureData"), alice.path("personId").asText()).path("faceId").asText());
        assertTrue(faceOf(features.path("featureData"), bob.path("personId").asText()).path("feature").asText().length() > 0);

        JsonNode picture = faceOf(pull("onUpdatePictureRequest", "s1", since, null, 10).path("imageData"), bob.path("personId").asText());
        assertEquals(bob.path("imageId").asText(), picture.path("faceId").asText());
        // pictureUrl ends with the compare picture path stored for Bob.
        assertTrue(picture.path("pictureUrl").asText().endsWith(bob.path("comparePicture").asText()));

        // An unknown device code and the seed device DEV-0003 are each refused, with different
        // codes.
        fails("53013548", call("CpOrgDevieKitService", "onUpdateGroupRequest", json("{'deviceId':'NO-SUCH-DEVICE'}")));
        fails("53012488", call("CpOrgDevieKitService", "onUpdateGroupRequest", json("{'deviceId':'DEV-0003'}")));
    }

    /**
     * Returns the first row whose sequenceId equals the person id. If no row matches, the test
     * fails with the rows shown.
     */
    private JsonNode faceOf(JsonNode rows, String personId) {
        for (JsonNode row : rows) {
            if (row.path("sequenceId").asText().equals(personId)) {
                return row;
            }
        }
        throw new AssertionError(personId + " not in " + rows);
    }

    @Test
    public void aStoreTheDeviceIsNoLongerBoundToIsPulledAsDeletionsOnce() throws Exception {
        // A new store that includes one organization; awaitFirstSync runs before Carol is added.
        String store = ok(call("CpImageStoreService", "add", json("{'name':'Old door','type':1,'includeOrganizations':['" + organization("Org") + "']}"))).asText();
        awaitFirstSync(store);
        storePerson(store, "Carol", 3);
        // A type 2 binding for d1 with status 1, whose row id is companyId, so FINISH_PULL_TIME
        // can be read back by that id.
        jdbc.update("INSERT INTO DEVICE_IMAGE_STORE (ID, DEVICE_ID, IMAGE_STORE_ID, TYPE, STATUS, CREATE_TIME, LAST_UPDATE_TIME) VALUES (?, 'd1', ?, 2, 1, 0, 0)",
                companyId, store);

        // Pulling from time 0 returns Carol with type 1 and status 0, on a page that ends the
        // store (endFlag 1).
        JsonNode carol = pull("onUpdatePersonRequest", store, 0, null, 10);
        assertEquals(1, carol.path("endFlag").asInt());
        assertEquals("Carol", carol.path("personDatas").get(0).path("name").asText());
        assertEquals(1, carol.path("personDatas").get(0).path("type").asInt());
        assertEquals(0, carol.path("personDatas").get(0).path("status").asInt());
        // That pull sets FINISH_PULL_TIME on the binding, and a second pull from time 0 returns no
        // persons.
        assertTrue(jdbc.queryForObject("SELECT FINISH_PULL_TIME FROM DEVICE_IMAGE_STORE WHERE ID = ?", Long.class, companyId) != null);
        assertEquals(0, pull("onUpdatePersonRequest", store, 0, null, 10).path("personDatas").size());
    }

    @Test
    public void imagePersonInfoOfAStore() throws Exception {
        long since = System.currentTimeMillis() - 1;
        JsonNode dave = storePerson("s1", "Dave", 4);
        String daveId = dave.path("personId").asText();
        // The call fails without imageStoreIds. companyId as a store id matches nothing, so only
        // s1 comes back.
        fails("53013500", call("CpDeviceImagePersonService", "getImagePersonRefs", json("{}")));
        JsonNode refs = ok(call("CpDeviceImagePersonService", "getImagePersonRefs", json("{'imageStoreIds':['s1','" + companyId + "']}")));
        assertEquals(1, refs.size());
        assertTrue(refs.get(0).path("imageLastUpdateTime").asLong() > since);

        // a person removed from the store: deleted for a device that keeps validity dates, as isDel (normal) for others
        jdbc.update("UPDATE GROUP_PERSON_REF SET STATUS = -1 WHERE IMAGE_STORE_ID = 's1' AND PERSON_ID = ?", daveId);
        // Shared query prefix; each call closes it, and one of them adds supportPersonValiddate 1.
        String query = "{'imageStoreId':'s1','deviceId':'d1','lastUpdateTime':" + since + ",'rowsOfPage':10";
        JsonNode withDates = faceOf(ok(call("CpDeviceImagePersonService", "getDeviceImageUpdatePersonInfo",
                json(query + ",'supportPersonValiddate':1}"))).path("datas"), daveId);
        assertEquals(1, withDates.path("type").asInt());
        assertEquals("Dave", withDates.path("name").asText());
        // Without validity dates the removed person comes with type 0.
        assertEquals(0, faceOf(ok(call("CpDeviceImagePersonService", "getDeviceUpdatePersonInfo", json(query + "}"))).path("datas"), daveId).path("type").asInt());

        // a deleted person goes out as a deletion of its face, without a feature
        jdbc.update("UPDATE GROUP_PERSON_REF SET IS_DEL = 1 WHERE IMAGE_STORE_ID = 's1' AND PERSON_ID = ?", daveId);
        JsonNode feature = faceOf(ok(call("CpDeviceImagePersonService", "getDeviceImageUpdateFeatureInfo", json(query + "}"))).path("datas"), daveId);
        assertEquals(1, feature.path("type").asInt());
        assertEquals(dave.path("imageId").asText(), feature.path("faceId").asText());
        // The feature is a JSON null rather than an empty string.
        assertTrue(feature.path("feature").isNull());
    }
}
