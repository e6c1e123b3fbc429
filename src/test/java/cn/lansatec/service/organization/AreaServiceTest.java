/*
 * Exercises the area service end to end through service calls by name, unwrapping results with ok
 * and expecting error codes with fails. Area types come first, because areas take a type and the
 * type's properties decide which ext fields an area holds. Areas, bound organization units and the
 * tree, list, page and delete views follow. Each step reuses ids returned by earlier calls, so the
 * order of calls matters. The second test checks that invalid adds, edits and deletes are refused,
 * and that an area type in use can be neither deleted nor changed to forbid lower levels.
 */
package cn.lansatec.service.organization;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class AreaServiceTest extends ApiTestSupport {

    @Test
    public void areaJobs() throws Exception {
        // The type has hasDefault 1, so the first tree call below builds the root from it. Its one
        // property, floors, gets code ext1, which is the field the wing's '7' is stored in.
        String typeId = ok(call("AreaTypeService", "add", json("{'name':'Zone','hasLowerLevel':1,'hasDefault':1,"
                + "'properties':[{'name':'floors','hasRequired':0}]}"))).asText();
        // the first tree call creates the root from the default type
        JsonNode root = ok(call("AreaService", "tree", json("{}"))).get(0);
        // Roots are at level 1, and the wing added under the root shows level 2 in the tree
        // further down.
        assertEquals(1, root.path("level").asInt());
        String rootId = root.path("id").asText();

        // ext1 holds the value of the type's first property.
        String wing = ok(call("AreaService", "add",
                json("{'name':'Wing','parentId':'" + rootId + "','typeId':'" + typeId + "','ext1':'7'}"))).asText();
        ok(call("AreaService", "edit", json("{'id':'" + wing + "','name':'East wing'}")));
        String orgType = ok(call("OrganizationTypeService", "add", json("{'name':'Corp','hasLowerLevel':1,'properties':[]}"))).asText();
        String o1 = ok(call("OrganizationService", "add", json("{'name':'HQ','typeId':'" + orgType + "'}"))).asText();
        String o2 = ok(call("OrganizationService", "add", json("{'name':'Shop','parentId':'" + o1 + "','typeId':'" + orgType + "'}"))).asText();
        // Both organizations are bound in one call, so the wing counts 2 units even though Shop is
        // a child of HQ.
        ok(call("AreaService", "addUnit", json("{'areaId':'" + wing + "','unitIds':['" + o1 + "','" + o2 + "']}")));
        // Only the root's direct children come back, so the first entry is the wing, under its
        // edited name.
        JsonNode next = ok(call("AreaService", "getNextTree", json("{'parentId':'" + rootId + "'}")));
        assertEquals("East wing", next.get(0).path("name").asText());
        assertEquals(2, next.get(0).path("unitCount").asInt());

        // unbinding removes the binding and leaves the unit itself
        ok(call("AreaService", "delUnit", json("{'areaId':'" + wing + "','unitIds':['" + o1 + "']}")));
        JsonNode detail = ok(call("AreaService", "detail", json("{'id':'" + wing + "'}")));
        assertEquals(1, detail.path("unitCount").asInt());
        assertEquals("Zone", detail.path("type").asText());
        assertEquals("7", detail.path("ext1").asText());
        assertEquals(Integer.valueOf(0), jdbc.queryForObject(
                "SELECT IS_DEL FROM IMG_STORE_ORGANIZATION WHERE ID = ?", Integer.class, o1));

        JsonNode tree = ok(call("AreaService", "tree", json("{}")));
        assertEquals(2, tree.get(0).path("children").get(0).path("level").asInt());
        // With hasCascade 1 and retainParent 1, the root is returned along with its descendants:
        // root plus wing gives 2.
        assertEquals(2, ok(call("AreaService", "getList",
                json("{'parentId':'" + rootId + "','hasCascade':1,'retainParent':1}"))).size());
        // With pageSize 1, datas holds one row while totalRows still counts both areas.
        JsonNode page = ok(call("AreaService", "getPage", json("{}"), json("{'currentPage':1,'pageSize':1}")));
        assertEquals(2, page.path("totalRows").asInt());
        assertEquals(1, page.path("datas").size());

        // Deleting the wing drops it from the list, leaving only the root, and also removes its
        // remaining unit binding from IMG_STORE_UNIT_AREA.
        ok(call("AreaService", "delete", json("{'ids':['" + wing + "']}")));
        assertEquals(1, ok(call("AreaService", "getList", json("{}"))).size());
        assertEquals(Integer.valueOf(0), jdbc.queryForObject(
                "SELECT COUNT(*) FROM IMG_STORE_UNIT_AREA WHERE AREA_ID = ?", Integer.class, wing));
    }

    @Test
    public void rejectsInvalidChanges() throws Exception {
        // hasLowerLevel 1 lets Hall sit under Site; the last check tries to turn it off.
        String typeId = ok(call("AreaTypeService", "add", json("{'name':'Site','hasLowerLevel':1,'properties':[]}"))).asText();
        String rootId = ok(call("AreaService", "add", json("{'name':'Site','typeId':'" + typeId + "'}"))).asText();
        String child = ok(call("AreaService", "add",
                json("{'name':'Hall','parentId':'" + rootId + "','typeId':'" + typeId + "'}"))).asText();

        // A second area without a parent is refused while a root exists.
        fails("53015102", call("AreaService", "add", json("{'name':'Second','typeId':'" + typeId + "'}")));
        // A name already used under the same parent is refused.
        fails("53015103", call("AreaService", "add",
                json("{'name':'Hall','parentId':'" + rootId + "','typeId':'" + typeId + "'}")));
        // A parent id that matches no area is refused.
        fails("53015100", call("AreaService", "add", json("{'name':'Lost','parentId':'none','typeId':'" + typeId + "'}")));
        // Moving the root under its own child and moving an area under itself give the same code.
        fails("53015105", call("AreaService", "edit", json("{'id':'" + rootId + "','parentId':'" + child + "'}")));
        fails("53015105", call("AreaService", "edit", json("{'id':'" + child + "','parentId':'" + child + "'}")));
        // The root still has Hall under it, so it cannot be deleted.
        fails("53015106", call("AreaService", "delete", json("{'ids':['" + rootId + "']}")));
        // A unit id that matches no unit is refused.
        fails("53015108", call("AreaService", "addUnit", json("{'areaId':'" + child + "','unitIds':['missing']}")));
        // The type is still used by Site and Hall, so it cannot be deleted.
        fails("53004854", call("AreaTypeService", "delete", json("{'ids':['" + typeId + "']}")));
        // a type whose areas have children cannot forbid lower levels
        fails("53004813", call("AreaTypeService", "edit",
                json("{'id':'" + typeId + "','name':'Site','hasLowerLevel':0,'properties':[]}")));
    }
}
