/*
 * Wraps fastjson. Serialisation passes straight through, while both readers return null for blank
 * input or any runtime parse failure and log the offending text at warn level. Callers must
 * therefore treat null as either absent or unparsable.
 */
package cn.lansatec.service.organization.common;

import com.alibaba.fastjson.JSON;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JSON工具类，读取时空串或无法解析的内容返回 null
 */
public final class JsonUtils {

    private static final Logger logger = LoggerFactory.getLogger(JsonUtils.class);

    private JsonUtils() {
    }

    public static String toJson(Object obj) {
        return JSON.toJSONString(obj);
    }

    public static <T> T toObj(String json, Class<T> clazz) {
        if (StringUtils.isBlank(json)) {
            return null;
        }
        try {
            return JSON.parseObject(json, clazz);
        } catch (RuntimeException e) {
            logger.warn("JSON解析失败:{}", json);
            return null;
        }
    }

    public static <T> List<T> toObjList(String json, Class<T> clazz) {
        if (StringUtils.isBlank(json)) {
            return null;
        }
        try {
            return JSON.parseArray(json, clazz);
        } catch (RuntimeException e) {
            logger.warn("JSON解析失败:{}", json);
            return null;
        }
    }

    /**
     * Example: ["a","b"] gives [a, b]; an empty string or unparsable text gives null.
     */
    public static List<String> toStrList(String json) {
        return toObjList(json, String.class);
    }
}
