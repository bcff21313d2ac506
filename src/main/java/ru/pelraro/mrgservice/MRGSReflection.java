/*
 * Creates an object by class name and calls its public methods by name, logging every failure and
 * returning null rather than throwing.
 */
package ru.pelraro.mrgservice;

import java.lang.reflect.Method;

public class MRGSReflection {

    // A missing class or a failed construction is logged and gives an Instance holding null.
    public static Instance createInstance(String className) {
        Object object = null;
        try {
            // Needs a public no-argument constructor; any Throwable, including linkage errors, is
            // caught here.
            object = Class.forName(className).getConstructor().newInstance();
        } catch (Throwable e) {
            MRGSLog.error("MRGSReflection can not create instance of " + className, e);
        }
        return new Instance(object);
    }

    public static class Instance {
        private final Object mObject;

        Instance(Object object) {
            mObject = object;
        }

        // Failures are logged, not thrown, and give null.
        public Object invokeMethod(String name, Class[] types, Object... args) {
            if (mObject == null) {
                MRGSLog.error("MRGSReflection can not invoke " + name + " on null object");
                return null;
            }
            try {
                // getMethod finds only public methods, inherited ones included, and types must
                // match the declared parameter types exactly, so int.class and Integer.class
                // differ.
                Method method = mObject.getClass().getMethod(name, types);
                return method.invoke(mObject, args);
            } catch (Throwable e) {
                MRGSLog.error("MRGSReflection can not invoke " + name + " on " + mObject.getClass().getName(), e);
                return null;
            }
        }
    }
}
