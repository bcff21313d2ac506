package ru.pelraro.mrgservice;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class MRGSThreadUtil {
    private static final Executor EXECUTOR = Executors.newCachedThreadPool();

    public static void invokeInBackground(Runnable runnable) {
        EXECUTOR.execute(runnable);
    }

    // Always posted to the main looper, even when called on the main thread.
    public static void invokeInUiThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static Executor getExecutor() {
        return EXECUTOR;
    }
}
