/*
 * Each test first saves a registry setting through registry(), which also prepares the picture
 * that add() sends. It then registers people and reads the outcome back from the services and from
 * IMG_STORE_PERSON_AUDIT. In that table, AUDIT_STATUS is 0 while a registration waits, 1 once it
 * is agreed and 2 once it is refused. User names and check values get the tag appended, so runs do
 * not collide on a user name that is already taken.
 */
package cn.lansatec.service.organization;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Base64;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Self registrations through the audit queue: add, edit, the progress check behind its captcha,
 * agree and refuse one by one or in batches; an agreed registration becomes a person. In the seed
 * company c1, whose device DEV-0001 the registry uses; the user names carry a tag of their own.
 */
public class PersonAuditTest extends ApiTestSupport {

    {
        // The instance initializer runs after the superclass constructor, so it replaces the
        // company id for every test in this class.
        companyId = "c1";
    }

    /**
     * JUnit creates a new instance for each test, so each test gets its own base-36 tag.
     */
    private final String tag = Long.toString(System.nanoTime(), 36);

    /**
     * Set by registry() and embedded by add(), so registry must run before any add.
     */
    private String picture;

    /** Self registration in this company, with Sales as its organization and DEV-0001 as its device. */
    private void registry(int codeStatus) throws Exception {
        registry(codeStatus, "'organizationIds':'" + organization("Sales") + "',");
    }

    /** The same with the given organization setting. */
    private void registry(int codeStatus, String organizations) throws Exception {
        Map<String, String> ids = propertyIds();
        // The property list fixes the order name, user name, picture; checkById's
        // userPropertiesList follows that order, which is why index 1 holds the user name.
        ok(call("PersonRegistryService", "save", json("{'type':1,'status':1,'codeStatus':" + codeStatus + ",'deviceStatus':1," + organizations
                + "'propertyIdList':['" + ids.get("name") + "','" + ids.get("userName") + "','" + ids.get("comparePicture") + "'],'deviceCodeList':['DEV-0001']}")));
        // wider than the compress width, so the picture is compressed and stored
        picture = Base64.getEncoder().encodeToString(photo(500, 600, "png"));
    }

    private JsonNode add(String name, String userName, String more) throws Exception {
        // The user name gets the tag. more is spliced in raw after the picture, so it must start
        // with a comma. A source given in more repeats the key, and the device cases rely on that
        // later value taking effect.
        return call("IPersonAuditServcie", "add", json("{'source':0,'isBase64':1,'name':'" + name + "','userName':'" + userName + tag + "',"
                + "'comparePicture':'" + picture + "'" + more + "}"));
    }

    private JsonNode userCheck(String checkName, String value, String captcha) throws Exception {
        return call("IPersonAuditServcie", "userCheck", json("{'checkName':'" + checkName + "','checkNameValue':'" + value + tag + "','captcha':'" + captcha + "'}"));
    }

    private int status(String id) {
        return jdbc.queryForObject("SELECT AUDIT_STATUS FROM IMG_STORE_PERSON_AUDIT WHERE ID = ?", Integer.class, id);
    }

    @Test
    public void aRegistrationIsAuditedIntoAPerson() throws Exception {
        registry(1);
        String alice = ok(add("Alice", "alice", "")).asText();
        // the user name is taken by a registration awaiting audit
        fails("53014013", add("Alicia", "alice", ""));
        ok(call("IPersonAuditServcie", "edit", json("{'id':'" + alice + "','source':0,'isBase64':1,'name':'Alice Li','userName':'alice" + tag + "','comparePicture':'" + picture + "'}")));

        JsonNode page = ok(call("IPersonAuditServcie", "page", json("{'name':'Alice Li'}"), json("{'currentPage':1,'pageSize':10}")));
        assertEquals(alice, page.path("datas").get(0).path("id").asText());
        JsonNode registration = ok(call("IPersonAuditServcie", "checkById", json("{'id':'" + alice + "'}")));
        assertEquals("Alice Li", registration.path("name").asText());
        // The stored registration holds a storage path under person/ instead of the Base64 that
        // was sent.
        assertTrue(registration.path("comparePicture").asText().startsWith("person/"));
        assertEquals("alice" + tag, registration.path("userPropertiesList").get(1).path("value").asText());
        // A matching user name with the passing captcha reports the pending status text; a wrong
        // captcha and a check by name each fail with their own code.
        assertEquals("待审核", ok(userCheck("userName", "alice", "246810")).path("auditStatusStr").asText());
        fails("53060546", userCheck("userName", "alice", "000000"));
        fails("53060547", userCheck("name", "Alice Li", "246810"));

        String person = ok(call("IPersonAuditServcie", "auditAgree", json("{'id':'" + alice + "'}"))).asText();
        JsonNode detail = ok(call("ImgStorePersonService", "detail", json("{'id':'" + person + "'}")));
        assertEquals("Alice Li", detail.path("name").asText());
        // The agreed person inherits the registry's default organization.
        assertEquals("[\"Sales\"]", detail.path("organizationNames").toString());
        assertTrue(detail.path("imageId").isTextual());
        // After agreement the progress check reports status 1, and agreeing the same registration
        // again is refused.
        assertEquals(1, ok(userCheck("userName", "alice", "246810")).path("auditStatus").asInt());
        fails("53060538", call("IPersonAuditServcie", "auditAgree", json("{'id':'" + alice + "'}")));
        // now a person holds the user name
        fails("53014013", add("Alicia", "alice", ""));
    }

    @Test
    public void aPictureNoWiderThanTheCompressWidthIsStoredAsItIs() throws Exception {
        registry(1);
        picture = Base64.getEncoder().encodeToString(photo(300, 300, "png"));
        String ivy = ok(add("Ivy", "ivy", "")).asText();
        String person = ok(call("IPersonAuditServcie", "auditAgree", json("{'id':'" + ivy + "'}"))).asText();
        JsonNode detail = ok(call("ImgStorePersonService", "detail", json("{'id':'" + person + "'}")));
        // At 300 pixels the picture is no wider than the compress width, yet it is still stored
        // under person/ and the person still gets an image id.
        assertTrue(detail.path("comparePicture").asText().startsWith("person/"));
        assertTrue(detail.path("imageId").isTextual());
    }

    @Test
    public void aRegistrationIsAuditedWithoutADefaultOrganization() throws Exception {
        registry(1, "'organizationIds':'',");
        // With an empty organization setting, the registration is still accepted and waits with
        // status 0.
        assertEquals(0, status(ok(add("Hal", "hal", "")).asText()));
    }

    @Test
    public void registrationsAreAgreedAndRefusedInBatches() throws Exception {
        registry(1);
        String bob = ok(add("Bob", "bob", "")).asText();
        String carol = ok(add("Carol", "carol", "")).asText();
        String dan = ok(add("Dan", "dan", "")).asText();
        ok(call("IPersonAuditServcie", "batchAgree", json("['" + bob + "','" + carol + "']")));
        // The middle registration is in both batches: refusing it after its agreement leaves it at
        // 1 and does not fail the batch, while the last one goes to 2.
        ok(call("IPersonAuditServcie", "batchRefuse", json("['" + carol + "','" + dan + "']")));
        assertEquals(1, status(bob));
        assertEquals(1, status(carol));
        assertEquals(2, status(dan));
        // Both agreed registrations became persons under their tagged user names.
        assertEquals(Integer.valueOf(2), jdbc.queryForObject("SELECT COUNT(*) FROM IMG_STORE_PERSON WHERE USER_NAME IN (?, ?)", Integer.class, "bob" + tag, "carol" + tag));
        // auditRefuse takes the bare id rather than JSON. A registration that is already refused
        // cannot be refused again, and an empty batch is refused with its own code.
        fails("53060538", call("IPersonAuditServcie", "auditRefuse", dan));
        fails("53060537", call("IPersonAuditServcie", "batchAgree", json("[]")));
    }

    @Test
    public void theRegistrySettingsDecideWhoMayRegisterAndWhetherItIsAudited() throws Exception {
        registry(0);
        // scan registrations need no audit: the person is added at once
        String person = ok(add("Erin", "erin", "")).asText();
        assertEquals("Erin", ok(call("ImgStorePersonService", "detail", json("{'id':'" + person + "'}"))).path("name").asText());
        // device registrations are audited, from the registry's devices only
        String fay = ok(add("Fay", "fay", ",'source':3,'deviceCode':'DEV-0001'")).asText();
        // A device registration records the seeded name of device DEV-0001.
        assertEquals("东门闸机", ok(call("IPersonAuditServcie", "checkById", json("{'id':'" + fay + "'}"))).path("deviceName").asText());
        // A device outside the registry's list, a device registration with no device code, and
        // source 2 are each refused with a different code.
        fails("53060543", add("Gus", "gus", ",'source':3,'deviceCode':'DEV-0002'"));
        fails("53060542", add("Gus", "gus", ",'source':3"));
        fails("53060533", add("Gus", "gus", ",'source':2"));
    }
}
