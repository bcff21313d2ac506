/*
 * Wraps the MyTracker SDK. init creates the tracker with the configured appId, then waits for an
 * open UDID. Once it has one, it fills the tracker parameters, calls initTracker and tells the
 * registered listener that setup is done. Event, launch, activity lifecycle, campaign and purchase
 * calls reach the SDK only while isEnable holds, which also requires Gingerbread or later.
 * Settings arrive through setParam before init, and MRGSMetrics reads forwardMetrics to decide
 * whether to mirror its metrics.
 */
package ru.pelraro.mrgservice;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.my.tracker.MyTracker;
import com.my.tracker.MyTrackerParams;

import java.util.Map;

import org.json.JSONObject;

public class MRGSMyTracker extends MRGSExtSDK {
    /* data */
    private String mAppId;
    /**
     * Starts as true. Once the "forwardMetrics" parameter is given, only the exact string "true"
     * keeps it on.
     */
    private boolean mForwardMetrics = true;
    /**
     * Set inside the UDID callback, so setMyTrackerListener can notify a listener that registers
     * after setup at once.
     */
    private boolean mInitComplete = false;
    private MRGSMyTrackerListener mTrackerListener;

    private static final String CAMPAIGN_RECEIVER_CLASS = "com.my.tracker.campaign.CampaignReceiver";

    @Override
    void init(Context context) {
        super.init(context);
        if (!isEnable()) {
            return;
        }
        // Without an appId no tracker is created and the UDID callback is never requested, so
        // listeners are never notified.
        if (mAppId == null || mAppId.length() <= 0) {
            MRGSLog.error("Fail to initialize MyTracker. AppId in not set!");
            return;
        }
        MyTracker.setDebugMode(isDebug());
        MyTracker.createTracker(mAppId, (Application)context.getApplicationContext());

        // Tracker parameters must be set before initTracker. Automatic purchase tracking is turned
        // off, and purchases go through trackPurchaseEvent here.
        MRGSDevice.CallbackOpenUDID callback = new MRGSDevice.CallbackOpenUDID() {
            @Override
            public void result(String openUDID) {
                MyTrackerParams myTrackerParams = MyTracker.getTrackerParams();
                myTrackerParams.setDefaultVendorAppPackage();
                myTrackerParams.setMrgsAppId(MRGSApplication.instance().getAppId());
                myTrackerParams.setMrgsId(openUDID);
                myTrackerParams.
                        setMrgsUserId(MRGSUsers.instance().getCurrentUserId());
                myTrackerParams.setAutotrackingPurchaseEnabled(false);
                MyTracker.initTracker();
                mInitComplete = true;
                if (null != mTrackerListener) {
                    mTrackerListener.onInitComplete(MRGSMyTracker.this);
                }
            }
        };

        MRGSDevice.instance().getOpenUDID(callback);
    }

    @Override
    protected void setParam(String name, String val) {
        if ("appId".equals(name)) {
            mAppId = val;
        }
        if ("forwardMetrics".equals(name)) {
            mForwardMetrics = val.equals("true");
        }
    }

    @Override
    String getSdkName() {
        return "MyTracker";
    }

    @Override
    boolean isEnable() {
        boolean versionOk = Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
        return super.isEnable() && versionOk;
    }
    /* listener */

    public interface MRGSMyTrackerListener {
        void onInitComplete(MRGSMyTracker myTracker);
    }

    /**
     * Only one listener is kept, so a new one replaces the old. If setup has already finished, the
     * new listener is called at once on the caller's thread.
     */
    public void setMyTrackerListener(MRGSMyTrackerListener listener) {
        mTrackerListener = listener;
        if (mInitComplete) {
            listener.onInitComplete(this);
        }
    }

    void onReceive(Context context, Intent intent) {
        if (isEnable()) {
            // The campaign receiver is looked up by class name through reflection, and a new
            // instance is created for each broadcast.
            MRGSReflection.Instance receiver = MRGSReflection.createInstance(CAMPAIGN_RECEIVER_CLASS);
            receiver.invokeMethod("onReceive", new Class[] {Context.class, Intent.class}, context, intent);
        }
    }

    public void trackEvent(String eventId, Map<String, String> attributes) {
        if (isEnable()) {
            MyTracker.trackEvent(eventId, attributes);
        }
    }

    public void trackLaunchManually(Activity activity) {
        if (isEnable()) {
            MRGSLog.vp("MRGSMyTracker trackLaunchManually");
            MyTracker.trackLaunchManually(activity);
        }
    }

    void onStart(Activity activity) {
        if (isEnable()) {
            MyTracker.onStartActivity(activity);
        }
    }

    void onStop(Activity activity) {
        if (isEnable()) {
            MyTracker.onStopActivity(activity);
        }
    }

    boolean forwardMetrics() {
        return mForwardMetrics;
    }

    void trackPurchaseEvent(String skuDetails, String purchaseData, String signature) {
        // Nothing is sent unless all three strings are non-empty. JSON parse errors and SDK
        // exceptions are caught and logged, and a false result from the SDK is logged as well.
        if (!TextUtils.isEmpty(skuDetails) &&
                !TextUtils.isEmpty(purchaseData) &&
                !TextUtils.isEmpty(signature)) {
            try {
                JSONObject jsonSkuDetails = new JSONObject(skuDetails);
                JSONObject jsonPurchase = new JSONObject(purchaseData);
                boolean success = MyTracker.trackPurchaseEvent(jsonSkuDetails, jsonPurchase, signature);
                if (!success) {
                    MRGSLog.error("MRGSMyTracker:trackPurchaseEvent error sending purchase event");
                }
            } catch (Throwable error) {
                MRGSLog.error("MRGSMyTracker:trackPurchaseEvent Can not parse billing data", error);
            }
        }
    }
}
