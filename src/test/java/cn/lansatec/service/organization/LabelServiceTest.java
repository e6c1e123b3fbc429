/*
 * Takes labels through creation, renaming, person assignment, paging and deletion, then checks
 * that names and codes stay unique, that persons of another business are refused, and that a label
 * still in use cannot be deleted.
 */
package cn.lansatec.service.organization;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class LabelServiceTest extends ApiTestSupport {

    @Test
    public void labelJobs() throws Exception {
        String vip = ok(call("LabelService", "add", json("{'name':'VIP','code':'vip'}"))).asText();
        // Guest is renamed Visitor below, so the name filter VI matches both labels.
        String guest = ok(call("LabelService", "add", json("{'name':'Guest'}"))).asText();
        ok(call("LabelService", "edit", json("{'id':'" + guest + "','name':'Visitor'}")));
        // Persons are inserted directly into the table under this company.
        for (String id : new String[]{"p1", "p2"}) {
            jdbc.update("INSERT INTO IMG_STORE_PERSON (ID, BUSINESS_ID, NAME, IS_DEL) VALUES (?, ?, ?, 0)", companyId + id, companyId, id);
        }
        ok(call("LabelService", "addPerson", json("{'labelId':'" + vip + "','personIds':['" + companyId + "p1','" + companyId + "p2']}")));
        ok(call("LabelService", "delPerson", json("{'labelId':'" + vip + "','personIds':['" + companyId + "p2']}")));

        JsonNode page = ok(call("LabelService", "page", json("{'name':'VI','currentPage':1,'rowsOfPage':10}")));
        assertEquals(2, page.path("totalRows").asInt());
        // VIP comes second on the page, at index 1.
        JsonNode vipRow = page.path("datas").get(1);
        assertEquals("VIP", vipRow.path("name").asText());
        // p2 was removed again, leaving one person.
        assertEquals(1, vipRow.path("personCount").asInt());
        assertEquals(2, ok(call("LabelService", "listByPage", json("{}"))).size());
        assertEquals("vip", ok(call("LabelService", "detail", json("{'id':'" + vip + "'}"))).path("code").asText());

        // A repeated name fails with 53003700 on both add and edit; a repeated code fails with
        // 53003705.
        fails("53003700", call("LabelService", "add", json("{'name':'VIP','code':'v2'}")));
        fails("53003705", call("LabelService", "add", json("{'name':'VIP2','code':'vip'}")));
        fails("53003700", call("LabelService", "edit", json("{'id':'" + guest + "','name':'VIP'}")));
        jdbc.update("INSERT INTO IMG_STORE_PERSON (ID, BUSINESS_ID, NAME, IS_DEL) VALUES (?, 'elsewhere', 'x', 0)", companyId + "px");
        // A person of another business cannot join the label.
        fails("53003311", call("LabelService", "addPerson", json("{'labelId':'" + vip + "','personIds':['" + companyId + "px']}")));
        // a label that still has persons stays
        fails("53003707", call("LabelService", "delete", json("{'id':'" + vip + "'}")));
        ok(call("LabelService", "delete", json("{'id':'" + guest + "'}")));
        JsonNode all = ok(call("LabelService", "getAllLabels", json("{}")));
        // Only VIP remains after Guest is deleted.
        assertEquals(1, all.size());
        assertEquals(vip, all.get(0).path("id").asText());
    }
}
