/*
 * Checks whether the current user has support tickets and reports the yes-or-no result to one
 * static listener on the main thread. checkTickets runs on a background thread. It signs the
 * project id, user id and secret with md5, requests the support URL, and counts a non-empty JSON
 * list in a 200 response as having tickets. checkTicketsOld instead requests a per-user notify URL
 * that saveInfo stored in shared preferences. Settings reach the instance held by MRGService
 * through setParam or setSecret, while the checking methods are static and read them from that
 * instance.
 */
package ru.pelraro.mrgservice;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;

public class MRGSMyComSupport extends MRGSExtSDK {
    private static final String PREFERENCE_NAME = "mrgservice.mycom.support.preferences";
    private static final String NOTIFY_URL_PREFIX = "notify_url_";
    private static final String SUPPORT_URL = "https://widget.support.my.com/notification/?";
    /**
     * Shared by all callers and replaced by each setTicketListener call; while it is null, results
     * are dropped.
     */
    private static MRGSMyComSupport.TicketListener mListener;
    public static void setTicketListener(TicketListener listener) {
        mListener = listener;
    }

    /** Check user tickets using the notify url saved for the current user.
     *
     */
    @Deprecated
    public static void checkTicketsOld(final Context context) {
        // The user lookup and the request both run off the calling thread. A missing user id or
        // saved URL ends the check without calling the listener.
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            public void run() {
                String userId = MRGSUsers.instance().getCurrentUserId();
                if (userId == null || userId.length() == 0) {
                    return;
                }
                MRGSMyComSupport.Info info = tryGetInfo(context, userId);
                if (info == null || info.notifyUrl == null || info.notifyUrl.length() == 0) {
                    return;
                }
                MRGSLog.v("MyComSupport checkTickets for userId: " + userId + " fromPath: " + info.notifyUrl);
                MRGSRestClient client = new MRGSRestClient(info.notifyUrl);
                try {
                    client.Execute(MRGSRestClient.RequestMethod.GET, false);
                    // Any 200 status counts as having tickets, and the response body is not read.
                    invokeListener(context, client.getResponseCode() == 200);
                } catch (UnsupportedEncodingException ex) {
                    // Only this exception is caught here, and on failure the listener is not
                    // called.
                    MRGSLog.error("Fail to check user tickets in My.com support");
                }
            }
        });
    }

    public static void checkTickets(final Context context) {
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            public void run() {
                String userId = MRGSUsers.instance().getCurrentUserId();
                if (userId == null || userId.length() == 0) {
                    return;
                }
                // When no projectId was configured, the application's app id is used instead.
                // Without a secret the check stops before it sends any request.
                String projectId = MRGService.instance().getMyComSupport().getProjectId();
                if (TextUtils.isEmpty(projectId)) {
                    projectId = MRGSApplication.instance()._appId;
                }
                String innerSecret = MRGService.instance().getMyComSupport().getSecret();
                if (TextUtils.isEmpty(innerSecret)) return;
                String authenticationType = "1";
                // The signature is md5 of the plain concatenation "1" + projectId + userId +
                // secret. For example, project "42", user "7" and secret "s" hash the string
                // "1427s".
                String sig = MRGS.md5(authenticationType + projectId + userId + innerSecret);

                // _supportUrl starts as SUPPORT_URL and can be replaced by the "supportUrl"
                // parameter. Uri.Builder encodes each of the four query values.
                Uri.Builder builder = Uri.parse(MRGService.instance().getMyComSupport()._supportUrl).buildUpon();
                builder.appendQueryParameter("authentication_type", authenticationType);
                builder.appendQueryParameter("project_id", projectId);
                builder.appendQueryParameter("user_id", userId);
                builder.appendQueryParameter("sig", sig);

                Uri uri = builder.build();
                MRGSRestClient client = new MRGSRestClient(uri.toString());
                String data = null;
                try {
                    client.Execute(MRGSRestClient.RequestMethod.GET, false);
                    boolean hasTickets = false;
                    // A non-200 status, an empty body, or a null or empty parsed list all give
                    // false, and the listener still receives that result.
                    if (client.getResponseCode() == 200) {
                        data = client.getResponse();

                        if (!TextUtils.isEmpty(data)) {
                            MRGSList tickets = MRGSJson.listWithString(data);
                            hasTickets = tickets != null && tickets.size() > 0;
                        }
                    }

                    invokeListener(context, hasTickets);

                } catch (Throwable ex) {
                    MRGSLog.vp("Fail to check user tickets in My.com support: " + data);
                }
            }
        });
    }

    /**
     * The delay is in milliseconds, as Handler.postDelayed takes it. The wait happens on the main
     * looper, and checkTickets then moves the work to a background thread.
     */
    public static void checkTicketsWithDelay(final Context context, int delay) {
        Handler handler = new Handler(Looper.getMainLooper());
        Runnable delayedRunnable = new Runnable() {
            public void run() {
                checkTickets(context);
            }
        };
        handler.postDelayed(delayedRunnable, delay);
    }

    /**
     * Each user gets one entry, keyed "notify_url_" + userId, so saving again for the same user
     * overwrites that URL. With no user id, nothing is stored.
     */
    static void saveInfo(Info info) {
        if (info.userId == null || info.userId.length() == 0) {
            return;
        }
        MRGSLog.v("MyComSupport save info for userId: " + info.userId + " with path: " + info.notifyUrl);
        SharedPreferences prefs = MRGService.getSharedPreferences(PREFERENCE_NAME);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(NOTIFY_URL_PREFIX + info.userId, info.notifyUrl);
        editor.apply();
    }

    private static Info tryGetInfo(Context context, String userId) {
        MRGSLog.v("MyComSupport tryGetInfo for userId: " + userId);
        if (userId == null || userId.length() == 0) {
            return null;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        String urlKey = NOTIFY_URL_PREFIX + userId;
        // Returns null only when the key is absent. A stored empty string still gives an Info with
        // an empty URL, which checkTicketsOld then rejects.
        if (!prefs.contains(urlKey)) {
            MRGSLog.v("MyComSupport tryGetInfo there is no url for userId: " + userId);
            return null;
        }
        MRGSLog.v("MyComSupport tryGetInfo url " + prefs.getString(urlKey, ""));
        return new Info(userId, prefs.getString(urlKey, ""));
    }

    /**
     * The callback is posted to the context's main looper. The posted runnable reads mListener
     * when it runs, not when it is posted.
     */
    private static void invokeListener(final Context context, final boolean hasNotifications) {
        if (mListener == null) return;

        Handler mainHandler = new Handler(context.getMainLooper());

        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                mListener.onTicketResponse(hasNotifications);
            }
        };

        mainHandler.post(myRunnable);
    }

    @Override
    protected void setParam(String name, String val) {
        // Names other than projectId, secret and supportUrl are ignored.
        if (name.equals("projectId")) {
            _projectId = val;
        }
        if (name.equals("secret")) {
            _secret = val;
        }
        if (name.equals("supportUrl")) {
            _supportUrl = val;
        }
    }

    private String _projectId;
    private String _secret;
    private String _supportUrl = SUPPORT_URL;

    public interface TicketListener {
        void onTicketResponse(boolean hasTickets);
    }

    @Override
    String getSdkName() {
        return "MyComSupport";
    }

    public String getProjectId() {
        return _projectId;
    }

    public String getSecret() {
        return _secret;
    }

    /**
     * This static entry point stores the secret on the shared instance, and checkTickets reads it
     * on its next run.
     */
    public static void setSecret(String secret) {
        MRGService.instance().getMyComSupport().setSecretInternal(secret);
    }

    private void setSecretInternal(String secret) {
        this._secret = secret;
    }

    /**
     * Pairs a user id with that user's notify URL so they can be saved and loaded together.
     */
    static final class Info {
        final String userId;
        final String notifyUrl;

        public Info(String userId, String notifyUrl) {
            this.userId = userId;
            this.notifyUrl = notifyUrl;
        }
    }
}
