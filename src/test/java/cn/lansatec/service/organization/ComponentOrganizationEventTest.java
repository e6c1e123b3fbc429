/*
 * Drives the organization event handlers by posting JSON to /events/{name} and then checking the
 * database through jdbc. Enterprise change events build the enterprise's root organization and
 * unit type, then add or rename units. Card compare events from a device covered by a person
 * registry produce an audit record or a person, depending on the registry's deviceStatus. Picture
 * reports and device group changes move a person's sync log status. Work done after the event call
 * returns is waited for with await rather than checked at once.
 */
package cn.lansatec.service.organization;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

import org.junit.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;

import static org.junit.Assert.assertEquals;

/**
 * Events posted to the event bus reach their handlers through ComponentOrganizationEventListener.
 * They name the seed enterprise c1, its application app1 and its devices.
 */
public class ComponentOrganizationEventTest extends ApiTestSupport {

    {
        // Set in an instance initializer, so it holds for every test of this class, which runs
        // against the seed enterprise c1.
        companyId = "c1";
    }

    /**
     * Posts the body, after json converts it, as application/json to /events/{name}. The reply is
     * parsed into a node so ok can check it the same way it checks a service call.
     */
    private JsonNode event(String name, String body) throws Exception {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        return objectMapper.readTree(rest.postForObject("/events/" + name, new HttpEntity<>(json(body).toString(), headers), String.class));
    }

    /**
     * A single-integer query; Spring's queryForObject throws unless the SQL yields exactly one
     * row.
     */
    private int count(String sql, Object... args) {
        return jdbc.queryForObject(sql, Integer.class, args);
    }

    @Test
    public void enterpriseChangesBuildAndRenameTheEnterprise() throws Exception {
        // c2 is deleted first, so the add event creates it fresh rather than finding an existing
        // row.
        jdbc.update("DELETE FROM IMG_STORE_ORGANIZATION WHERE ID = 'c2'");
        // c1 is a super enterprise: it gets its root organization and unit type
        ok(event("EnterpriseChangeEvent", "{'businessId':'c1','businessName':'Demo Tech','change':'add'}"));
        assertEquals(1, count("SELECT COUNT(*) FROM IMG_STORE_ORGANIZATION WHERE BUSINESS_ID = 'c1' AND TYPE_ID = 'lansatec-root'"));
        assertEquals(1, count("SELECT COUNT(*) FROM IMG_STORE_ORGANIZATION_TYPE WHERE BUSINESS_ID = 'c1' AND CODE = 'UNIT'"));
        // c2 becomes a unit of the super enterprise, named as the enterprise service names it
        ok(event("EnterpriseChangeEvent", "{'businessId':'c2','businessName':'Property','change':'add'}"));
        // The stored name is not the event's businessName, 'Property'; it is the name the
        // enterprise service holds for c2.
        assertEquals("测试物业有限公司", jdbc.queryForObject("SELECT NAME FROM IMG_STORE_ORGANIZATION WHERE ID = 'c2' AND BUSINESS_ID = 'c1'", String.class));
        // An update event, unlike add, takes businessName and renames the row.
        ok(event("EnterpriseChangeEvent", "{'businessId':'c2','businessName':'Test Property','change':'update'}"));
        assertEquals("Test Property", jdbc.queryForObject("SELECT NAME FROM IMG_STORE_ORGANIZATION WHERE ID = 'c2'", String.class));
    }

    @Test
    public void aMatchedCardAtARegistryDeviceIsRegisteredForAudit() throws Exception {
        Map<String, String> ids = propertyIds();
        // A type 2 registry on DEV-0001 binds the card's name, card number and card picture to
        // person properties. deviceStatus 1 sends matches to audit; the next test uses 0.
        ok(call("PersonRegistryService", "save", json("{'type':2,'status':1,'deviceStatus':1,'organizationIds':'" + organization("Sales") + "','propertyList':["
                + "{'property':'name','bindPropertyId':'" + ids.get("name") + "'},{'property':'cardId','bindPropertyId':'" + ids.get("icCardNo") + "'},"
                + "{'property':'cardImagePath','bindPropertyId':'" + ids.get("comparePicture") + "'}],'deviceCodeList':['DEV-0001']}")));
        // nanoTime gives a card number that earlier runs did not use, so no earlier audit row
        // matches.
        String cardId = String.valueOf(System.nanoTime());
        String cardImage = ok(callFile("PersonFileService", "uploadImage", null, "card.png", photo(300, 400, "png"))).asText();
        ok(event("PersonCardCompareEvent", "{'businessId':'c1','applicationId':'app1','deviceId':'DEV-0001','compareResult':1,'spotImagePath':'" + cardImage + "',"
                + "'cardData':{'name':'Gina','cardId':'" + cardId + "','sex':'2','cardImagePath':'" + cardImage + "'}}"));
        // The audit row appears only after the event call returns, so the test waits for it.
        await(() -> count("SELECT COUNT(*) FROM IMG_STORE_PERSON_AUDIT WHERE IC_CARD_NO = ?", cardId) == 1);
        Map<String, Object> audit = jdbc.queryForMap("SELECT * FROM IMG_STORE_PERSON_AUDIT WHERE IC_CARD_NO = ?", cardId);
        assertEquals("Gina", audit.get("NAME"));
        assertEquals(cardImage, audit.get("COMPARE_PICTURE"));
        // The device name is not in the event, so it comes from the seed record of DEV-0001.
        assertEquals("东门闸机", audit.get("DEVICE_NAME"));
        // one registration awaiting audit per card
        fails("53014023", call("IPersonAuditServcie", "add", json("{'source':1,'deviceCode':'DEV-0001','name':'Gina','icCardNo':'" + cardId + "',"
                + "'comparePicture':'" + cardImage + "'}")));
    }

    @Test
    public void aMatchedCardIsAPersonAtOnceWhenTheAuditIsOff() throws Exception {
        Map<String, String> ids = propertyIds();
        // deviceStatus 0 and no card picture binding: the match skips audit.
        ok(call("PersonRegistryService", "save", json("{'type':2,'status':1,'deviceStatus':0,'organizationIds':'" + organization("Sales") + "','propertyList':["
                + "{'property':'name','bindPropertyId':'" + ids.get("name") + "'},{'property':'cardId','bindPropertyId':'" + ids.get("icCardNo") + "'}],'deviceCodeList':['DEV-0001']}")));
        String cardId = String.valueOf(System.nanoTime());
        String spot = ok(callFile("PersonFileService", "uploadImage", null, "spot.png", photo(300, 400, "png"))).asText();
        ok(event("PersonCardCompareEvent", "{'businessId':'c1','applicationId':'app1','deviceId':'DEV-0001','compareResult':1,'spotImagePath':'" + spot + "',"
                + "'cardData':{'name':'Jack','cardId':'" + cardId + "'}}"));
        // The person is created directly, named after the card's name.
        await(() -> count("SELECT COUNT(*) FROM IMG_STORE_PERSON WHERE IC_CARD_NO = ? AND NAME = 'Jack'", cardId) == 1);
    }

    @Test
    public void deviceReportsAndStoreChangesMoveTheSyncLog() throws Exception {
        // One millisecond back, so a person stored within the same millisecond still counts as
        // changed since then.
        long since = System.currentTimeMillis() - 1;
        JsonNode hank = storePerson("s1", "Hank", 5);
        String personId = hank.path("personId").asText();
        // The device pulls only after the store reference reaches GROUP_STATUS 3.
        await(() -> count("SELECT COUNT(*) FROM GROUP_PERSON_REF WHERE PERSON_ID = ? AND GROUP_STATUS = 3", personId) == 1);
        // The pull is made by device code DEV-0001, but the log it writes is keyed by the device
        // id d1 and starts at status 1.
        ok(call("CpOrgDevieKitService", "onUpdatePersonRequest", json("{'deviceId':'DEV-0001','groupId':'s1','lastUpdateTime':" + since + ",'pageSize':50}")));
        String log = "SELECT STATUS FROM DEVICE_PERSON_SYNC_LOG WHERE DEVICE_ID = 'd1' AND IMAGE_STORE_ID = 's1' AND PERSON_ID = ?";
        assertEquals(1, count(log, personId));
        // The reference's update time is sent back in the first report, which ties the report to
        // this version of the person.
        long refTime = jdbc.queryForObject("SELECT LAST_UPDATE_TIME FROM GROUP_PERSON_REF WHERE PERSON_ID = ? AND IMAGE_STORE_ID = 's1'", Long.class, personId);
        String face = "{'faceId':'" + hank.path("imageId").asText() + "','groupId':'s1',";

        // A success code with the matching lastUpdateTime moves the log from 1 to 2.
        ok(event("PictureResultEvent", "{'deviceId':'d1','imageData':[" + face + "'lastUpdateTime':" + refTime + ",'code':'00000000'}]}"));
        await(() -> count(log, personId) == 2);
        // An error code moves the log to 3; its reportTime is set later than the reference time.
        ok(event("PictureResultEvent", "{'deviceId':'d1','reportTime':" + (refTime + 2000) + ",'imageData':[" + face + "'code':'E1','message':'no face'}]}"));
        await(() -> count(log, personId) == 3);

        // binding the store again puts its logs back to not pulled
        ok(event("DeviceGroupRefChangeEvent", "{'deviceId':'d1','groupId':'s1','type':1}"));
        await(() -> count(log, personId) == 0);
        // The type 1 binding row exists; it is then deleted so later tests see d1 and s1 only as
        // seeded.
        assertEquals(1, count("SELECT COUNT(*) FROM DEVICE_IMAGE_STORE WHERE DEVICE_ID = 'd1' AND IMAGE_STORE_ID = 's1' AND TYPE = 1"));
        jdbc.update("DELETE FROM DEVICE_IMAGE_STORE WHERE DEVICE_ID = 'd1' AND IMAGE_STORE_ID = 's1'");
    }
}
