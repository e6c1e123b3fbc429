package cn.lansatec.cloud.utils;

import cn.lansatec.cloud.context.LansatecCallContext;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.BeanUtils;

/**
 * Stand-in for the platform framework's bean copy helper: copies the properties of the same name
 * and a compatible type into a new instance of the target class.
 */
public final class BeanCopyUtils {

    private BeanCopyUtils() {
    }

    public static <T> T copyProperties(Object source, Class<T> targetClass) {
        if (source == null) {
            return null;
        }
        T target = BeanUtils.instantiateClass(targetClass);
        BeanUtils.copyProperties(source, target);
        return target;
    }

    public static <T> T copyProperties(Object source, T target) {
        if (source != null) {
            BeanUtils.copyProperties(source, target);
        }
        return target;
    }

    /** As copyProperties(source, target); the caller's context takes no part in the copy. */
    public static <T> T copyProperties(Object source, LansatecCallContext context, T target) {
        return copyProperties(source, target);
    }

    public static <T> List<T> copy(List<?> sources, Class<T> targetClass) {
        List<T> targets = new ArrayList<>();
        if (sources != null) {
            for (Object source : sources) {
                targets.add(copyProperties(source, targetClass));
            }
        }
        return targets;
    }
}
