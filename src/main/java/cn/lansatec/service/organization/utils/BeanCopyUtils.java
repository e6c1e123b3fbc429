/*
 * Gives a static partial-copy helper built on Spring's BeanWrapper and BeanUtils; the private
 * constructor keeps it from being instantiated.
 */
package cn.lansatec.service.organization.utils;

import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.BeanWrapper;
import org.springframework.beans.BeanWrapperImpl;

/**
 * 对象属性复制
 */
public final class BeanCopyUtils {

    private BeanCopyUtils() {
    }

    /**
     * 将 source 中不为 null 的属性复制到 target 的同名、类型相容的属性
     */
    public static void copyPropertiesIgnoreNull(Object source, Object target) {
        BeanWrapper wrapper = new BeanWrapperImpl(source);
        List<String> nullProperties = new ArrayList<>();
        for (PropertyDescriptor descriptor : wrapper.getPropertyDescriptors()) {
            // Readable source properties holding null become the ignore list. For example, copying
            // source {name: null, age: 3} onto target {name: 'A', age: 1} leaves name 'A' and sets
            // age 3. Primitives are never null, so they are always copied.
            if (wrapper.isReadableProperty(descriptor.getName()) && wrapper.getPropertyValue(descriptor.getName()) == null) {
                nullProperties.add(descriptor.getName());
            }
        }
        BeanUtils.copyProperties(source, target, nullProperties.toArray(new String[0]));
    }
}
