package cn.lansatec.cloud.serial;

import cn.lansatec.cloud.utils.LansatecDateUtils;

import org.springframework.stereotype.Component;

/**
 * Stand-in for the platform framework's id generator bean: a random UUID without dashes.
 */
@Component
public class UUIDSerial {

    public String uuid() {
        return LansatecDateUtils.getUUID();
    }
}
