/*
 * Links one store to two organizations of the same application, checks querying and paging of
 * those links, then checks that the store cannot be deleted while any link remains.
 */
package cn.lansatec.service.organization;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class OrgImageStoreServiceTest extends ApiTestSupport {

    /**
     * Builds the link parameters: the organization id gets the company id as a prefix, and the
     * application is always app1.
     */
    private String link(String orgId, String store) {
        return "{'orgId':'" + companyId + orgId + "','imageStoreId':'" + store + "','applicationId':'app1'}";
    }

    @Test
    public void applicationKeepsTheStoreUntilItsLastOrganizationGoes() throws Exception {
        String store = ok(call("CpImageStoreService", "add", json("{'name':'Gate','type':1}"))).asText();
        ok(call("CpOrgImageStoreService", "add", json(link("o1", store))));
        ok(call("CpOrgImageStoreService", "add", json(link("o2", store))));
        assertEquals(2, ok(call("CpOrgImageStoreService", "query", json("{'imageStoreId':'" + store + "'}"))).size());
        // With one row per page, totalRows counts both links while datas holds only one.
        JsonNode page = ok(call("CpOrgImageStoreService", "page", json("{'imageStoreId':'" + store + "','currentPage':1,'rowsOfPage':1}")));
        assertEquals(2, page.path("totalRows").asInt());
        assertEquals(1, page.path("datas").size());

        // the application link stays while one organization still binds the store, and blocks its deletion
        fails("53013545", call("CpImageStoreService", "delete", json("{'id':'" + store + "'}")));
        ok(call("CpOrgImageStoreService", "delete", json(link("o1", store))));
        // After one link is removed, the other still blocks deletion.
        fails("53013545", call("CpImageStoreService", "delete", json("{'id':'" + store + "'}")));
        ok(call("CpOrgImageStoreService", "delete", json(link("o2", store))));
        ok(call("CpImageStoreService", "delete", json("{'id':'" + store + "'}")));
    }
}
