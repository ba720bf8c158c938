package com.welnemex.host;

import com.microsoft.appcenter.analytics.Analytics;
import com.microsoft.appcenter.analytics.EventProperties;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BiConsumer;

/**
 * Stands in for App Center's analytics, which is not started here: each event the app tracks goes
 * to the host, with its properties as values, instead of to App Center.
 */
@Implements(Analytics.class)
public class ShadowAnalytics {
    /**
     * This is volatile because the host sets it on one thread and the app may track events on
     * another. While it is null, events are dropped.
     */
    static volatile BiConsumer<String, Map<String, Object>> tracked;

    @Implementation
    @SuppressWarnings("unchecked")
    protected static void trackEvent(String name, EventProperties properties, int flags) {
        // Sorted by key, so the printed properties have a stable order.
        Map<String, Object> values = new TreeMap<>();
        try {
            Method getProperties = EventProperties.class.getDeclaredMethod("getProperties");
            getProperties.setAccessible(true);
            for (Map.Entry<String, ?> property : ((Map<String, ?>) getProperties.invoke(properties)).entrySet()) {
                // Each stored property is a wrapper; its getValue gives the plain value.
                values.put(property.getKey(), property.getValue().getClass().getMethod("getValue").invoke(property.getValue()));
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        if (tracked != null) {
            tracked.accept(name, values);
        }
    }
}
