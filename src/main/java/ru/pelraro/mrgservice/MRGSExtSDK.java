/*
 * Base for external SDK wrappers. setSettings records the enable and debug flags and forwards each
 * setting as strings to the subclass's setParam, while init only logs those flags.
 */
package ru.pelraro.mrgservice;

import android.content.Context;

import java.util.Map;

public abstract class MRGSExtSDK {
    private boolean mEnable;
    private boolean mDebug;

    void init(Context context) {
        MRGSLog.v(getSdkName() + " init, enable: " + mEnable + ", debug: " + mDebug);
    }

    protected abstract void setParam(String name, String val);

    abstract String getSdkName();

    boolean isEnable() {
        return mEnable;
    }

    boolean isDebug() {
        return mDebug;
    }

    // Only the string "true" turns enable/debug on; every entry also goes to setParam.
    void setSettings(MRGSMap settings) {
        // Both flags are reset first, so a null map or missing keys leave them false instead of
        // keeping values from an earlier call.
        mEnable = false;
        mDebug = false;
        if (settings == null) {
            return;
        }
        for (Map.Entry<Object, Object> entry : settings.entrySet()) {
            String name = String.valueOf(entry.getKey());
            // String.valueOf turns a null value into the text null, so setParam never receives
            // null.
            String val = String.valueOf(entry.getValue());
            if ("enable".equals(name)) {
                mEnable = "true".equals(val);
            }
            if ("debug".equals(name)) {
                mDebug = "true".equals(val);
            }
            setParam(name, val);
        }
    }
}
