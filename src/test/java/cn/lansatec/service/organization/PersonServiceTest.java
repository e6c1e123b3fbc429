/*
 * Tests ImgStorePersonService on persons of a company that setUpCompany prepares with an
 * organization, a label and an uploaded face. personJobs takes two persons through the main path:
 * add and addExt, detail, paging with the visitor flag, the list calls, lookup by id and by phone,
 * both edit calls, binding and unbinding an account, the template download, and delete.
 * aDeletedPersonLeavesItsOrganizations checks that a delete removes the person's organization
 * rows. personRules checks the error codes of refused calls, one of them before the company is set
 * up.
 */
package cn.lansatec.service.organization;

import java.io.ByteArrayInputStream;
import java.util.zip.ZipInputStream;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PersonServiceTest extends ApiTestSupport {

    /**
     * The organization id from setUpCompany, which is null until that method has run.
     */
    private String org;

    /**
     * The label id from setUpCompany. Detail shows it under the name VIP.
     */
    private String label;

    /** The company's person properties, its organization and label, and a face picture in the storage. */
    private String setUpCompany() throws Exception {
        // The first two entries are taken as the ids of the organization and of the label.
        String[] salesAndVip = personCompany();
        org = salesAndVip[0];
        label = salesAndVip[1];
        // Uploads a 200 by 240 PNG and returns the text that add and edit later pass as
        // comparePicture.
        return ok(callFile("PersonFileService", "uploadImage", null, "alice.png", photo(200, 240, "png"))).asText();
    }

    /**
     * Calls the list method with an empty filter and returns the number of entries it answers.
     */
    private int count(String method) throws Exception {
        return ok(call("ImgStorePersonService", method, json("{}"))).size();
    }

    @Test
    public void personJobs() throws Exception {
        String picture = setUpCompany();
        String alice = ok(call("ImgStorePersonService", "add", json("{'name':'Alice','userName':'alice','phone':'13800000001',"
                + "'organizationIds':['" + org + "'],'labelIds':['" + label + "'],'zoneList':['z1'],'vehicleList':['v1'],"
                + "'comparePicture':'" + picture + "'}"))).asText();
        JsonNode detail = ok(call("ImgStorePersonService", "detail", json("{'id':'" + alice + "'}")));
        assertEquals("[\"Sales\"]", detail.path("organizationNames").toString());
        assertEquals("[\"VIP\"]", detail.path("labelNames").toString());
        assertEquals("[\"v1\"]", detail.path("vehicleList").toString());
        // Adding with a comparePicture gives the person an imageId.
        assertTrue(detail.path("imageId").isTextual());
        // The zone is read back through PersonZoneRefService, whose result is not passed through
        // ok.
        assertEquals("z1", call("PersonZoneRefService", "getList", alice).get(0).path("zoneId").asText());

        // addExt takes the company id and the name tester as extra arguments.
        String bob = ok(call("ImgStorePersonService", "addExt", json("{'name':'Bob','userName':'bob','labelIds':['" + label + "']}"),
                companyId, "tester")).asText();
        // Two persons exist at this point, so totalRows is 2.
        assertEquals(2, ok(call("ImgStorePersonService", "page", json("{}"), json("{'currentPage':1,'pageSize':10}"))).path("totalRows").asInt());
        // with the visitor flag, the newest person, a visitor, is left out of the page and its total
        String visitor = ok(call("LabelService", "add", json("{'name':'访客'}"))).asText();
        String vic = ok(call("ImgStorePersonService", "addExt", json("{'name':'Vic','userName':'vic','labelIds':['" + visitor + "']}"), companyId, "tester")).asText();
        // With Vic, there are three persons. Leaving Vic out gives totalRows 2, which fills the
        // page size of 2 exactly.
        JsonNode page = ok(call("ImgStorePersonService", "page", json("{'isVisitor':1}"), json("{'currentPage':1,'pageSize':2}")));
        assertEquals(2, page.path("totalRows").asInt());
        assertEquals(2, page.path("datas").size());
        ok(call("ImgStorePersonService", "delete", json("{'ids':['" + vic + "']}")));
        // After Vic is deleted, listPerson and listByPage both count Alice and Bob.
        assertEquals(2, count("listPerson"));
        assertEquals(2, count("listByPage"));
        assertEquals(1, ok(call("ImgStorePersonService", "gets", json("{'ids':['" + bob + "']}"))).size());
        // The phone given at add is enough to find Alice.
        assertEquals(alice, ok(call("ImgStorePersonService", "getByUniqueCondition", json("{'phone':'13800000001'}"))).get(0).path("id").asText());

        ok(call("ImgStorePersonService", "edit", json("{'id':'" + alice + "','name':'Alicia','userName':'alice',"
                + "'organizationIds':['" + org + "'],'comparePicture':'" + picture + "'}")));
        ok(call("ImgStorePersonService", "editSync", json("{'id':'" + bob + "','name':'Robert','userName':'bob','labelIds':['" + label + "']}")));
        assertEquals("Robert", ok(call("ImgStorePersonService", "detail", json("{'id':'" + bob + "'}"))).path("name").asText());

        ok(call("ImgStorePersonService", "syncAccountBind", json("{'personId':'" + alice + "','sysAccountId':'a2'}")));
        assertEquals("a2", ok(call("ImgStorePersonService", "syncAccountCheck", json("{'userName':'alice','businessId':'" + companyId + "'}"))).get(0).path("sysAccountId").asText());
        ok(call("ImgStorePersonService", "syncAccountUnbind", json("{'personId':'" + alice + "'}")));
        // After the unbind, the same check expects createSysAccount 0.
        assertEquals(0, ok(call("ImgStorePersonService", "syncAccountCheck", json("{'userName':'alice','businessId':'" + companyId + "'}"))).get(0).path("createSysAccount").asInt());

        // getNextEntry gives null when the zip has fewer than two entries, and the test then
        // fails. The names are joined and searched with contains, so their order does not matter.
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(download("ImgStorePersonService", "downloadPersonTemplate")))) {
            String names = zip.getNextEntry().getName() + zip.getNextEntry().getName();
            assertTrue(names, names.contains(companyId + "-") && names.contains(".xls") && names.contains(".png"));
        }

        ok(call("ImgStorePersonService", "delete", json("{'ids':['" + bob + "']}")));
        // Only Alice remains.
        assertEquals(1, count("listPerson"));
    }

    @Test
    public void aDeletedPersonLeavesItsOrganizations() throws Exception {
        // Only org is needed, so the uploaded picture is ignored.
        setUpCompany();
        String carol = ok(call("ImgStorePersonService", "add", json("{'name':'Carol','userName':'carol','organizationIds':['" + org + "']}"))).asText();
        ok(call("ImgStorePersonService", "delete", json("{'ids':['" + carol + "']}")));
        // No organization row is left for the deleted person.
        assertEquals(Integer.valueOf(0), jdbc.queryForObject("SELECT COUNT(*) FROM IMG_STORE_PERSON_ORGANIZATION WHERE PERSON_ID = ?", Integer.class, carol));
    }

    @Test
    public void personRules() throws Exception {
        // Before setUpCompany, an add with an unknown label is refused with 53014018.
        fails("53014018", call("ImgStorePersonService", "add", json("{'name':'Early','labelIds':['x']}")));
        setUpCompany();
        // After setup, a person with only a name is refused with 53014020.
        fails("53014020", call("ImgStorePersonService", "add", json("{'name':'Nobody'}")));
        String alice = ok(call("ImgStorePersonService", "add", json("{'name':'Alice','userName':'alice','phone':'1','organizationIds':['" + org + "']}"))).asText();
        String bob = ok(call("ImgStorePersonService", "addExt", json("{'name':'Bob','userName':'bob','organizationIds':['" + org + "']}"), companyId, "tester")).asText();
        // Reusing Alice's userName is refused with 53014013 on addExt, and also on editSync below.
        fails("53014013", call("ImgStorePersonService", "addExt", json("{'name':'Al','userName':'alice','organizationIds':['" + org + "']}"), companyId, "tester"));
        fails("53014013", call("ImgStorePersonService", "editSync", json("{'id':'" + bob + "','name':'Bob','userName':'alice','organizationIds':['" + org + "']}")));
        // Reusing Alice's phone 1 is refused with 53014014.
        fails("53014014", call("ImgStorePersonService", "editSync", json("{'id':'" + bob + "','name':'Bob','userName':'bob','phone':'1','organizationIds':['" + org + "']}")));
        // An unknown id is refused with 53003819.
        fails("53003819", call("ImgStorePersonService", "edit", json("{'id':'nobody','name':'X','organizationIds':['" + org + "']}")));
        // Asking for createSysAccount on edit is refused with 53014027.
        fails("53014027", call("ImgStorePersonService", "edit", json("{'id':'" + alice + "','name':'A','createSysAccount':1,'organizationIds':['" + org + "']}")));
    }
}
