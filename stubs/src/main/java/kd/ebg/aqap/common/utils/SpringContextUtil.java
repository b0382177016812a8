/* Stands in for the host platform: its bean registry, filled by the start. */
package kd.ebg.aqap.common.utils;

import java.util.HashMap;
import java.util.Map;

public class SpringContextUtil {
    private static final Map<Class<?>, Object> BEANS = new HashMap<>();

    public static void register(Object bean) {
        BEANS.put(bean.getClass(), bean);
    }

    public static <T> T getBean(Class<T> type) {
        return type.cast(BEANS.get(type));
    }
}
