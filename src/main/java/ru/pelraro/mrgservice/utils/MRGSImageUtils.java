package ru.pelraro.mrgservice.utils;

import android.graphics.Bitmap;

public class MRGSImageUtils {
    // How many times the image exceeds the target, in the dimension where it exceeds it most.
    public static float getScaleFactor(int width, int height, int targetWidth, int targetHeight) {
        return Math.max(width / (float) targetWidth, height / (float) targetHeight);
    }

    // Fits the bitmap inside width x height, keeping its aspect ratio.
    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        float factor = Math.min(width / (float) bitmap.getWidth(), height / (float) bitmap.getHeight());
        int scaledWidth = Math.max(1, Math.round(bitmap.getWidth() * factor));
        int scaledHeight = Math.max(1, Math.round(bitmap.getHeight() * factor));
        return Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
    }
}
