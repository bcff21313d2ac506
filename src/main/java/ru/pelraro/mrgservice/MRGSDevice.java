/*
 * Gives a per-installation random id kept in shared preferences, and the display size in pixels.
 * getOpenUDID reads or creates the id on the caller's thread and delivers it to the main thread
 * through MRGSThreadUtil.
 */
package ru.pelraro.mrgservice;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class MRGSDevice {
    private static final String PREFERENCE_NAME = "mrgservice.device";
    private static final String OPEN_UDID_KEY = "openudid";

    private static MRGSDevice sInstance;

    public interface CallbackOpenUDID {
        void result(String openUDID);
    }

    public static synchronized MRGSDevice instance() {
        if (sInstance == null) {
            sInstance = new MRGSDevice();
        }
        return sInstance;
    }

    // The id is made once and kept; the callback is always posted to the main thread.
    public void getOpenUDID(final CallbackOpenUDID callback) {
        // Read before posting, so preference access runs on the caller's thread and only the
        // callback runs on the main thread.
        final String openUDID = readOpenUDID();
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                callback.result(openUDID);
            }
        });
    }

    /**
     * Synchronized so that concurrent first calls on this object create and store one UUID, not
     * two. MRGService.service must have set the context first, because getSharedPreferences uses
     * it directly.
     */
    private synchronized String readOpenUDID() {
        SharedPreferences prefs = MRGService.getSharedPreferences(PREFERENCE_NAME);
        String openUDID = prefs.getString(OPEN_UDID_KEY, null);
        if (openUDID == null) {
            openUDID = UUID.randomUUID().toString();
            prefs.edit().putString(OPEN_UDID_KEY, openUDID).apply();
        }
        return openUDID;
    }

    public int getApplicationWidth() {
        Context context = MRGService.getContext();
        // Returns 0 until MRGService.service has stored a context.
        return context != null ? context.getResources().getDisplayMetrics().widthPixels : 0;
    }

    public int getApplicationHeight() {
        Context context = MRGService.getContext();
        return context != null ? context.getResources().getDisplayMetrics().heightPixels : 0;
    }
}
