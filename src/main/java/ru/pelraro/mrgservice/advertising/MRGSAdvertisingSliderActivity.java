/*
 * Takes a slider through a static field, then builds a horizontal RecyclerView whose adapter reads
 * the data source, with the controller given to both the snap helper and the adapter. The data
 * source follows the activity through onStart and onStop, and both the close button and back go
 * through the controller.
 */
package ru.pelraro.mrgservice.advertising;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;

import ru.pelraro.mrgservice.advertising.data.MRGSAdvertisingDataSource;
import ru.pelraro.mrgservice.advertising.data.MRGSAdvertisingSlider;
import ru.pelraro.mrgservice.advertising.data.MRGSAdvertisingSliderAdapter;

/**
 * Shows a slider's campaigns as horizontal pages with a close button.
 */
public class MRGSAdvertisingSliderActivity extends Activity {
    private static final String EXTRA_FULLSCREEN = "ru.pelraro.mrgs.advertising.slider.fullscreen";
    // An intent cannot carry the slider, so it is handed over here.
    private static MRGSAdvertisingSlider sSlider;

    private MRGSAdvertisingSliderController _controller;
    private MRGSAdvertisingDataSource _dataSource;

    public static void startActivity(Context context, MRGSAdvertisingSlider slider, boolean fullscreen) {
        // Stored before startActivity so onCreate finds it; a second call before that onCreate
        // replaces the slider the first activity will show.
        sSlider = slider;
        Intent intent = new Intent(context, MRGSAdvertisingSliderActivity.class);
        intent.putExtra(EXTRA_FULLSCREEN, fullscreen);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getBooleanExtra(EXTRA_FULLSCREEN, false)) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // Controller and data source are built on the same slider, read from the static field at
        // creation time.
        _controller = new MRGSAdvertisingSliderController(this, sSlider);
        _dataSource = new MRGSAdvertisingDataSource(sSlider, getCacheDir());

        RecyclerView recyclerView = new RecyclerView(this);
        // Horizontal, in item order.
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        new MRGSAdvertisingSnapHelper(_controller).attachToRecyclerView(recyclerView);
        recyclerView.setAdapter(new MRGSAdvertisingSliderAdapter(_dataSource, _controller));

        Button close = new Button(this);
        close.setText("Close");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _controller.close();
            }
        });

        FrameLayout root = new FrameLayout(this);
        root.addView(recyclerView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Added after the list, so the close button is drawn over it and receives its own taps.
        root.addView(close, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
        setContentView(root);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Started on every onStart and stopped on every onStop, so it runs only while the activity
        // is started.
        _dataSource.onStart();
    }

    @Override
    protected void onStop() {
        // Stopped before super.onStop, mirroring the start after super.onStart.
        _dataSource.onStop();
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // Back is handed to the controller instead of the default finish.
        _controller.close();
    }
}
