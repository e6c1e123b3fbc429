/*
 * Covers the area type service: adding a type with custom properties, how those properties get
 * their ext codes, editing, paging, listing, detail and delete. The first test also checks,
 * through the area service, that an edit which resends the same properties keeps the values areas
 * hold for them. The second test collects the refused cases, among them any type stored under the
 * businessId 'lansatec'.
 */
package cn.lansatec.service.organization;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class AreaTypeServiceTest extends ApiTestSupport {

    @Test
    public void addEditPageListDetailAndDelete() throws Exception {
        // Codes follow the order the properties are given in: floors gets ext1 and owner gets
        // ext2.
        String id = ok(call("AreaTypeService", "add", json("{'name':'Building','hasLowerLevel':1,"
                + "'properties':[{'name':'floors','hasRequired':0},{'name':'owner','hasRequired':0}]}"))).asText();
        JsonNode properties = ok(call("AreaTypeService", "detail", json("{'id':'" + id + "'}"))).path("properties");
        assertEquals("ext1", properties.get(0).path("code").asText());
        assertEquals("ext2", properties.get(1).path("code").asText());

        // keep floors renamed, drop owner, add color: the freed code ext2 is used again
        ok(call("AreaTypeService", "edit", json("{'id':'" + id + "','name':'Tower','hasLowerLevel':1,'properties':["
                + "{'id':'" + properties.get(0).path("id").asText() + "','name':'levels','hasRequired':0},"
                + "{'name':'color','hasRequired':0}]}")));
        // The page lists properties as one comma-joined name string in order, and shows deletable
        // 1 because no area uses the type yet.
        JsonNode page = ok(call("AreaTypeService", "page", json("{}"), json("{'currentPage':1,'pageSize':10}")));
        assertEquals(1, page.path("totalRows").asInt());
        assertEquals("Tower", page.path("datas").get(0).path("name").asText());
        assertEquals("levels,color", page.path("datas").get(0).path("properties").asText());
        assertEquals(1, page.path("datas").get(0).path("deletable").asInt());
        // After the edit the detail keeps two properties: the renamed one, still ext1, and color.
        JsonNode detail = ok(call("AreaTypeService", "detail", json("{'id':'" + id + "'}"))).path("properties");
        assertEquals(2, detail.size());
        assertEquals("ext2", detail.get(1).path("code").asText());
        assertEquals("color", detail.get(1).path("name").asText());

        // editing again with the same properties keeps the values areas hold for them
        String area = ok(call("AreaService", "add", json("{'name':'Main','typeId':'" + id + "','ext2':'blue'}"))).asText();
        // The detail nodes are sent back as they are, each with its id and code, so the edit
        // matches every entry to an existing property.
        ok(call("AreaTypeService", "edit", json("{'id':'" + id + "','name':'Tower','hasLowerLevel':1,'properties':"
                + objectMapper.writeValueAsString(detail) + "}")));
        assertEquals("blue", ok(call("AreaService", "detail", json("{'id':'" + area + "'}"))).path("ext2").asText());

        String unused = ok(call("AreaTypeService", "add", json("{'name':'Unused','hasLowerLevel':0,'properties':[]}"))).asText();
        // getList returns both types of this business.
        assertEquals(2, ok(call("AreaTypeService", "getList", json("{}"))).size());
        ok(call("AreaTypeService", "delete", json("{'ids':['" + unused + "']}")));
        assertEquals(1, ok(call("AreaTypeService", "getList", json("{}"))).size());
    }

    @Test
    public void rejectsDuplicatesAndThePlatformBusiness() throws Exception {
        ok(call("AreaTypeService", "add", json("{'name':'Floor','hasLowerLevel':0,'properties':[]}")));
        // A name already taken is refused even when the other settings differ.
        fails("53004803", call("AreaTypeService", "add", json("{'name':'Floor','hasLowerLevel':1,'properties':[]}")));
        // Two properties with the same name within one type are refused.
        fails("53003805", call("AreaTypeService", "add", json("{'name':'Room','hasLowerLevel':0,"
                + "'properties':[{'name':'size','hasRequired':0},{'name':'size','hasRequired':0}]}")));
        // A type cannot be added under the businessId 'lansatec', and a type stored under it
        // cannot be edited either, as the last check shows.
        fails("53003818", call("AreaTypeService", "add",
                json("{'businessId':'lansatec','name':'Preset','hasLowerLevel':0,'properties':[]}")));
        // detail without an id fails.
        fails("53060410", call("AreaTypeService", "detail", json("{}")));
        // companyId serves as the id of the directly inserted row, so the edit below can name it.
        jdbc.update("INSERT INTO IMG_STORE_AREA_TYPE (ID, BUSINESS_ID, NAME, HAS_LOWER_LEVEL, STATUS) VALUES (?, 'lansatec', 'Preset', 1, 1)", companyId);
        fails("53003818", call("AreaTypeService", "edit", json("{'id':'" + companyId + "','name':'Mine','hasLowerLevel':1,'properties':[]}")));
    }
}
