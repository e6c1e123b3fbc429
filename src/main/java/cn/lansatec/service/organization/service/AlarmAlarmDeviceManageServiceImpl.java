/*
 * Registers a Spring service implementing AlarmDeviceManageService, whose single method takes a
 * business id and returns an application id string to callers of that interface.
 */
package cn.lansatec.service.organization.service;

import cn.lansatec.client.organization.service.AlarmDeviceManageService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class AlarmAlarmDeviceManageServiceImpl implements AlarmDeviceManageService {

    private static final Logger log = LoggerFactory.getLogger(AlarmAlarmDeviceManageServiceImpl.class);

    @Override
    public String getApplicationId(String businessId) {
        return null;
    }
}
