// Stand-in for the BrataLin host framework: one shared settings instance per class, made on first use.
package com.bratalin.core;

import com.bratalin.interfaces.IFastConfig;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BrataLin {

    private static final FastOverrides OVERRIDES = new FastOverrides();

    private static final Map<Class<?>, Object> CONFIGS = new ConcurrentHashMap<>();

    public static <T extends IFastConfig> T getConfig(Class<T> type) {
        return type.cast(CONFIGS.computeIfAbsent(type, OVERRIDES::newInstance));
    }

    public static FastOverrides getOverrides() {
        return OVERRIDES;
    }
}
