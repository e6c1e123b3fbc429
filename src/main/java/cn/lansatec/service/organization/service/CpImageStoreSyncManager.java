/*
 * Sends image-store change notifications to the aggregate device image-store service, one sync
 * request per changed store id. The second overload targets one device. Each request carries a 1/0
 * flag telling whether the change is a validity-status change. A failed result or thrown exception
 * is only logged, so the remaining stores are still sent and callers get nothing back.
 */
package cn.lansatec.service.organization.service;

import cn.lansatec.client.aggregate.device.param.DeviceImageStoreSyncParam;
import cn.lansatec.client.aggregate.device.result.DeviceImageStoreSyncResult;
import cn.lansatec.client.aggregate.device.service.AggDeviceImageStoreService;
import cn.lansatec.cloud.context.LansatecCallContext;
import cn.lansatec.cloud.result.LansatecResult;

import com.alibaba.fastjson.JSON;

import java.util.List;
import java.util.Set;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Description: 人员相关数据同步设备指令工具类
 */
@Service
public class CpImageStoreSyncManager {

	private Logger logger = LoggerFactory.getLogger(this.getClass());

	@Resource
	private AggDeviceImageStoreService aggDeviceImageStoreService;
	/**
	 *
	 * @param changeGroupIds 图库ID集合
	 * @param validStatusChange 当前是否是图片的有效状态变更 true是 false 否
	 */
	public void sendChangeToDevice(Set<String> changeGroupIds,boolean validStatusChange) {
		for (String changeGroupId : changeGroupIds) {
			DeviceImageStoreSyncParam addParam = new DeviceImageStoreSyncParam();
			addParam.setImageStoreId(changeGroupId);
			if (validStatusChange){
				// The validity-change flag is sent as the integer 1, and 0 otherwise.
				addParam.setSupportPersonValidDate(1);
			}else {
				addParam.setSupportPersonValidDate(0);
			}
			try {
				// A new, empty LansatecCallContext is passed, so no caller context reaches the
				// sync service.
				LansatecResult<List<DeviceImageStoreSyncResult>> addSyncResult = aggDeviceImageStoreService.sync(addParam, new LansatecCallContext());
				if (!addSyncResult.isSuccess()) {
					String message = JSON.toJSONString(addSyncResult);
					logger.warn("addImageStoreSync error，result:[{}]", message);
				}
			} catch (Exception e) {
				// Catching here keeps one failing store from stopping the loop; the store id and
				// exception are logged.
				logger.warn("addImageStoreSync exception，imageStoreId:[{}]", changeGroupId, e);
			}
		}
	}

	/**
	 * 指定设备同步
	 * @param changeGroupIds 图库ID集合
	 * @param validStatusChange 当前是否是图片的有效状态变更 true是 false 否
	 * @param deviceId 设备ID
	 */
	public void sendChangeToDevice(String deviceId,Set<String> changeGroupIds,boolean validStatusChange) {
		for (String changeGroupId : changeGroupIds) {
			DeviceImageStoreSyncParam addParam = new DeviceImageStoreSyncParam();
			addParam.setImageStoreId(changeGroupId);
			// Same request as the set-only overload, with the target device id added.
			addParam.setDeviceId(deviceId);
			if (validStatusChange){
				addParam.setSupportPersonValidDate(1);
			}else {
				addParam.setSupportPersonValidDate(0);
			}
			try {
				LansatecResult<List<DeviceImageStoreSyncResult>> addSyncResult = aggDeviceImageStoreService.sync(addParam, new LansatecCallContext());
				if (!addSyncResult.isSuccess()) {
					String message = JSON.toJSONString(addSyncResult);
					logger.warn("addImageStoreSync error，result:[{}]", message);
				}
			} catch (Exception e) {
				logger.warn("addImageStoreSync exception，imageStoreId:[{}]", changeGroupId, e);
			}
		}
	}

}
