/*
 * Tracks one slider screen shown in an Activity. The first time a campaign comes into view
 * (position 0 at construction, others when the snap helper reports them), begin and complete
 * events for it are queued for sending. Clicks are ignored until the slider's click delay has
 * passed; an accepted click remembers the campaign and calls close, which opens its link, sends a
 * local broadcast and finishes the activity. The Activity is held weakly, so close does nothing
 * once it has been collected.
 */
package ru.pelraro.mrgservice.advertising;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.util.SparseBooleanArray;

import java.lang.ref.WeakReference;
import java.util.List;

import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSTransferManager;
import ru.pelraro.mrgservice.advertising.data.MRGSAdvertisingSlider;
import ru.pelraro.mrgservice.advertising.requests.AdvertisingBeginRequest;
import ru.pelraro.mrgservice.advertising.requests.AdvertisingCompleteRequest;
import ru.pelraro.mrgservice.advertising.requests.AdvertisingFailedCampaign;

public class MRGSAdvertisingSliderController implements MRGSAdvertisingSnapHelper.OnSnapListener {

    private final MRGSAdvertisingSlider _slider;
    /**
     * Positions already reported, so snapping back to a campaign does not queue its events again.
     */
    private final SparseBooleanArray _showed = new SparseBooleanArray();

    private WeakReference<Activity> _context;
    private long _disableClicksUntil;

    private MRGSAdvertisingCampaign _clickedCampaign;

    public MRGSAdvertisingSliderController(Activity context, MRGSAdvertisingSlider slider) {
        _slider = slider;
        _context = new WeakReference<>(context);
        // The delay is given in seconds and stored as an absolute time in milliseconds; for
        // example, 3 accepts clicks from 3000 ms after construction.
        _disableClicksUntil = System.currentTimeMillis() + 1000 * slider.getClickInSeconds();

        onShowSliderAtPosition(0);
    }

    public void close() {
        final Activity activity = _context.get();

        if (activity != null) {
            Intent broadcast = new Intent("ru.pelraro.mrgs.advertising.callback");
            broadcast.putExtra("ru.pelraro.mrgs.advertising.callback.slider", true);

            // Click extras and the link are added only after an accepted click; a plain close
            // broadcasts just the slider flag.
            if (_clickedCampaign != null) {
                addClickAction(broadcast);
                Intent show = new Intent(Intent.ACTION_VIEW, Uri.parse(_clickedCampaign.getLink()));
                activity.startActivity(show);
            }

            LocalBroadcastManager.getInstance(activity).sendBroadcast(broadcast);
            activity.finish();
        }
    }

    private void onShowSliderAtPosition(int position) {
        List<MRGSAdvertisingCampaign> campaigns = _slider.getCampaigns();
        boolean isShowed = _showed.get(position, false);

        // Positions past the end of the list are ignored and not marked, so they can still count
        // later if the list grows.
        if (!isShowed && position < campaigns.size()) {
            _showed.put(position, true);

            MRGSAdvertisingCampaign campaign = campaigns.get(position);

            sendCampaignShowAction(campaign.getId());
        }
    }

    private void sendCampaignShowAction(String campaignId) {
        // Both events are built and queued together at show time.
        MRGSMap begin = AdvertisingBeginRequest.createRequest(campaignId);
        MRGSMap end = AdvertisingCompleteRequest.createRequest(campaignId);

        MRGSTransferManager.addToSendingBuffer(begin);
        MRGSTransferManager.addToSendingBuffer(end);
    }

    public void sendCampaignFailed(String campaignId, String errorDescription) {
        MRGSMap failedRequest = AdvertisingFailedCampaign.createRequest(campaignId, errorDescription).setStatus("campaign_failed").build();

        MRGSTransferManager.addToSendingBuffer(failedRequest);
    }

    public void onClickSliderAtPosition(int position) {

        // Clicks before _disableClicksUntil are dropped with no feedback and leave the screen
        // open.
        if (System.currentTimeMillis() >= _disableClicksUntil) {
            _clickedCampaign = _slider.getCampaigns().get(position);

            close();
        }
    }

    @Override
    public void onSnapToPosition(int position) {
        onShowSliderAtPosition(position);
    }

    private void addClickAction(Intent broadcast) {
        broadcast.putExtra("ru.pelraro.mrgs.advertising.callback.clicked", true);
        broadcast.putExtra("campaign_id", _clickedCampaign.getId());
    }
}
