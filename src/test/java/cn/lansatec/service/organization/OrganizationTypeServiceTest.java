/*
 * Drives the organization-type API end to end while an organization of the type keeps values in
 * the ext columns that the type's properties map to, in order: address fills ext1, and ext2 passes
 * from the dropped fax to the new phone. The first test adds, pages, lists, edits, initializes,
 * presets and deletes types, and the second checks the refusals. Some checks read the type table
 * directly through jdbc.
 */
package cn.lansatec.service.organization;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class OrganizationTypeServiceTest extends ApiTestSupport {

    @Test
    public void organizationTypeJobs() throws Exception {
        // The new type's id comes back as text; its two properties are given by name only, and
        // neither is required.
        String typeId = ok(call("OrganizationTypeService", "add", json("{'name':'Company','hasLowerLevel':1,"
                + "'properties':[{'name':'address','hasRequired':0},{'name':'fax','hasRequired':0}]}"))).asText();
        JsonNode page = ok(call("OrganizationTypeService", "page", json("{}"), json("{'currentPage':1,'pageSize':10}")));
        assertEquals(1, page.path("totalRows").asInt());
        // A page row shows the property names joined by commas in their given order, as one string
        // rather than a list.
        assertEquals("address,fax", page.path("datas").get(0).path("properties").asText());
        assertEquals(1, ok(call("OrganizationTypeService", "getList", json("{}"))).size());

        String orgId = ok(call("OrganizationService", "add", json("{'name':'HQ','typeId':'" + typeId + "','ext1':'Main St'}"))).asText();
        String detail = "{'id':'" + typeId + "'}";
        // The address node is taken from detail exactly as the service returned it, so sending it
        // back unchanged keeps it the same property instead of a new one.
        JsonNode address = ok(call("OrganizationTypeService", "detail", json(detail))).path("properties").get(0);
        // dropping fax frees its code ext2, which the new phone property takes
        ok(call("OrganizationTypeService", "edit", json("{'id':'" + typeId + "','name':'Firm','hasLowerLevel':1,"
                + "'properties':[" + address + ",{'name':'phone','hasRequired':0}]}")));
        // With fax gone, ext2 now holds the organization's phone.
        ok(call("OrganizationService", "edit", json("{'id':'" + orgId + "','ext2':'555'}")));
        JsonNode properties = ok(call("OrganizationTypeService", "detail", json(detail))).path("properties");
        assertEquals("[address, phone]", properties.findValuesAsText("name").toString());
        // saving the same properties again keeps the organizations' values
        ok(call("OrganizationTypeService", "edit", json("{'id':'" + typeId + "','name':'Firm','hasLowerLevel':1,'properties':" + properties + "}")));
        JsonNode org = ok(call("OrganizationService", "detail", json("{'id':'" + orgId + "'}")));
        assertEquals("Main St", org.path("ext1").asText());
        assertEquals("555", org.path("ext2").asText());
        assertEquals("Firm", ok(call("OrganizationTypeService", "detail", json(detail))).path("name").asText());

        // init takes common properties; the one with an empty name is dropped, so commonList holds
        // site alone.
        ok(call("OrganizationTypeService", "init", json("{'properties':[{'name':'site'},{'name':''}]}")));
        JsonNode common = ok(call("OrganizationTypeService", "commonList"));
        assertEquals(1, common.size());
        assertEquals("site", common.get(0).path("name").asText());
        String presets = "SELECT COUNT(*) FROM IMG_STORE_ORGANIZATION_TYPE WHERE BUSINESS_ID = 'lansatec'";
        // Counting preset rows before and after shows that defaultInit adds exactly one type under
        // the platform's business id.
        int before = jdbc.queryForObject(presets, Integer.class);
        ok(call("OrganizationTypeService", "defaultInit"));
        assertEquals(before + 1, (int) jdbc.queryForObject(presets, Integer.class));

        // The type still used by the organization cannot be deleted, while the fresh Spare type,
        // which has no organization, can.
        fails("53003304", call("OrganizationTypeService", "delete", json("{'ids':['" + typeId + "']}")));
        String spare = ok(call("OrganizationTypeService", "add", json("{'name':'Spare','hasLowerLevel':0,'properties':[]}"))).asText();
        ok(call("OrganizationTypeService", "delete", json("{'ids':['" + spare + "']}")));
        // The list still counts one, so neither Spare nor the preset row added by defaultInit
        // appears in this company's list.
        assertEquals(1, ok(call("OrganizationTypeService", "getList", json("{}"))).size());
    }

    @Test
    public void rejectsInvalidTypes() throws Exception {
        String typeId = ok(call("OrganizationTypeService", "add",
                json("{'name':'Office','hasLowerLevel':1,'properties':[{'name':'room','hasRequired':0}]}"))).asText();
        fails("53003803", call("OrganizationTypeService", "add", json("{'name':'Office','hasLowerLevel':1,'properties':[]}")));
        // Two properties with the same name in one type are refused.
        fails("53003805", call("OrganizationTypeService", "add", json("{'name':'Desk','hasLowerLevel':1,"
                + "'properties':[{'name':'a','hasRequired':0},{'name':'a','hasRequired':0}]}")));

        // A root and a child under it give the type an organization that has lower levels.
        String root = ok(call("OrganizationService", "add", json("{'name':'Root','typeId':'" + typeId + "'}"))).asText();
        ok(call("OrganizationService", "add", json("{'name':'Child','parentId':'" + root + "','typeId':'" + typeId + "'}")));
        // a type whose organizations have children cannot forbid lower levels
        fails("53003813", call("OrganizationTypeService", "edit",
                json("{'id':'" + typeId + "','name':'Office','hasLowerLevel':0,'properties':[]}")));
        // a type in use cannot gain a required property
        fails("53003814", call("OrganizationTypeService", "edit", json("{'id':'" + typeId + "','name':'Office','hasLowerLevel':1,"
                + "'properties':[{'name':'floor','hasRequired':1}]}")));
        // the platform's preset type stays the platform's
        fails("53003818", call("OrganizationTypeService", "edit", json("{'id':'lansatec-root','name':'Mine','hasLowerLevel':1,'properties':[]}")));
        // The refused edit leaves the preset's business id as it was.
        assertEquals("lansatec", jdbc.queryForObject("SELECT BUSINESS_ID FROM IMG_STORE_ORGANIZATION_TYPE WHERE ID = 'lansatec-root'", String.class));
    }
}
