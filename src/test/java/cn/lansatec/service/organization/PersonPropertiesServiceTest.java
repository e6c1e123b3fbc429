/*
 * Tests the company's person-property list and its picture switches through
 * ImgStorePersonPropertiesService. Both tests call init first and then read the shared list of 12
 * properties, which has hasAccount false. They append a custom property and save the whole list
 * back, after which the company has its own list and the new property is stored under code ext1.
 * propertiesAndSwitchParameters then checks that the engine is online and how saveParam and
 * getParam round-trip. propertyRules checks the refused saves, and that dropping a property clears
 * its EXT1 column.
 */
package cn.lansatec.service.organization;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class PersonPropertiesServiceTest extends ApiTestSupport {

    /**
     * Returns the whole response, with its hasAccount flag and its properties array, not the array
     * alone.
     */
    private JsonNode properties() throws Exception {
        return ok(call("ImgStorePersonPropertiesService", "getList", companyId));
    }

    /**
     * Gives the first entry whose name matches, or null when none does.
     */
    private JsonNode find(JsonNode list, String name) {
        for (JsonNode property : list) {
            // A missing name reads as an empty string in Jackson, so such an entry never matches a
            // non-empty name.
            if (name.equals(property.path("name").asText())) {
                return property;
            }
        }
        return null;
    }

    /**
     * Hands back the raw result, so each caller decides between ok and fails.
     */
    private JsonNode save(JsonNode list) throws Exception {
        ObjectNode param = objectMapper.createObjectNode();
        param.set("properties", list);
        return call("ImgStorePersonPropertiesService", "addOrUpdate", param);
    }

    @Test
    public void propertiesAndSwitchParameters() throws Exception {
        ok(call("ImgStorePersonPropertiesService", "init", json("{}")));
        JsonNode common = properties();
        assertFalse(common.path("hasAccount").asBoolean());
        assertEquals(12, common.path("properties").size());

        // The array is changed in place and then sent back whole, so a save always carries the
        // full list, not just the new entries.
        ArrayNode list = (ArrayNode) common.path("properties");
        list.add(json("{'name':'Hobby','type':1,'hasDefault':0,'hasRequired':0}"));
        ok(save(list));
        JsonNode own = properties();
        assertTrue(own.path("hasAccount").asBoolean());
        // ext1 is the column name that propertyRules later writes and reads as EXT1.
        assertEquals("ext1", find(own.path("properties"), "Hobby").path("code").asText());

        assertTrue(ok(call("ImgStorePersonPropertiesService", "engineStatus")).path("online").asBoolean());

        // Refused with 53004130. Unlike the accepted save below, this one has shapeParam true,
        // skinColorParam false, and neither backgroundObject nor sizeParam.
        fails("53004130", call("ImgStorePersonPropertiesService", "saveParam", json("{'switchParam':true,'shapeParam':true,"
                + "'skinColorParam':false,'defectsParam':false,'backgroundParam':true}")));
        ok(call("ImgStorePersonPropertiesService", "saveParam", json("{'switchParam':true,'shapeParam':false,"
                + "'skinColorParam':true,'defectsParam':false,'backgroundParam':true,'backgroundObject':2,'sizeParam':1}")));
        JsonNode switches = ok(call("ImgStorePersonPropertiesService", "getParam"));
        assertTrue(switches.path("skinColorParam").asBoolean());
        assertEquals(2, switches.path("backgroundObject").asInt());
        // a refused save keeps the switches saved before
        fails("53004130", call("ImgStorePersonPropertiesService", "saveParam", json("{'switchParam':true,'backgroundParam':true}")));
        // The value 2 still comes from the save accepted earlier.
        assertEquals(2, ok(call("ImgStorePersonPropertiesService", "getParam")).path("backgroundObject").asInt());
    }

    @Test
    public void propertyRules() throws Exception {
        ok(call("ImgStorePersonPropertiesService", "init", json("{}")));
        ArrayNode list = (ArrayNode) properties().path("properties");
        list.add(json("{'name':'Hobby','type':1,'hasDefault':0,'hasRequired':0}"));
        ok(save(list));
        // A list holding two entries named Pet is refused with 53004117.
        fails("53004117", save(json("[{'name':'Pet'},{'name':'Pet'}]")));
        ArrayNode own = (ArrayNode) properties().path("properties");
        // a new property may not take the name of a default one
        ArrayNode renamed = objectMapper.createArrayNode();
        for (JsonNode property : own) {
            // The replacement entry has no code, so it counts as a new property that reuses the
            // default property's name.
            renamed.add("name".equals(property.path("code").asText()) ? json("{'name':'" + property.path("name").asText() + "','type':1}") : property);
        }
        fails("53014811", save(renamed));

        // The value chess is written to EXT1, the column of Hobby, for one person of the company,
        // identified as companyId plus "p".
        jdbc.update("INSERT INTO IMG_STORE_PERSON (ID, BUSINESS_ID, NAME, IS_DEL, STATUS, EXT1) VALUES (?, ?, 'Ann', 0, 0, 'chess')", companyId + "p", companyId);
        // With a person already stored, adding a required property is refused. deepCopy keeps
        // Badge out of own, which is saved again below.
        fails("53014812", save(own.deepCopy().add(json("{'name':'Badge','type':1,'hasRequired':1}"))));
        // dropping a custom property clears its value on every person
        for (int i = 0; i < own.size(); i++) {
            if ("Hobby".equals(own.get(i).path("name").asText())) {
                own.remove(i);
            }
        }
        ok(save(own));
        // Once Hobby has been dropped, the person's EXT1 value is gone.
        assertNull(jdbc.queryForObject("SELECT EXT1 FROM IMG_STORE_PERSON WHERE ID = ?", String.class, companyId + "p"));
    }
}
