package ru.pelraro.mrgservice.advertising;

import android.app.Activity;
import android.content.Context;

// PLACEHOLDER: to be written
public class MRGSAdvertisingActivity extends Activity {
    public static void showStatic(Context context, MRGSAdvertisingCampaign campaign, boolean fullscreen) {
    }

    public static void showVideo(Context context, MRGSAdvertisingCampaign campaign, boolean fullscreen) {
    }
}
