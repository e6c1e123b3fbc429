package org.springside.modules.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.BeanWrapperImpl;

/**
 * Stand-in for springside's collection helper: emptiness checks and extraction of one property
 * from every element of a collection.
 */
public final class Collections3 {

    private Collections3() {
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> collection) {
        return !isEmpty(collection);
    }

    /** The value of propertyName of each element, in order. */
    public static List extractToList(Collection<?> collection, String propertyName) {
        List list = new ArrayList();
        if (collection != null) {
            for (Object element : collection) {
                list.add(new BeanWrapperImpl(element).getPropertyValue(propertyName));
            }
        }
        return list;
    }

    /** keyPropertyName of each element mapped to its valuePropertyName. */
    public static Map extractToMap(Collection<?> collection, String keyPropertyName, String valuePropertyName) {
        Map map = new HashMap();
        if (collection != null) {
            for (Object element : collection) {
                BeanWrapperImpl wrapper = new BeanWrapperImpl(element);
                map.put(wrapper.getPropertyValue(keyPropertyName), wrapper.getPropertyValue(valuePropertyName));
            }
        }
        return map;
    }

    /** The values of propertyName joined by separator. */
    public static String extractToString(Collection<?> collection, String propertyName, String separator) {
        StringBuilder builder = new StringBuilder();
        for (Object value : extractToList(collection, propertyName)) {
            if (builder.length() > 0) {
                builder.append(separator);
            }
            builder.append(value);
        }
        return builder.toString();
    }
}
