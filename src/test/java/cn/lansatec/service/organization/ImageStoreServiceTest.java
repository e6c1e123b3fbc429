/*
 * Covers the life of an image store built from organizations: creation with one person excluded,
 * paging, listing and detail, moving the store to another organization, and deletion. Reference
 * rows in GROUP_PERSON_REF, counted by refCount, show which persons joined or left and with which
 * group status. A second test reads the devices bound to a store.
 */
package cn.lansatec.service.organization;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ImageStoreServiceTest extends ApiTestSupport {

    /**
     * Counts one store's references to one person that have the given IS_DEL and GROUP_STATUS; the
     * waits below look for 0 and 3 on a face that is present and 1 and 1 on one that was removed.
     */
    private Integer refCount(String storeId, String personId, int isDel, int groupStatus) {
        return jdbc.queryForObject("SELECT COUNT(*) FROM GROUP_PERSON_REF WHERE IMAGE_STORE_ID = ? AND PERSON_ID = ?"
                + " AND IS_DEL = ? AND GROUP_STATUS = ?", Integer.class, storeId, personId, isDel, groupStatus);
    }

    @Test
    public void imageStoreJobs() throws Exception {
        String dev = companyId + "dev";
        String ops = companyId + "ops";
        jdbc.update("INSERT INTO IMG_STORE_ORGANIZATION (ID, BUSINESS_ID, NAME, IS_DEL) VALUES (?, ?, 'Dev', 0), (?, ?, 'Ops', 0)",
                dev, companyId, ops, companyId);
        // Persons a and b are in Dev and c is in Ops; b is excluded from the store below.
        person(companyId + "a", dev, 0);
        person(companyId + "b", dev, 1);
        person(companyId + "c", ops, 2);

        // the store takes the organization's persons but the excluded one, and their faces reach the engine
        String store = ok(call("CpImageStoreService", "add", json("{'name':'Lobby','type':1,'includeOrganizations':['" + dev
                + "'],'excludePersons':['" + companyId + "b']}"))).asText();
        await(() -> refCount(store, companyId + "a", 0, 3) == 1);
        // The excluded person has no reference row in any store.
        assertEquals(Integer.valueOf(0), jdbc.queryForObject(
                "SELECT COUNT(*) FROM GROUP_PERSON_REF WHERE PERSON_ID = ?", Integer.class, companyId + "b"));

        JsonNode page = ok(call("CpImageStoreService", "page", json("{'orgId':'" + dev + "'}")));
        assertEquals(1, page.path("totalRows").asInt());
        // personNum counts only a, because b is excluded.
        assertEquals(1, page.path("datas").get(0).path("personNum").asInt());
        assertEquals(1, ok(call("CpImageStoreService", "list", json("{'personIds':['" + companyId + "a']}"))).size());
        JsonNode detail = ok(call("CpImageStoreService", "detail", json("{'id':'" + store + "'}")));
        assertEquals("Dev", detail.path("includeOrganizations").get(0).path("name").asText());
        assertEquals(companyId + "b", detail.path("excludePersons").get(0).path("id").asText());

        // moving the store to the other organization removes the persons and their faces, and adds the new ones
        ok(call("CpImageStoreService", "edit", json("{'imageStoreId':'" + store + "','name':'Lobby 2','includeOrganizations':['" + ops + "']}")));
        // After the edit, c gains a present reference and a's reference becomes deleted, both
        // reached in the background.
        await(() -> refCount(store, companyId + "c", 0, 3) == 1 && refCount(store, companyId + "a", 1, 1) == 1);
        assertEquals("Lobby 2", ok(call("CpImageStoreService", "detail", json("{'id':'" + store + "'}"))).path("name").asText());

        ok(call("CpImageStoreService", "delete", json("{'id':'" + store + "'}")));
        // The store was this company's only one, so the page is empty.
        assertEquals(0, ok(call("CpImageStoreService", "page", json("{}"))).path("totalRows").asInt());
        // No live reference rows remain for the deleted store.
        assertEquals(Integer.valueOf(0), jdbc.queryForObject(
                "SELECT COUNT(*) FROM GROUP_PERSON_REF WHERE IMAGE_STORE_ID = ? AND IS_DEL = 0", Integer.class, store));
    }

    @Test
    public void detailListsTheDevicesBoundToTheStore() throws Exception {
        // image store s1 and its devices come from the device service's seed
        JsonNode devices = ok(call("CpImageStoreService", "detail", json("{'id':'s1'}"))).path("devices");
        assertEquals(2, devices.size());
        assertEquals("d1", devices.get(0).path("deviceId").asText());
    }
}
