/*
 * Adds one log stamped 1000 and one with the default time, then checks that deleting before 2000
 * removes only the older one.
 */
package cn.lansatec.service.organization;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class OperationLogServiceTest extends ApiTestSupport {

    @Test
    public void addsAndDeletesLogsBeforeATime() throws Exception {
        ok(call("IOperationLogService", "addLog", json("{'businessId':'" + companyId + "','content':'old','createTime':1000}")));
        ok(call("IOperationLogService", "addLog", json("{'businessId':'" + companyId + "','content':'new'}")));
        ok(call("IOperationLogService", "delete", json("{'deleteTime':2000}")));
        // queryForObject expects exactly one row, so the survivor must be the company's only log.
        assertEquals("new", jdbc.queryForObject(
                "SELECT CONTENT FROM OPERATION_LOG WHERE BUSINESS_ID = ?", String.class, companyId));
    }
}
