/*
 * Tests PersonRegistryService for registry types 1 and 2. For each type it saves a setting, then
 * reads back the detail, the registry properties of a device, and the unique property. Type 1
 * takes its properties as a propertyIdList of person-property ids. Type 2 takes them as pairs that
 * bind certificate fields to person properties. Each type also has one refused call: a device
 * outside the setting for type 1, and a save without status for type 2.
 */
package cn.lansatec.service.organization;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * The registry settings of both types that ServiceFactory hands out: self registration (type 1)
 * and certificate registration (type 2), in the seed company c1 whose device DEV-0001 they use.
 */
public class PersonRegistryTest extends ApiTestSupport {

    {
        // the seed devices belong to c1
        companyId = "c1";
    }

    /**
     * Joins the text of one field of each element with single spaces. For example, codes name and
     * phone give "name phone " and then, after trim, "name phone".
     */
    private String values(JsonNode properties, String field) {
        StringBuilder values = new StringBuilder();
        properties.forEach(property -> values.append(property.path(field).asText()).append(' '));
        return values.toString().trim();
    }

    @Test
    public void bothRegistryTypesSaveAndAnswerTheirProperties() throws Exception {
        // Person-property ids keyed by the codes used below, such as name, phone, userName and
        // icCardNo.
        Map<String, String> ids = propertyIds();
        String org = organization("Sales");
        ok(call("PersonRegistryService", "save", json("{'type':1,'status':1,'codeStatus':1,'deviceStatus':1,'organizationIds':'" + org + "',"
                + "'propertyIdList':['" + ids.get("name") + "','" + ids.get("phone") + "','" + ids.get("userName") + "','" + ids.get("comparePicture") + "'],"
                + "'deviceCodeList':['DEV-0001']}")));
        JsonNode self = ok(call("PersonRegistryService", "detail", json("{'type':1}")));
        assertEquals("Sales", self.path("organizationList").get(0).path("name").asText());
        assertEquals("DEV-0001", self.path("deviceList").get(0).path("deviceCode").asText());
        // The answer comes in the order name userName phone comparePicture, not in the order the
        // ids were saved, so the registry order does not follow propertyIdList.
        assertEquals("name userName phone comparePicture",
                values(ok(call("PersonRegistryService", "getRegistryPropertyList", json("{'type':1,'deviceCode':'DEV-0001'}"))), "code"));
        // Type 1 expects eight audit properties, more than the four that were checked.
        assertEquals(8, ok(call("PersonRegistryService", "getAuditPropertyList", json("{'type':1}"))).size());
        // the first checked property whose value is unique in the company
        assertEquals("userName", ok(call("PersonRegistryService", "getUniqueRegistryProperty", json("{'type':1}"))).path("code").asText());
        // DEV-0002 is not in this setting's deviceCodeList and is refused with 53014519.
        fails("53014519", call("PersonRegistryService", "getRegistryPropertyList", json("{'type':1,'deviceCode':'DEV-0002'}")));

        // Type 2 sends no codeStatus and binds the certificate fields name and cardId to the
        // person properties name and icCardNo.
        ok(call("PersonRegistryService", "save", json("{'type':2,'status':1,'deviceStatus':1,'organizationIds':'" + org + "',"
                + "'propertyList':[{'property':'name','bindPropertyId':'" + ids.get("name") + "'},{'property':'cardId','bindPropertyId':'" + ids.get("icCardNo") + "'}],"
                + "'deviceCodeList':['DEV-0001']}")));
        JsonNode cert = ok(call("PersonRegistryService", "detail", json("{'type':2}")));
        // The detail lists five certificate fields, although only two of them were bound.
        assertEquals("name cardId sex birthday cardImagePath", values(cert.path("propertyList"), "bindProp"));
        // Only the two bound person properties come back, in the order of their certificate
        // fields.
        assertEquals("name icCardNo",
                values(ok(call("PersonRegistryService", "getRegistryPropertyList", json("{'type':2,'deviceCode':'DEV-0001'}"))), "code"));
        // The reverse lookup of a certificate field gives the code of the person property bound to
        // it.
        assertEquals("icCardNo", ok(call("PersonRegistryService", "getBindProperty", json("{'type':2,'bindPropertyCode':'cardId'}"))).path("code").asText());
        assertEquals(1, ok(call("PersonRegistryService", "getUniqueRegistryProperty", json("{'type':2}"))).path("hasUnique").asInt());
        // The same kind of save, without status, is refused with 53014526.
        fails("53014526", call("PersonRegistryService", "save", json("{'type':2,'deviceStatus':1,'organizationIds':'" + org + "',"
                + "'propertyList':[{'property':'name','bindPropertyId':'" + ids.get("name") + "'}]}")));
    }
}
