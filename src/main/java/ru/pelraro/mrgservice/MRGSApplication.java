/*
 * Lazily creates one shared object holding the application id, which MRGService.service writes
 * into the public _appId field.
 */
package ru.pelraro.mrgservice;

public class MRGSApplication {
    private static MRGSApplication sInstance;

    public String _appId;

    public static synchronized MRGSApplication instance() {
        if (sInstance == null) {
            sInstance = new MRGSApplication();
        }
        return sInstance;
    }

    public String getAppId() {
        return _appId;
    }
}
