/*
 * Reconciles device reports of picture registration results with the stored sync log for each
 * device, image store and person. For each image entry it finds the person by face id, then the
 * sync log, then the store-person relation. It skips the entry when any lookup is empty and
 * otherwise uses the first row of each. Entries that carry their own update time are compared with
 * the relation's time under a Redis key per device, store and person. Entries without one are
 * judged by status and report time. Each path ends in a mapper write that either resets the count
 * to zero or decrements it.
 */
package cn.lansatec.service.organization.service;

import cn.lansatec.client.organization.common.enums.SyncStatusEnum;
import cn.lansatec.cwos.client.event.event.PictureResultEvent;
import cn.lansatec.cwos.client.event.event.mode.ImageData;
import cn.lansatec.data.organization.dto.DevicePersonSyncLogDTO;
import cn.lansatec.data.organization.dto.QueryGroupPersonDTO;
import cn.lansatec.data.organization.entity.DevicePersonSyncLog;
import cn.lansatec.data.organization.entity.GroupPersonRef;
import cn.lansatec.data.organization.entity.ImgStorePerson;
import cn.lansatec.data.organization.mapper.DevicePersonSyncLogMapper;
import cn.lansatec.data.organization.mapper.GroupPersonRefMapper;
import cn.lansatec.data.organization.mapper.ImgStorePersonMapper;

import com.alibaba.fastjson.JSON;

import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Component
public class PictureResultEventHandler {

	protected final Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * Prefix of the Redis lock key; the remainder, deviceId_imageStoreId_personId, is also stored
	 * as the key's value.
	 */
	private static final String DEVICE_REPORT_KEY = "lock_device_report_";

	@Resource
	private GroupPersonRefMapper groupPersonRefMapper;

	@Resource
	private DevicePersonSyncLogMapper devicePersonSyncLogMapper;

	@Resource
	private ImgStorePersonMapper imgStorePersonMapper;

	/**
	 * Window in milliseconds, default 1000, within which an event's report time counts as close to
	 * the sync log's last update time in handleNoSyncTime.
	 */
	@Value("${device.report.approach.time.diff.milliseconds:1000}")
	private long approachTime;

	/**
	 * Lifetime in seconds, default 10, given to each lock key, so a key that is never deleted
	 * still lapses.
	 */
	@Value("${lansatec.person.sync-log-expire-time:10}")
	private long syncLogExpireTime;

	@Autowired
	private StringRedisTemplate redisTemplate;

	/**
	 * Runs on the deviceReportTaskExecutor pool, so several events can be handled at once; the
	 * Redis lock below orders concurrent work on the same device, store and person.
	 */
	@Async("deviceReportTaskExecutor")
	public void handler(PictureResultEvent event) {
		if (null == event) {
			return;
		}

		logger.debug("Kafka消费图片注册结果数据:[{}]", JSON.toJSONString(event));
		// Any exception stops the rest of this event's entries and is only logged, not rethrown.
		try {
			String deviceId = event.getDeviceId();
			List<ImageData> imageDataList = event.getImageData();
			for (ImageData imageData : imageDataList) {
				// 1.查询人员图片信息
				ImgStorePerson queryPerson = new ImgStorePerson();
				queryPerson.setImageId(imageData.getFaceId());
				List<ImgStorePerson> dbPersonList = imgStorePersonMapper.query(queryPerson);
				if (CollectionUtils.isEmpty(dbPersonList)) {
					logger.warn("根据人脸[{}]查询人员,不存在人员记录", imageData.getFaceId());
					continue;
				}
				// Only the first person row is used when several match the face id.
				ImgStorePerson dbPerson = dbPersonList.get(0);

				// 2.查询人员同步日志信息
				DevicePersonSyncLogDTO devicePersonSyncLogDTO = new DevicePersonSyncLogDTO();
				devicePersonSyncLogDTO.setDeviceId(deviceId);
				devicePersonSyncLogDTO.setImageStoreId(imageData.getGroupId());
				devicePersonSyncLogDTO.setPersonId(dbPerson.getId());
				List<DevicePersonSyncLog> syncLogs = devicePersonSyncLogMapper.query(devicePersonSyncLogDTO);
				logger.debug("根据设备[{}]图库[{}]人员[{}]查询同步记录日志:[{}]", deviceId, imageData.getGroupId(),
						dbPerson.getId(), JSON.toJSONString(syncLogs));
				if (CollectionUtils.isEmpty(syncLogs)) {
					logger.warn("不存在同步记录日志");
					continue;
				}
				// Only the first sync log row is used; it is updated in place and passed to the
				// mapper later.
				DevicePersonSyncLog dbSyncLog = syncLogs.get(0);

				// 3.查询图库人员关系信息
				QueryGroupPersonDTO queryGroupPersonDTO = new QueryGroupPersonDTO();
				queryGroupPersonDTO.setImageStoreId(imageData.getGroupId());
				queryGroupPersonDTO.setPersonId(dbPerson.getId());
				List<GroupPersonRef> groupPersonRefs = groupPersonRefMapper.query(queryGroupPersonDTO);
				logger.debug("根据图库[{}]人员[{}]查询图库人员关系记录:[{}]", imageData.getGroupId(), dbPerson.getId(),
						JSON.toJSONString(groupPersonRefs));
				if (CollectionUtils.isEmpty(groupPersonRefs)) {
					logger.warn("不存在图库人员记录");
					continue;
				}
				GroupPersonRef dbGroupPersonRef = groupPersonRefs.get(0);

				// The presence of lastUpdateTime selects the branch: time comparison under the
				// lock, or the status-and-report-time rules of handleNoSyncTime.
				if (null != imageData.getLastUpdateTime()) {
					logger.debug("设备[{}]上报注册结果存在同步时间[{}]", deviceId, imageData.getLastUpdateTime());
					if (lockDeviceReport(deviceId, dbGroupPersonRef.getImageStoreId(), dbGroupPersonRef.getPersonId())) {
						try {
							handleSyncTime(imageData, dbGroupPersonRef, dbSyncLog);
						} finally {
							unlockDeviceReport(deviceId, dbGroupPersonRef.getImageStoreId(),
									dbGroupPersonRef.getPersonId());
						}
					} else {
						try {
							// When the key is already held, this waits one second and then handles
							// the entry without taking the lock. On interrupt the entry is skipped
							// and the flag is restored, so a later sleep in this loop throws at
							// once.
							Thread.sleep(1000);
							handleSyncTime(imageData, dbGroupPersonRef, dbSyncLog);
						} catch (InterruptedException e) {
							logger.error("PictureResultEventHandler lock device report sleep error:{}", e.getMessage());
							Thread.currentThread().interrupt();
						}
					}
				} else {
					logger.debug("设备[{}]上报注册结果不存在同步时间", deviceId);
					handleNoSyncTime(event.getReportTime(), imageData, dbSyncLog);
				}
			}
		} catch (Exception e) {
			logger.error("执行报错 {}: {}", e.getClass().getName(), e.getMessage());
		}
	}

	/**
	 * Compares the reported update time with the relation's update time. A reported time that is
	 * not older resets via updateStatusAndCount. An older one is routed by the current count. A
	 * null relation time writes nothing.
	 */
	private void handleSyncTime(ImageData imageData, GroupPersonRef dbGroupPersonRef, DevicePersonSyncLog dbSyncLog) {
		if (null == dbGroupPersonRef.getLastUpdateTime()) {
			logger.warn("数据库图库人员关系记录[{}]同步时间为空", dbGroupPersonRef.getId());
			return;
		}

		StringBuilder sb = new StringBuilder();
		// 上报注册结果的同步时间大于等于数据库时间
		if (imageData.getLastUpdateTime() >= dbGroupPersonRef.getLastUpdateTime()) {
			logger.debug("上报注册结果的同步时间[{}]大于等于数据库同步时间[{}]", imageData.getLastUpdateTime(),
					dbGroupPersonRef.getLastUpdateTime());
			sb.append("上报注册结果同步时间[" + imageData.getLastUpdateTime() + "]" + "大于等于数据库同步时间["
					+ dbGroupPersonRef.getLastUpdateTime() + "]," + "并且上报注册结果同步时间[" + imageData.getLastUpdateTime()
					+ "]" + "大于等于同步记录最近同步时间[" + dbSyncLog.getLastReportTime() + "],更新count=0");
			dbSyncLog.setUpdateInfo(sb.toString());
			updateStatusAndCount(imageData, dbSyncLog);
		} else {
			logger.debug("上报注册结果的同步时间[{}]小于数据库同步时间[{}]", imageData.getLastUpdateTime(),
					dbGroupPersonRef.getLastUpdateTime());
			sb.append("上报注册结果的同步时间[" + imageData.getLastUpdateTime() + "]" + "小于数据库同步时间["
					+ dbGroupPersonRef.getLastUpdateTime() + "]");
			// A count of zero gets the same reset as a newer report. A negative count matches no
			// branch, so nothing is written.
			if (dbSyncLog.getCount() == 0) {
				sb.append(",count=0," + "上报注册结果同步时间[" + imageData.getLastUpdateTime() + "]"
						+ "大于等于同步记录最近同步时间[" + dbSyncLog.getLastReportTime() + "],更新count=0");
				dbSyncLog.setUpdateInfo(sb.toString());
				updateStatusAndCount(imageData, dbSyncLog);
			} else if (dbSyncLog.getCount() == 1) {
				// count=1,这里直接更新同步状态为未拉取，count--
				sb.append(",count=1," + "更新同步状态:设备未拉取," + "count--");
				updateStatusAndCountDec(SyncStatusEnum.NOT_PULL.getValue(), imageData, dbSyncLog, sb.toString(),
						imageData.getLastUpdateTime());
			} else if (dbSyncLog.getCount() > 1) {
				// count>1,这里直接更新同步状态设备已拉取,count--
				sb.append(",count>1,更新同步状态:设备已拉取,count--");
				updateStatusAndCountDec(SyncStatusEnum.PULL.getValue(), imageData, dbSyncLog, sb.toString(),
						imageData.getLastUpdateTime());
			}
		}
	}

	/**
	 * Used when the report has no update time. The decision rests on the result code, the log's
	 * current status and the event's report time.
	 */
	private void handleNoSyncTime(Long reportTime, ImageData imageData, DevicePersonSyncLog dbSyncLog) {
		// Only a code equal to this literal maps to SYNC_SUCCESS; every other code maps to
		// SYNC_FAIL.
		int syncStatus = imageData.getCode().equals("00000000")
				? SyncStatusEnum.SYNC_SUCCESS.getValue()
				: SyncStatusEnum.SYNC_FAIL.getValue();

		// 状态相同,则不看乱序消息
		if (SyncStatusEnum.SYNC_SUCCESS.getValue() == dbSyncLog.getStatus()
				|| SyncStatusEnum.SYNC_FAIL.getValue() == dbSyncLog.getStatus()) {
			logger.debug("数据库同步记录[{}]是上报状态[{}]", dbSyncLog.getId(), dbSyncLog.getStatus());
			if (syncStatus != dbSyncLog.getStatus()) {
				logger.debug("上报状态与同步记录[{}]不一致,上报状态[{}],同步记录状态[{}]", dbSyncLog.getId(), syncStatus,
						dbSyncLog.getStatus());
				// Example: with approachTime 1000, reportTime 5000 and a last update time of 4500,
				// the difference of 500 is within the window, so nothing is written. A null
				// reportTime also returns here.
				if (null == reportTime || (null != dbSyncLog.getLastUpdateTime()
						&& Math.abs(reportTime - dbSyncLog.getLastUpdateTime()) <= approachTime)) {
					logger.warn("上报时间[{}]与同步记录表上报时间[{}]相近,不更新同步记录[{}]", reportTime, dbSyncLog.getLastReportTime(),
							dbSyncLog.getId());
					return;
				}
			}
		}

		// The logged count is the in-memory count minus one; the actual decrement happens in the
		// mapper update.
		logger.debug("更新同步记录[{}],同步状态[{}]和count[{}]", dbSyncLog.getId(), syncStatus, dbSyncLog.getCount() - 1);
		updateStatusAndCountDec(syncStatus, imageData, dbSyncLog, "设备上报注册结果不存在同步时间,更新同步记录", reportTime);
	}

	/**
	 * synchronized orders calls only within this instance; across processes, exclusion depends on
	 * setIfAbsent.
	 */
	private synchronized boolean lockDeviceReport(String deviceId, String imageStoreId, String personId) {
		String value = deviceId + "_" + imageStoreId + "_" + personId;
		String key = DEVICE_REPORT_KEY + value;
		// Boolean.TRUE.equals treats a null reply as not acquired.
		if (!Boolean.TRUE.equals(redisTemplate.opsForValue().setIfAbsent(key, value))) {
			return false;
		}
		redisTemplate.expire(key, syncLogExpireTime, TimeUnit.SECONDS);
		return true;
	}

	/**
	 * Deletes the key if it exists, without comparing the stored value. It returns whether a key
	 * was found.
	 */
	private synchronized boolean unlockDeviceReport(String deviceId, String imageStoreId, String personId) {
		String value = deviceId + "_" + imageStoreId + "_" + personId;
		String key = DEVICE_REPORT_KEY + value;
		if (redisTemplate.hasKey(key)) {
			redisTemplate.delete(key);
			return true;
		}
		return false;
	}

	/**
	 * Writes only when the reported update time is not older than the log's last report time, or
	 * that time is null. Example: reported 1700 against a stored 1800 leaves the row untouched.
	 */
	private void updateStatusAndCount(ImageData imageData, DevicePersonSyncLog dbSyncLog) {
		int syncStatus = imageData.getCode().equals("00000000")
				? SyncStatusEnum.SYNC_SUCCESS.getValue()
				: SyncStatusEnum.SYNC_FAIL.getValue();

		// 上报时间是否是乱序消息
		if (null == dbSyncLog.getLastReportTime() || imageData.getLastUpdateTime() >= dbSyncLog.getLastReportTime()) {
			logger.debug("上报注册结果同步时间[{}]大于等于同步记录最近同步时间[{}]", imageData.getLastUpdateTime(),
					dbSyncLog.getLastReportTime());
			dbSyncLog.setStatus(syncStatus);
			// A reset clears the count outright instead of decrementing it.
			dbSyncLog.setCount(0);
			dbSyncLog.setCode(imageData.getCode());
			dbSyncLog.setErrorMessage(imageData.getMessage());
			// The reported update time becomes the new baseline, so later reports older than it
			// are ignored here.
			dbSyncLog.setLastReportTime(imageData.getLastUpdateTime());
			// 直接更新同步状态和count
			devicePersonSyncLogMapper.updateStatusAndCount(dbSyncLog);
		}
	}

	/**
	 * Writes unconditionally. The sync-time path passes the image's update time as lastReportTime.
	 * The no-sync-time path passes the event's report time.
	 */
	private void updateStatusAndCountDec(int status, ImageData imageData, DevicePersonSyncLog dbSyncLog,
			String updateInfo, Long reportTime) {
		dbSyncLog.setStatus(status);
		dbSyncLog.setCode(imageData.getCode());
		dbSyncLog.setErrorMessage(imageData.getMessage());
		dbSyncLog.setUpdateInfo(updateInfo);
		dbSyncLog.setLastReportTime(reportTime);
		// 更新同步状态并将count减一
		devicePersonSyncLogMapper.updateStatusAndCountDec(dbSyncLog);
	}
}
