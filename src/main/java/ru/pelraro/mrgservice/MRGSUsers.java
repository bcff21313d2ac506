/*
 * Lazily created shared holder for the current user id, which stays null until setCurrentUserId is
 * called.
 */
package ru.pelraro.mrgservice;

public class MRGSUsers {
    private static MRGSUsers sInstance;

    private String mCurrentUserId;

    public static synchronized MRGSUsers instance() {
        if (sInstance == null) {
            sInstance = new MRGSUsers();
        }
        return sInstance;
    }

    public String getCurrentUserId() {
        return mCurrentUserId;
    }

    // Called by the game when its user logs in.
    public void setCurrentUserId(String userId) {
        mCurrentUserId = userId;
    }
}
