/*
 * Starts an activity for one campaign with its data in intent extras, including local file paths
 * computed from the cache directory; onCreate then builds a full-size video or image view with a
 * close button on top. A video path extra selects video mode. Every exit goes through close, which
 * sets the skipped and clicked flags in the broadcast and opens the campaign link on a click.
 */
package ru.pelraro.mrgservice.advertising;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.VideoView;

/**
 * Shows one campaign, its image or its video, with a close button. Closing sends one callback
 * broadcast, which MRGSAdvertImpl reads.
 */
public class MRGSAdvertisingActivity extends Activity {
    private static final String EXTRA_ID = "ru.pelraro.mrgs.advertising.id";
    private static final String EXTRA_LINK = "ru.pelraro.mrgs.advertising.link";
    private static final String EXTRA_IMAGE = "ru.pelraro.mrgs.advertising.image";
    private static final String EXTRA_VIDEO = "ru.pelraro.mrgs.advertising.video";
    private static final String EXTRA_FULLSCREEN = "ru.pelraro.mrgs.advertising.fullscreen";

    private boolean _video;
    private boolean _closed;

    /**
     * A null video path makes onCreate show the cached image.
     */
    public static void showStatic(Context context, MRGSAdvertisingCampaign campaign, boolean fullscreen) {
        show(context, campaign, null, fullscreen);
    }

    public static void showVideo(Context context, MRGSAdvertisingCampaign campaign, boolean fullscreen) {
        show(context, campaign, MRGSAdvertisingUtils.getVideoLocalFilePath(campaign, context.getCacheDir()), fullscreen);
    }

    private static void show(Context context, MRGSAdvertisingCampaign campaign, String videoPath, boolean fullscreen) {
        Intent intent = new Intent(context, MRGSAdvertisingActivity.class);
        // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a context that
        // is not an Activity, such as the application context.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra(EXTRA_ID, campaign.getId());
        intent.putExtra(EXTRA_LINK, campaign.getLink());
        // The image path is sent even for a video campaign; onCreate reads it only in image mode.
        intent.putExtra(EXTRA_IMAGE, MRGSAdvertisingUtils.getImageLocalFilePath(campaign, context.getCacheDir()));
        intent.putExtra(EXTRA_VIDEO, videoPath);
        intent.putExtra(EXTRA_FULLSCREEN, fullscreen);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getBooleanExtra(EXTRA_FULLSCREEN, false)) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        String videoPath = getIntent().getStringExtra(EXTRA_VIDEO);
        _video = videoPath != null;
        FrameLayout root = new FrameLayout(this);
        View content;
        if (_video) {
            VideoView video = new VideoView(this);
            video.setVideoPath(videoPath);
            video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    // Playing to the end counts as neither clicked nor skipped.
                    close(false, false);
                }
            });
            video.start();
            content = video;
        } else {
            ImageView image = new ImageView(this);
            // decodeFile returns null for a missing or unreadable file, leaving the image view
            // empty.
            image.setImageBitmap(BitmapFactory.decodeFile(getIntent().getStringExtra(EXTRA_IMAGE)));
            content = image;
        }
        root.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        // The click goes on the root: older VideoViews do not pass touches to their click listener.
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap anywhere on the content counts as a click and opens the link.
                close(true, false);
            }
        });

        Button closeButton = new Button(this);
        closeButton.setText("Close");
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing counts as skipped only for a video; an image closed this way is neither
                // clicked nor skipped.
                close(false, _video);
            }
        });
        // Added after the content, so the FrameLayout draws it on top and it takes its own taps.
        root.addView(closeButton, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
        setContentView(root);
    }

    @Override
    public void onBackPressed() {
        // Back acts like the close button.
        close(false, _video);
    }

    /**
     * Sends the callback once, whichever of close, back, click and the video's end comes first.
     */
    private void close(boolean clicked, boolean skipped) {
        if (_closed) {
            return;
        }
        // Set before anything else, so an event arriving before finish takes effect sends nothing
        // more.
        _closed = true;
        Intent broadcast = new Intent("ru.pelraro.mrgs.advertising.callback");
        broadcast.putExtra("ru.pelraro.mrgs.advertising.callback.skipped", skipped);
        if (clicked) {
            broadcast.putExtra("ru.pelraro.mrgs.advertising.callback.clicked", true);
            // The campaign id is sent only with a click.
            broadcast.putExtra("campaign_id", getIntent().getStringExtra(EXTRA_ID));
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getIntent().getStringExtra(EXTRA_LINK))));
        }
        // LocalBroadcastManager delivers only to receivers registered in this process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        finish();
    }
}
