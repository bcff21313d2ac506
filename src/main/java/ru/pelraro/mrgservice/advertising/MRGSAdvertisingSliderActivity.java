package ru.pelraro.mrgservice.advertising;

import android.app.Activity;
import android.content.Context;

import ru.pelraro.mrgservice.advertising.data.MRGSAdvertisingSlider;

// PLACEHOLDER: to be written
public class MRGSAdvertisingSliderActivity extends Activity {
    public static void startActivity(Context context, MRGSAdvertisingSlider slider, boolean fullscreen) {
    }
}
