/*
 * Calls DistrictService.getAllTree through the remote client and checks the shape of the tree it
 * returns, first with no filter (two roots), then narrowed by a parentCode.
 */
package cn.lansatec.service.organization;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class DistrictServiceTest extends ApiTestSupport {

    @Test
    public void buildsTheDistrictTreeThroughTheRemoteClient() throws Exception {
        JsonNode all = ok(call("DistrictService", "getAllTree", json("{}")));
        assertEquals(2, all.size());
        assertEquals("320100", all.get(0).path("children").get(0).path("code").asText());
        // The first child of the first root, code 320100, must have exactly two children of its
        // own.
        assertEquals(2, all.get(0).path("children").get(0).path("children").size());

        JsonNode city = ok(call("DistrictService", "getAllTree", json("{'parentCode':'330100'}")));
        assertEquals("西湖区", city.get(0).path("name").asText());
    }
}
