package cn.lansatec.cloud.serial;

import cn.hutool.core.util.IdUtil;

import org.springframework.stereotype.Component;

/**
 * Stand-in for the platform framework's id generator bean: a numeric snowflake id, as the device
 * protocol reads a person id as a number (its sequence id).
 */
@Component
public class UUIDSerial {

    public String uuid() {
        return IdUtil.getSnowflakeNextIdStr();
    }
}
