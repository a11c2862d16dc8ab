// Stand-in for the BrataLin host framework: makes the instances that the host hands to plug-ins.
package com.bratalin.core;

public class FastOverrides {

    public <T> T newInstance(Class<T> type) {
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + type.getName(), e);
        }
    }
}
