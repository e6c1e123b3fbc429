package cn.lansatec.stub.device;

import cn.lansatec.client.aggregate.device.param.DeviceImageStoreSynLogAddParam;
import cn.lansatec.client.aggregate.device.param.DeviceImageStoreSynLogQueryParam;
import cn.lansatec.client.aggregate.device.result.DeviceImageStoreSynLogQueryResult;
import cn.lansatec.client.aggregate.device.service.AggImageStoreSyncLogService;
import cn.lansatec.cloud.page.LansatecPageAble;
import cn.lansatec.cloud.page.LansatecPageInfo;
import cn.lansatec.cloud.result.LansatecResult;
import cn.lansatec.cloud.utils.LansatecDateUtils;
import cn.lansatec.data.organization.dto.ImgStorePersonQueryDto;
import cn.lansatec.data.organization.entity.ImgStorePerson;
import cn.lansatec.data.organization.mapper.ImgStorePersonMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Stand-in for the aggregate device service's image sync logs: in process it is the
 * AggImageStoreSyncLogService that records, in memory, one log per face a device pulled (a log
 * that carries only the face id gets the person whose IMAGE_ID it is); as the
 * portal server that ImageStoreSyncClient reaches through Ribbon it pages the same logs, those of
 * persons (with a personId) of the device and store (group) asked for, newest first.
 */
@RestController
@RequestMapping("/core/imagestore/sync")
public class ImageStoreSyncLogStubController implements AggImageStoreSyncLogService {

    private final List<DeviceImageStoreSynLogQueryResult> logs = new ArrayList<>();

    @Autowired
    private ImgStorePersonMapper imgStorePersonMapper;

    @Override
    public LansatecResult<Boolean> addLog(DeviceImageStoreSynLogAddParam param) {
        long now = System.currentTimeMillis();
        List<DeviceImageStoreSynLogQueryResult> added = new ArrayList<>();
        for (DeviceImageStoreSynLogAddParam.ImageData image : param.getImageData()) {
            DeviceImageStoreSynLogQueryResult log = new DeviceImageStoreSynLogQueryResult();
            log.setId(LansatecDateUtils.getUUID());
            log.setDeviceId(param.getDeviceId());
            log.setGroupId(param.getGroupId());
            log.setPersonId(image.getPersonId() != null ? image.getPersonId() : personOfFace(image.getFaceId()));
            log.setFaceId(image.getFaceId());
            log.setType(image.getType());
            log.setNotifyTime(image.getNotifyTime());
            log.setCreateTime(now);
            added.add(log);
        }
        synchronized (logs) {
            logs.addAll(added);
        }
        return LansatecResult.success(Boolean.TRUE);
    }

    @PostMapping("/log/page")
    public LansatecResult<LansatecPageAble<DeviceImageStoreSynLogQueryResult>> page(@RequestBody DeviceImageStoreSynLogQueryParam param) {
        List<DeviceImageStoreSynLogQueryResult> matched = new ArrayList<>();
        synchronized (logs) {
            for (int i = logs.size() - 1; i >= 0; i--) {
                DeviceImageStoreSynLogQueryResult log = logs.get(i);
                if (log.getPersonId() != null
                        && (StringUtils.isBlank(param.getDeviceId()) || param.getDeviceId().equals(log.getDeviceId()))
                        && (StringUtils.isBlank(param.getGroupId()) || param.getGroupId().equals(log.getGroupId()))) {
                    matched.add(log);
                }
            }
        }
        int from = Math.min(Math.max(param.getCurrentPage() - 1, 0) * param.getRowsOfPage(), matched.size());
        int to = Math.min(from + param.getRowsOfPage(), matched.size());
        return LansatecResult.success(new LansatecPageAble<>(new ArrayList<>(matched.subList(from, to)),
                new LansatecPageInfo(param.getCurrentPage(), param.getRowsOfPage()), matched.size()));
    }

    private String personOfFace(String faceId) {
        if (StringUtils.isBlank(faceId)) {
            return null;
        }
        ImgStorePersonQueryDto query = new ImgStorePersonQueryDto();
        query.setImageIds(Collections.singletonList(faceId));
        List<ImgStorePerson> persons = imgStorePersonMapper.getByImageId(query);
        return persons.isEmpty() ? null : persons.get(0).getId();
    }
}
