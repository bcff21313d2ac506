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
}
