/*
 * Tests the organization service on a small tree: a root, Sales and Dev under it, and Team under
 * Dev. It covers person assignment, tree and list queries, moving and renaming with areas,
 * enabling, disabling and deletion. A second test checks each rejected add, edit, delete and
 * assignment by its error code, and checks that another company can neither read nor disable this
 * company's organization. A third test works on a unit-type organization, whose extend data, zones
 * and person count are read back through the unit service.
 */
package cn.lansatec.service.organization;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class OrganizationServiceTest extends ApiTestSupport {

    /**
     * Adds an organization of the given type and returns its id; a null parentId leaves the field
     * out, which makes a root.
     */
    private String add(String name, String parentId, String typeId) throws Exception {
        String parent = parentId == null ? "" : "'parentId':'" + parentId + "',";
        return ok(call("OrganizationService", "add", json("{" + parent + "'name':'" + name + "','typeId':'" + typeId + "'}"))).asText();
    }

    /**
     * Inserts persons directly into the table for this company, with ids that start with the
     * company id.
     */
    private void persons(String... ids) {
        for (String id : ids) {
            jdbc.update("INSERT INTO IMG_STORE_PERSON (ID, BUSINESS_ID, NAME, IS_DEL) VALUES (?, ?, ?, 0)", companyId + id, companyId, id);
        }
    }

    @Test
    public void organizationJobs() throws Exception {
        String typeId = ok(call("OrganizationTypeService", "add", json("{'name':'Corp','hasLowerLevel':1,'properties':[]}"))).asText();
        String root = add("HQ", null, typeId);
        String sales = add("Sales", root, typeId);
        String dev = add("Dev", root, typeId);
        String team = add("Team", dev, typeId);
        persons("p1", "p2");
        ok(call("OrganizationService", "addPerson", json("{'organizationId':'" + team + "','personIds':['" + companyId + "p1','" + companyId + "p2']}")));
        // Team keeps only p1, so its personCount is 1.
        ok(call("OrganizationService", "delPerson", json("{'organizationId':'" + team + "','personIds':['" + companyId + "p2']}")));

        // children come in the order they were made, each a level below its parent
        JsonNode tree = ok(call("OrganizationService", "tree", json("{}")));
        assertEquals(1, tree.size());
        JsonNode children = tree.get(0).path("children");
        assertEquals("Sales", children.get(0).path("name").asText());
        assertEquals("Dev", children.get(1).path("name").asText());
        JsonNode teamNode = children.get(1).path("children").get(0);
        // HQ is level 1, Dev level 2 and Team level 3.
        assertEquals(3, teamNode.path("level").asInt());
        assertEquals(1, teamNode.path("personCount").asInt());
        // getNextTree returns only the direct children, Sales and Dev.
        assertEquals(2, ok(call("OrganizationService", "getNextTree", json("{'parentId':'" + root + "'}"))).size());

        // With hasCascade 1, every descendant of HQ counts: Sales, Dev and Team.
        assertEquals(3, ok(call("OrganizationService", "getList", json("{'parentId':'" + root + "','hasCascade':1}"))).size());
        // pageSize 2 limits the page, but totalRows counts all four organizations.
        assertEquals(4, ok(call("OrganizationService", "getPage", json("{}"), json("{'currentPage':1,'pageSize':2}"))).path("totalRows").asInt());
        assertEquals(4, ok(call("OrganizationService", "listByPage", json("{}"))).size());
        assertEquals("Sales", ok(call("OrganizationService", "listNames", json("{'ids':['" + sales + "']}"))).path(sales).asText());
        // The names along the path from the root down to Team.
        assertEquals("[\"HQ\",\"Dev\",\"Team\"]", ok(call("OrganizationService", "getOrg", json("['" + team + "']"), companyId)).path(team).toString());

        // moving Team under Sales, with its areas
        ok(call("OrganizationService", "edit", json("{'id':'" + team + "','name':'Squad','parentId':'" + sales + "',"
                + "'officeArea':['a1'],'passableArea':['a2','a3']}")));
        JsonNode areas = ok(call("OrganizationService", "listAreas", json("{'id':'" + team + "'}")));
        assertEquals("[\"a1\"]", areas.path("officeArea").toString());
        assertEquals(2, areas.path("passableArea").size());
        JsonNode detail = ok(call("OrganizationService", "detail", json("{'id':'" + team + "'}")));
        assertEquals("Squad", detail.path("name").asText());
        assertEquals(sales, detail.path("parentId").asText());

        ok(call("OrganizationService", "disable", json("{'id':'" + team + "'}")));
        assertEquals(0, ok(call("OrganizationService", "detail", json("{'id':'" + team + "'}"))).path("isValid").asInt());
        ok(call("OrganizationService", "enable", json("{'id':'" + team + "'}")));
        assertEquals(1, ok(call("OrganizationService", "detail", json("{'id':'" + team + "'}"))).path("isValid").asInt());

        ok(call("OrganizationService", "delete", json("{'ids':['" + team + "']}")));
        // Deleting the organization also removes its person links.
        assertEquals(Integer.valueOf(0), jdbc.queryForObject(
                "SELECT COUNT(*) FROM IMG_STORE_PERSON_ORGANIZATION WHERE ORG_ID = ?", Integer.class, team));
        // Three organizations remain: HQ, Sales and Dev.
        assertEquals(3, ok(call("OrganizationService", "getList", json("{}"))).size());
    }

    @Test
    public void rejectsInvalidOrganizations() throws Exception {
        String typeId = ok(call("OrganizationTypeService", "add", json("{'name':'Corp','hasLowerLevel':1,'properties':[]}"))).asText();
        String leafType = ok(call("OrganizationTypeService", "add", json("{'name':'Desk','hasLowerLevel':0,'properties':[]}"))).asText();
        String root = add("HQ", null, typeId);
        String dev = add("Dev", root, typeId);
        String team = add("Team", dev, typeId);
        String desk = add("Desk", root, leafType);

        // A second root fails because HQ already exists as one.
        fails("53003314", call("OrganizationService", "add", json("{'name':'Other','typeId':'" + typeId + "'}")));
        // Names must be unique under the same parent.
        fails("53003316", call("OrganizationService", "add", json("{'name':'Dev','parentId':'" + root + "','typeId':'" + typeId + "'}")));
        // Desk's type has hasLowerLevel 0, so nothing may be added under it.
        fails("53003306", call("OrganizationService", "add", json("{'name':'Pen','parentId':'" + desk + "','typeId':'" + typeId + "'}")));
        fails("53003307", call("OrganizationService", "add", json("{'name':'Pen','parentId':'missing','typeId':'" + typeId + "'}")));
        fails("53003316", call("OrganizationService", "edit", json("{'id':'" + desk + "','name':'Dev','parentId':'" + root + "'}")));
        // Dev cannot move under its own child, Team.
        fails("53060425", call("OrganizationService", "edit", json("{'id':'" + dev + "','parentId':'" + team + "'}")));
        // an organization without children is not its own parent either, and a name is unique under the kept parent
        fails("53060425", call("OrganizationService", "edit", json("{'id':'" + desk + "','parentId':'" + desk + "'}")));
        fails("53003316", call("OrganizationService", "edit", json("{'id':'" + desk + "','name':'Dev'}")));
        // HQ still has children.
        fails("53003313", call("OrganizationService", "delete", json("{'ids':['" + root + "']}")));
        // An unknown id makes the delete fail rather than being skipped.
        fails("53060411", call("OrganizationService", "delete", json("{'ids':['missing']}")));
        persons("p9");
        jdbc.update("INSERT INTO IMG_STORE_PERSON (ID, BUSINESS_ID, NAME, IS_DEL) VALUES (?, 'elsewhere', 'x', 0)", companyId + "px");
        // p9 belongs to this company but px to another business, and the call fails.
        fails("53003311", call("OrganizationService", "addPerson",
                json("{'organizationId':'" + team + "','personIds':['" + companyId + "p9','" + companyId + "px']}")));

        // another company neither reads nor disables this company's organization
        String own = companyId;
        // companyId is switched for the calls that follow and restored afterwards.
        companyId = "elsewhere";
        // Under the other company the detail comes back null and disable returns false.
        assertTrue(ok(call("OrganizationService", "detail", json("{'id':'" + team + "'}"))).isNull());
        assertFalse(ok(call("OrganizationService", "disable", json("{'id':'" + team + "'}"))).asBoolean());
        companyId = own;
        // Back under this company, Team is still enabled.
        assertEquals(1, ok(call("OrganizationService", "detail", json("{'id':'" + team + "'}"))).path("isValid").asInt());
    }

    @Test
    public void organizationUnitJobs() throws Exception {
        String rootType = ok(call("OrganizationTypeService", "add", json("{'name':'Park','hasLowerLevel':1,'properties':[]}"))).asText();
        String unitType = ok(call("OrganizationTypeService", "add", json("{'name':'Unit','hasLowerLevel':0,'properties':[]}"))).asText();
        // the unit type is made by the enterprise initialisation, which gives it the code UNIT
        jdbc.update("UPDATE IMG_STORE_ORGANIZATION_TYPE SET CODE = 'UNIT' WHERE ID = ?", unitType);
        String root = add("Park", null, rootType);
        String unit = add("Acme", root, unitType);
        // the first edit with extend data makes the unit's extend row; the second replaces its details
        for (int i = 0; i < 2; i++) {
            ok(call("OrganizationService", "edit", json("{'id':'" + unit + "','extend':{'carportNum':5,'detail':[{}]}}")));
        }
        JsonNode extend = ok(call("OrganizationService", "detail", json("{'id':'" + unit + "'}"))).path("extend");
        assertEquals(5, extend.path("carportNum").asInt());
        // The detail row gets the unit's id filled in, and after the second edit there is still
        // only one row.
        assertEquals(unit, extend.path("detail").get(0).path("organizationId").asText());
        assertEquals(1, extend.path("detail").size());
        ok(call("OrganizationService", "edit", json("{'id':'" + unit + "','zoneIds':['z1','z2']}")));
        persons("p1");
        ok(call("OrganizationService", "addPerson", json("{'organizationId':'" + unit + "','personIds':['" + companyId + "p1']}")));

        // The unit service is called by its bean name; the name filter Ac matches Acme.
        JsonNode units = ok(call("organizationUnitServiceImpl", "getList", json("{'name':'Ac'}")));
        assertEquals(1, units.size());
        // zoneName joins the names of zones z1 and z2 with a comma.
        assertEquals("1F,2F", units.get(0).path("zoneName").asText());
        assertEquals(1, units.get(0).path("personCount").asInt());
        assertEquals("[\"z1\",\"z2\"]", ok(call("OrganizationService", "detail", json("{'id':'" + unit + "'}"))).path("zoneIds").toString());

        // A unit that still has a person cannot be deleted; once p1 leaves, the delete succeeds.
        fails("53003315", call("organizationUnitServiceImpl", "delete", json("{'ids':['" + unit + "']}")));
        ok(call("OrganizationService", "delPerson", json("{'organizationId':'" + unit + "','personIds':['" + companyId + "p1']}")));
        ok(call("organizationUnitServiceImpl", "delete", json("{'ids':['" + unit + "']}")));
        assertEquals(0, ok(call("organizationUnitServiceImpl", "getList", json("{}"))).size());
        // add creates nothing and returns a fixed text instead of an id.
        assertEquals("暂不支持新增单位", ok(call("organizationUnitServiceImpl", "add", json("{'name':'New'}"))).asText());
    }
}
