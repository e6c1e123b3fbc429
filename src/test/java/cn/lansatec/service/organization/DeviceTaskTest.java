package cn.lansatec.service.organization;

import org.junit.Rule;
import org.junit.Test;
import org.springframework.boot.test.rule.OutputCapture;

import static org.junit.Assert.assertEquals;

/**
 * The device tasks, each on its cron (every 2 seconds in the tests), on the seed devices: d1
 * (DEV-0001) keeps several stores, d2 (DEV-0002) keeps one and stays bound to s1.
 */
public class DeviceTaskTest extends ApiTestSupport {

    @Rule
    public OutputCapture output = new OutputCapture();

    private Integer count(String sql, Object... args) {
        return jdbc.queryForObject(sql, Integer.class, args);
    }

    @Test
    public void devicesAreToldToPullTheirStores() throws Exception {
        await(() -> output.toString().contains("device [d1] asked to sync image store [s1]"));
    }

    @Test
    public void oldSyncLogsAndRemovedStorePersonsAreDeleted() throws Exception {
        jdbc.update("INSERT INTO DEVICE_PERSON_SYNC_LOG (ID, DEVICE_ID, IMAGE_STORE_ID, PERSON_ID, STATUS, COUNT, IS_DEL, LAST_UPDATE_TIME) VALUES (?, 'd1', 's1', ?, 2, 0, 0, 1000)",
                companyId, companyId);
        jdbc.update("INSERT INTO GROUP_PERSON_REF (ID, IMAGE_STORE_ID, PERSON_ID, STATUS, IS_DEL, LAST_UPDATE_TIME) VALUES (?, 's1', ?, -1, 0, 1000), (?, 's1', ?, 0, 0, 1000)",
                companyId + "gone", companyId, companyId + "kept", companyId);
        await(() -> count("SELECT COUNT(*) FROM DEVICE_PERSON_SYNC_LOG WHERE ID = ?", companyId) == 0
                && count("SELECT COUNT(*) FROM GROUP_PERSON_REF WHERE ID = ?", companyId + "gone") == 0);
        assertEquals(Integer.valueOf(1), count("SELECT COUNT(*) FROM GROUP_PERSON_REF WHERE ID = ?", companyId + "kept"));
        jdbc.update("DELETE FROM GROUP_PERSON_REF WHERE ID = ?", companyId + "kept");
    }

    @Test
    public void unbindingsTheDeviceHasNotFinishedAreSentAgain() throws Exception {
        // d1 keeps several stores: it is told to drop the store and the unbinding is done; d2 keeps
        // one store, so it is told again to pull what it keeps until it has pulled the deletions
        jdbc.update("INSERT INTO DEVICE_IMAGE_STORE (ID, DEVICE_ID, IMAGE_STORE_ID, TYPE, STATUS, CREATE_TIME, LAST_UPDATE_TIME) VALUES (?, 'd1', ?, 2, 0, 0, 0), (?, 'd2', ?, 2, 0, 0, 0)",
                companyId + "1", companyId, companyId + "2", companyId);
        await(() -> count("SELECT STATUS FROM DEVICE_IMAGE_STORE WHERE ID = ?", companyId + "1") == 1);
        await(() -> output.toString().contains("device [d2] asked to sync image store [s1]"));
        assertEquals(Integer.valueOf(0), count("SELECT STATUS FROM DEVICE_IMAGE_STORE WHERE ID = ?", companyId + "2"));
    }

    @Test
    public void pullsNotReportedWithinAnHourAreSyncedAgain() throws Exception {
        jdbc.update("INSERT INTO DEVICE_PERSON_SYNC_LOG (ID, DEVICE_ID, IMAGE_STORE_ID, PERSON_ID, STATUS, COUNT, IS_DEL, LAST_UPDATE_TIME, LAST_PULL_TIME) VALUES (?, 'd1', 's1', ?, 1, 2, 0, ?, 1000)",
                companyId, companyId, System.currentTimeMillis());
        await(() -> count("SELECT STATUS + COUNT FROM DEVICE_PERSON_SYNC_LOG WHERE ID = ?", companyId) == 0);
    }
}
