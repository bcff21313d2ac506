/*
 * Entry point that stores the application context and id, applies settings sections to the two SDK
 * wrappers and starts the transfer manager. Other classes read the stored context through
 * getContext and getSharedPreferences.
 */
package ru.pelraro.mrgservice;

import android.content.Context;
import android.content.SharedPreferences;

public class MRGService {
    private static MRGService sInstance;
    private static volatile Context sContext;

    private final MRGSMyTracker mMyTracker;
    private final MRGSMyComSupport mMyComSupport;

    private MRGService() {
        mMyTracker = new MRGSMyTracker();
        mMyComSupport = new MRGSMyComSupport();
    }

    public static synchronized MRGService instance() {
        if (sInstance == null) {
            sInstance = new MRGService();
        }
        return sInstance;
    }

    public MRGSMyTracker getMyTracker() {
        return mMyTracker;
    }

    public MRGSMyComSupport getMyComSupport() {
        return mMyComSupport;
    }

    public static SharedPreferences getSharedPreferences(String name) {
        // Requires service to have run; before that sContext is null and this call throws
        // NullPointerException.
        return sContext.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    static Context getContext() {
        return sContext;
    }

    // Each call starts from a fresh instance.
    public static void service(Context context, String appId, MRGSMap settings) {
        if (settings == null) {
            settings = new MRGSMap();
        }
        MRGService service = new MRGService();
        synchronized (MRGService.class) {
            // Published only after construction. A later call replaces the instance, so objects
            // taken from an earlier one are no longer the shared ones.
            sInstance = service;
        }
        Context appContext = context.getApplicationContext();
        // The application context is kept so that no Activity is held; the given context is used
        // only when that is null.
        sContext = appContext != null ? appContext : context;
        MRGSApplication.instance()._appId = appId;

        service.mMyTracker.setSettings(section(settings, "MyTracker"));
        service.mMyComSupport.setSettings(section(settings, "MyComSupport"));
        service.mMyTracker.init(sContext);
        service.mMyComSupport.init(sContext);

        // serverUrl must be a String or absent; absent gives a null URL.
        MRGSTransferManager.start((String) settings.get("serverUrl"));
    }

    private static MRGSMap section(MRGSMap settings, String name) {
        Object section = settings.get(name);
        return section instanceof MRGSMap ? (MRGSMap) section : new MRGSMap();
    }
}
