/*
 * Single lookup that resolves an application id from a business id.
 */
package cn.lansatec.client.organization.service;

/**
 * 告警设备管理
 */
public interface AlarmDeviceManageService {

    String getApplicationId(String businessId);
}
