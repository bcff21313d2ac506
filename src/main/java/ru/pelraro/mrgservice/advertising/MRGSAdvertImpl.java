/*
 * Runs one advertising slot: it asks the server for a campaign or a slider, downloads its files,
 * shows them and reports what the user did. loadContent or loadContentForceCampaign only queue a
 * check request on MRGSTransferManager. processContentCheck, given the check answer, stores the
 * campaign or slider and starts the loader, which writes into the context's cache directory and
 * answers through onContentLoaded or onContentLoadingFailed; these forward to the load delegate on
 * the UI thread. showContent checks that the files still exist, registers a local broadcast
 * receiver and starts an activity, and that receiver handles the click and completion callbacks.
 * Shared preferences remember a campaign being shown, so a show that never completed is reported
 * on the next load.
 */
package ru.pelraro.mrgservice.advertising;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

import ru.pelraro.mrgservice.MRGSDevice;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSThreadUtil;
import ru.pelraro.mrgservice.MRGSTransferManager;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.advertising.data.MRGSAdvertisingSlider;
import ru.pelraro.mrgservice.advertising.requests.AdevertisingShowRollerRequest;
import ru.pelraro.mrgservice.advertising.requests.AdvertisingBeginRequest;
import ru.pelraro.mrgservice.advertising.requests.AdvertisingCheckRequest;
import ru.pelraro.mrgservice.advertising.requests.AdvertisingClickAction;
import ru.pelraro.mrgservice.advertising.requests.AdvertisingCompleteRequest;
import ru.pelraro.mrgservice.advertising.requests.AdvertisingFailedCampaign;
import ru.pelraro.mrgservice.advertising.requests.AdvertisingTestChecktRequest;
import ru.pelraro.mrgservice.advertising.requests.AdvertisingUncompletedRequest;
import ru.pelraro.mrgservice.utils.MRGSPair;

public class MRGSAdvertImpl implements MRGSAdvert, MRGSAdvertisingLoader.MRGSAdvertisingLoadingDelegate {
    /**
     * Held weakly and checked for null on every use; once the context is gone, canShowContent
     * returns false and loading or deleting files is skipped without any delegate callback.
     */
    private WeakReference<Context> context;
    private MRGSAdvert.ShowDelegate showDelegate;
    private MRGSAdvert.LoadDelegate loadDelegate;

    /**
     * Both can be set at the same time, because each process method replaces only its own field.
     * The show path prefers the slider, and each is cleared only by its own completion handler.
     */
    private MRGSAdvertisingCampaign _campaign;
    private MRGSAdvertisingSlider _slider;
    /**
     * Sent with each check request; loadContentForceCampaign overwrites both, so later plain
     * loadContent calls keep the forced values.
     */
    private boolean onlyVideo;
    private boolean roller;
    private int contentId;
    /**
     * Registered with MRGSTransferManager in the constructor and sent as the advertising id in
     * both check requests.
     */
    private int id;


    private MRGSAdvertisingLoader loader;

    /**
     * Handles one callback per show. A click is reported before completion. The slider extra
     * decides whether the slider path or the campaign path runs, and it defaults to the campaign
     * path with skipped false when extras are absent.
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("ru.pelraro.mrgs.advertising.callback")) {
                boolean finishSlider = intent.getBooleanExtra("ru.pelraro.mrgs.advertising.callback.slider", false);
                String campaignId = intent.getStringExtra("campaign_id");
                if (intent.getBooleanExtra("ru.pelraro.mrgs.advertising.callback.clicked", false)) {
                    advertisingClicked(campaignId);
                }
                if (finishSlider) {
                    sliderComplete();
                } else {
                    boolean skipped = intent.getBooleanExtra("ru.pelraro.mrgs.advertising.callback.skipped", false);
                    campaignComplete(skipped);
                }
            }
            // Unregistering after the first intent keeps the receiver live only from showContent
            // until that single callback.
            unRegisterReceiver();
        }
    };

    public MRGSAdvertImpl(final Context context, final boolean onlyVideo, final boolean roller, int id) {
        MRGSLog.vp("MRGSAdvertImpl " + onlyVideo + "id: " + id + "has context: " + (context != null ? "yes" : "no"));
        loader = new MRGSAdvertisingLoader(this);
        this.context = new WeakReference<>(context);
        this.onlyVideo = onlyVideo;
        this.id = id;
        this.roller = roller;
        MRGSTransferManager.registerAdvert(id, this);
    }

    public void setLoadDelegate(final MRGSAdvert.LoadDelegate loadDelegate) {
        this.loadDelegate = loadDelegate;
    }

    public void setShowDelegate(final MRGSAdvert.ShowDelegate showDelegate) {
        this.showDelegate = showDelegate;
    }

    /**
     * Returns once the request is queued; the load delegate learns the outcome later through the
     * loader callbacks.
     */
    public void loadContent() {
        MRGSLog.function();
        MRGSLog.vp("MRGSAdvertImpl.loadContent only video: " + onlyVideo + " id: " + id);
        // A saved id means showCampaign stored it and campaignComplete never cleared it, for
        // example because the process ended mid-show. It is reported once and then removed.
        String uncompletedCampaign = getShowCampaign();
        if (uncompletedCampaign != null) {
            reportUncompletedCampaign(uncompletedCampaign);
            resetShowCampaign();
        }

        MRGSMap request = new AdvertisingCheckRequest.Builder()
                .addAdvertisingId(id)
                .enableSlider(roller)
                .checkOnlyVideo(onlyVideo)
                .build();
        MRGSTransferManager.addToSendingBuffer(request);
    }

    /**
     * Same flow as loadContent, but it sends a test check request naming the campaign to force.
     */
    public void loadContentForceCampaign(final int campaignForceId, final boolean roller, final boolean onlyVideo) {
        MRGSLog.function();
        this.roller = roller;
        this.onlyVideo = onlyVideo;
        MRGSLog.vp("MRGSAdvertImpl.loadContentForceCampaign: " + campaignForceId + " roller: " + roller + " only video: " + onlyVideo + " id: " + id);
        String uncompletedCampaign = getShowCampaign();
        if (uncompletedCampaign != null) {
            reportUncompletedCampaign(uncompletedCampaign);
            resetShowCampaign();
        }

        MRGSMap request = new AdvertisingTestChecktRequest.Builder()
                .addAdvertisingId(id)
                .enableSlider(roller)
                .setCampaignId(campaignForceId)
                .checkOnlyVideo(onlyVideo)
                .build();
        MRGSTransferManager.addToSendingBuffer(request);
    }

    /**
     * Requires _campaign to be non-null. The preferences file and key are fixed strings, so every
     * instance shares one slot and a newer show overwrites an older pending id.
     */
    private void saveShowCampaign() {
        SharedPreferences sharedPreferences = MRGService.getSharedPreferences("MRGSAdvertising");
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("MRGSAdvertisingShowCampaign", _campaign.getId());
        editor.apply();
    }

    private void resetShowCampaign() {
        SharedPreferences sharedPreferences = MRGService.getSharedPreferences("MRGSAdvertising");
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove("MRGSAdvertisingShowCampaign");
        editor.apply();
    }

    /**
     * Returns null when no show is pending.
     */
    private String getShowCampaign() {
        SharedPreferences sharedPreferences = MRGService.getSharedPreferences("MRGSAdvertising");
        return sharedPreferences.getString("MRGSAdvertisingShowCampaign", null);
    }

    private void reportUncompletedCampaign(final String campaignId) {
        MRGSLog.function();
        MRGSMap request = AdvertisingUncompletedRequest.createRequest(campaignId);
        MRGSTransferManager.addToSendingBuffer(request);
    }

    private void sendCampaignShowAction(final String campaignId) {
        MRGSLog.function();
        MRGSMap request = AdvertisingBeginRequest.createRequest(campaignId);
        MRGSTransferManager.addToSendingBuffer(request);
    }
    private void sendSliderShowAction(final String sliderId) {
        MRGSLog.function();
        MRGSMap request = AdevertisingShowRollerRequest.createRequest(sliderId);
        MRGSTransferManager.addToSendingBuffer(request);
    }

    /**
     * Checks run in order: live context, loader availability, then the slider before the campaign.
     * If content was loaded but its files are gone from the cache, a failure report is queued and
     * false is returned. Each such call queues another report, including the call made from
     * showContent.
     */
    public boolean canShowContent() {
        MRGSLog.function();
        Context context = this.context.get();
        if (context == null) {
            return false;
        }
        if (loader.isContentAvailable()) {
            if (_slider != null) {
                if (loader.exists(_slider, context.getCacheDir())) {
                    return true;
                } else {
                    MRGSMap failed_campaign = AdvertisingFailedCampaign
                            .createRequest(_slider.getId(), "Error showing slider. Content was loaded, but now there is no files")
                            .setStatus("slider_no_files")
                            .build();
                    MRGSTransferManager.addToSendingBuffer(failed_campaign);
                }
            } else if (_campaign != null) {
                if (loader.exists(_campaign, context.getCacheDir())) {
                    return true;
                } else {
                    MRGSMap failed_campaign = AdvertisingFailedCampaign
                            .createRequest(_campaign.getId(), "Error showing campaign. Content was loaded, but now there is no files")
                            .setStatus("campaign_no_files")
                            .build();
                    MRGSTransferManager.addToSendingBuffer(failed_campaign);
                }
            }
        }
        return false;
    }

    public void showContent(int flags) {
        MRGSLog.function();
        // Read before canShowContent, which returns false for a null context, so the branches
        // below only run with a non-null context.
        Context context = this.context.get();
        if (canShowContent()) {
            // Registered only when something is shown, so that its callback can unregister it.
            registerReceiver();
            if (_slider != null) {
                showSlider(context, flags);
            } else if (_campaign != null){
                showCampaign(context, flags);
            }
        }
    }

    private void showCampaign(final Context context, int flags) {
        // The show action is queued and the id persisted before the activity starts, so a show cut
        // short is still reported as uncompleted by the next load.
        sendCampaignShowAction(_campaign.getId());
        saveShowCampaign();
        // SHOW_FULLSCREEN is 1: flags 0 gives non-fullscreen, while flags 1 or 3 give fullscreen,
        // because only that bit is tested.
        boolean fullscreen = (flags & SHOW_FULLSCREEN) != 0;
        if (_campaign.getType().equals(MRGSAdvertisingCampaign.ContentType.VIDEO)) {
            MRGSAdvertisingActivity.showVideo(context, _campaign, fullscreen);
        } else {
            MRGSAdvertisingActivity.showStatic(context, _campaign, fullscreen);
        }
    }

    private void showSlider(final Context context, int flags) {
        // Unlike a campaign, the slider id is not persisted, so an interrupted slider show is
        // never reported as uncompleted.
        sendSliderShowAction(_slider.getId());
        boolean fullscreen = (flags & SHOW_FULLSCREEN) != 0;
        MRGSAdvertisingSliderActivity.startActivity(context, _slider, fullscreen);
    }

    public void showContent() {
        // The no-argument form always asks for fullscreen.
        showContent(SHOW_FULLSCREEN);
    }

    // ====================================================================
    // MRGSAdvertisingLoadingDelegate methods
    // ====================================================================

    @Override
    public void onContentLoaded() {
        MRGSLog.vp("MRGSAdvertising content loaded");
        // When the loader reports no available content, neither delegate method is called, so the
        // caller receives no callback for this load.
        if (loader.isContentAvailable()) {
            MRGSThreadUtil.invokeInUiThread(new Runnable() {
                @Override
                public void run() {
                    // The delegate is read when the runnable runs on the UI thread, so a delegate
                    // set after posting is the one called.
                    if (loadDelegate != null) {
                        loadDelegate.onAdvertisingLoaded();
                    }
                }
            });
        }
    }

    @Override
    public void onContentLoadingFailed(MRGSAdvertisingLoader.LoadingStatus error) {
        MRGSLog.error("MRGSAdvertising can not load content " + error);
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                if (loadDelegate != null) {
                    loadDelegate.onAdvertisingLoadingError();
                }
            }
        });
    }

    // ====================================================================
    // BroadcastReceiver
    // ====================================================================

    private void registerReceiver() {
        Context context = this.context.get();
        if (context != null) {
            // Removing any earlier registration first means two showContent calls leave one
            // registration rather than two that would each handle the callback.
            LocalBroadcastManager.getInstance(context).unregisterReceiver(broadcastReceiver);
            IntentFilter filter = new IntentFilter("ru.pelraro.mrgs.advertising.callback");
            LocalBroadcastManager.getInstance(context).registerReceiver(broadcastReceiver, filter);
        }
    }

    private void unRegisterReceiver() {
        Context context = this.context.get();
        if (context != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(broadcastReceiver);
        }
    }

    // ====================================================================
    // Content processing
    // ====================================================================

    public void processContentCheck(final MRGSMap advertising_info, boolean isSlider) {
        // The flag picks which parser reads the map; a null parse result is only logged by the
        // process methods.
        if (isSlider == false) {
            processCampaign(
                    MRGSAdvertisingCampaign.fromMRGSMap(advertising_info)
            );
        } else {
            processSlider(
                    MRGSAdvertisingSlider.fromMRGSMap(advertising_info)
            );
        }
    }

    public void processCampaign(MRGSAdvertisingCampaign campaign) {
        if (campaign != null) {
            // Assigned before loading starts, so canShowContent checks this campaign from now on,
            // even before its files arrive.
            _campaign = campaign;
            // The chosen image path and URL are used here only for the log line.
            MRGSPair<String, String> imagePair = MRGSAdvertisingUtils.getSuitableImagePath(_campaign,
                    MRGSDevice.instance().getApplicationWidth(),
                    MRGSDevice.instance().getApplicationHeight());

            MRGSLog.vp("MRGSAdvertising processContent for campaign: " + imagePair.second +
                    ", id: " + _campaign.getId() + ", url: " + imagePair.first);
            Context context = this.context.get();
            if (context != null) {
                File externalDir = context.getCacheDir();
                // Download results come back through onContentLoaded or onContentLoadingFailed.
                loader.loadContent(_campaign, externalDir);
            }
        } else {
            MRGSLog.vp("MRGSAdvertising processContent for campaign: empty or incorrect");
        }
    }

    public void processSlider(MRGSAdvertisingSlider slider) {
        if (slider != null) {
            _slider = slider;
            MRGSLog.vp("MRGSAdvertising processContent for slider id: " + _slider.getId());
            Context context = this.context.get();
            if (context != null) {
                File externalDir = context.getCacheDir();
                loader.loadContent(_slider, externalDir);
            }
        } else {
            MRGSLog.vp("MRGSAdvertising processContent for slider: empty or incorrect");
        }
    }

    private void sliderComplete() {
        MRGSLog.function();
        if (_slider != null) {
            MRGSLog.vp("MRGSAdvertising sliderComplete id: " + _slider.getId());
            // Files of every campaign inside the slider are deleted, since the slider is finished
            // as a whole.
            List<MRGSAdvertisingCampaign> campaigns = _slider.getCampaigns();
            for (MRGSAdvertisingCampaign campaign : campaigns) {
                deleteCampaignResources(campaign);
            }
            _slider = null;
        }
        if (showDelegate != null) {
            // A slider finish is always reported as not skipped.
            showDelegate.onAdvertisingFinished(false);
        }
    }

    private void deleteCampaignResources(MRGSAdvertisingCampaign campaign) {
        Context context = this.context.get();
        if (context != null) {
            File externalDir = context.getCacheDir();
            loader.removeContent(campaign, externalDir);
        }
    }

    private void campaignComplete(boolean isSkipped) {
        if (_campaign != null) {
            // Clearing the saved id first stops the next loadContent from reporting this campaign
            // as uncompleted.
            resetShowCampaign();
            MRGSLog.vp("MRGSAdvertising campaignComplete id: " + _campaign.getId() + " skipped: " + isSkipped);
            // The complete request is queued even when the user skipped; the skipped flag only
            // reaches the delegate.
            MRGSMap request = AdvertisingCompleteRequest.createRequest(_campaign.getId());
            MRGSTransferManager.addToSendingBuffer(request);
            deleteCampaignResources(_campaign);
            if (showDelegate != null) {
                showDelegate.onAdvertisingFinished(isSkipped);
            }
            _campaign = null;
        } else if (showDelegate != null) {
            showDelegate.onAdvertisingFinished(isSkipped);
        }
    }

    private void advertisingClicked(final String id) {
        MRGSLog.vp("MRGSAdvertising advertisingClicked id: " + id);
        // The id comes from the intent's campaign_id extra and is null when that extra is missing.
        MRGSMap request = AdvertisingClickAction.createRequest(id);
        MRGSTransferManager.addToSendingBuffer(request);
    }


}
