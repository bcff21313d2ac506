/*
 * Shows an HTML consent page in a full-window WebView and reports the user's choice to an
 * MRGSGDPRDelegate. setFullscreen must be called before the dialog is first shown, because
 * onCreate reads it while it builds a FrameLayout with the WebView under a centred spinner.
 * onCreate then loads the HTML against a fixed base URL. The WebViewClient keeps URLs with that
 * prefix in the page, sends other URLs to external apps, and checks each page start for the
 * agreement markers. Back presses and load errors dismiss the dialog and report a close, and
 * agreement dismisses it and reports acceptance.
 */
package ru.pelraro.mrgservice.gdpr;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.io.IOException;

import ru.pelraro.mrgservice.MRGSGDPR;
import ru.pelraro.mrgservice.MRGSLog;

public class MRGSGDPRDialog extends Dialog {

    private final Activity mActivity;
    private final String mData;

    /**
     * One static params object is shared by the WebView of every instance and makes it fill the
     * frame.
     */
    private static final FrameLayout.LayoutParams MATCH = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT);

    private static final String ERROR_MESSAGE_DEFAULT = "Fail to load page";
    private static final String ERROR_TITLE_DEFAULT = "Connection error";
    private static final String ERROR_BUTTON_DEFAULT = "OK";

    private String mErrorMessage = ERROR_MESSAGE_DEFAULT;
    private String mErrorTitle = ERROR_TITLE_DEFAULT;
    private String mErrorButton = ERROR_BUTTON_DEFAULT;
    private boolean mFullscreen;

    private WebView mWebView;
    private ProgressBar mProgress;

    /**
     * Set by dismiss and cleared in onCreate, so handleError ignores errors only after this dialog
     * has been closed.
     */
    private boolean mAlreadyDismissed;

    /**
     * Volatile because the delayed runnable in setProgress reads it, and the most recent
     * setProgress value decides whether that runnable hides the spinner.
     */
    private volatile boolean mInProgress;

    private MRGSGDPR.MRGSGDPRDelegate mListener;

    private boolean mPageLoaded = false;

    /**
     * mData is the HTML markup itself, not a URL; the translucent no-title theme lets the window
     * cover the activity.
     */
    public MRGSGDPRDialog(Activity activity, String data) {
        super(activity, android.R.style.Theme_Translucent_NoTitleBar);
        mActivity = activity;
        mData = data;
    }

    public void setListener(MRGSGDPR.MRGSGDPRDelegate listener) {
        mListener = listener;
    }

    public void setErrorMessage(String errorMessage) {
        mErrorMessage = errorMessage;
    }

    public void setErrorTitle(String errorTitle) {
        mErrorTitle = errorTitle;
    }

    public void setErrorButton(String errorButton) {
        mErrorButton = errorButton;
    }

    public void setFullscreen(boolean fullscreen) {
        mFullscreen = fullscreen;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MRGSLog.vp("MRGSGDPRDialog Dialog onCreate");
        // Reset here so a dialog that is shown again after a dismiss reacts to errors again.
        mAlreadyDismissed = false;

        // requestWindowFeature has to run before setContentView, which is called below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        if (mFullscreen) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

            // System UI flags hide the status and navigation bars from API 16 on, and immersive
            // mode is added from API 19 on.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            {
                int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE;

                getWindow().getDecorView().setSystemUiVisibility(uiOptions);
            }
        }

        FrameLayout content = new FrameLayout(getContext());

        content.setBackgroundColor(Color.WHITE);

        // The WebView is added first, so the progress bar, added second, draws on top of it.
        addWebView(content);
        addProgressBar(content);

        // The WebView stays hidden and the spinner shows from before the load starts until
        // onPageFinished calls setProgress(false).
        setProgress(true);
        setContentView(content);
        loadData();
        // Below KitKat the WebView renders in a software layer.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            mWebView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        }
    }

    @Override
    public void onBackPressed() {
        // The dialog is dismissed first and then the delegate hears a close through
        // errorShowingAgreement, the same callback used for load errors.
        dismiss();
        invokeListenerClose();
    }

    @Override
    public void dismiss() {
        // Setting the flag before stopLoading makes handleError ignore any error reported while
        // loading stops.
        mAlreadyDismissed = true;
        mWebView.stopLoading();
        super.dismiss();
    }

    @SuppressLint({ "SetJavaScriptEnabled", "AddJavascriptInterface" })
    private void addWebView(ViewGroup content) {
        mWebView = new WebView(getContext());

        mWebView.setVerticalScrollBarEnabled(true);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setWebViewClient(new SupportWebViewClient());
        mWebView.setWebChromeClient(new SupportWebChromeClient());
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.setLayoutParams(MATCH);
        content.addView(mWebView);
    }

    private void addProgressBar(ViewGroup content) {
        mProgress = new ProgressBar(getContext());

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;

        mProgress.setLayoutParams(layoutParams);
        content.addView(mProgress);
    }

    /**
     * Showing the spinner takes effect at once. Hiding it is posted 50 ms later on the main
     * looper, and the runnable checks mInProgress again, so a setProgress(true) within those 50 ms
     * keeps the spinner up.
     */
    private void setProgress(boolean state) {
        mInProgress = state;

        if (state) {
            mProgress.setVisibility(View.VISIBLE);
            mWebView.setVisibility(View.INVISIBLE);
        } else {
            Handler handler = new Handler(Looper.getMainLooper());

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!mInProgress) {
                        mProgress.setVisibility(View.INVISIBLE);
                        mWebView.setVisibility(View.VISIBLE);
                    }
                }
            }, 50);
        }
    }

    private void loadData() {
        // The base URL gives the inline HTML an origin with the same prefix that
        // shouldOverrideUrlLoading treats as internal, so relative links resolve under it and stay
        // in the WebView.
        mWebView.loadDataWithBaseURL("http://mrgsgdpr", mData, "text/html", "utf-8", null);
    }

    /**
     * Runs on the main thread: it blanks the page, reports a close and dismisses; once the dialog
     * is already dismissed it does nothing.
     */
    private void handleError(final Exception ex) {
        if (mAlreadyDismissed) {
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mWebView.loadUrl("about:blank");
                invokeListenerClose();
                dismiss();
            }
        });
    }

    private void showErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        builder.setTitle(mErrorTitle);
        builder.setMessage(mErrorMessage);
        builder.setPositiveButton(mErrorButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dismiss();
            }
        });

        builder.create().show();
    }

    /**
     * Runs the task at once when called on the main thread and otherwise posts it to the main
     * looper.
     */
    private void runOnUiThread(Runnable r) {
        Looper looper = Looper.getMainLooper();
        if (looper.getThread() == Thread.currentThread()) {
            r.run();
        } else {
            Handler handler = new Handler(looper);
            handler.post(r);
        }
    }

    private class SupportWebChromeClient extends WebChromeClient {

        @Override
        public boolean onConsoleMessage(ConsoleMessage cnsl) {
            // Each page console message is logged as level followed by text, for example "ERROR -
            // x is undefined".
            String format = String.format("%s - %s", cnsl.messageLevel(), cnsl.message());
            MRGSLog.vp("MRGSGDPR Console " + format);
            return super.onConsoleMessage(cnsl);
        }
    }

    private class SupportWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false lets the WebView load the URL itself, and returning true means the
            // URL was handled here.
            if (url.startsWith("http://mrgsgdpr")) {

                return false;
            } else {
                //open any other url in an external app

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    // If no installed app can open the URL, the failure is logged and true is
                    // still returned, so the consent page stays as it is.
                    getContext().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    MRGSLog.error("MRGSGDPR no app opens url: " + url, e);
                }
                return true;
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            // Each navigation start is checked, so the agreement is detected as soon as the page
            // requests a URL that carries the markers.
            dismissIfNeeded(url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            mPageLoaded = true;
            super.onPageFinished(view, url);
            setProgress(false);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Uses the older overload that takes an int error code, and wraps the description and
            // code as an IOException, for example "net::ERR_FAILED (-1)".
            handleError(new IOException(description + " (" + errorCode + ")"));
        }

        private void dismissIfNeeded(String url) {
            boolean agreed = url.contains("checkboxAgree");
            boolean advertising = url.contains("checkboxContact");

            if (agreed) {
                // The dialog is dismissed before the listener runs, so the delegate sees it
                // already closed.
                dismiss();
                invokeListenerAccept(advertising);
            }
        }
    }

    /**
     * Called on back press and on load errors; if no listener is set, nothing is reported.
     */
    private void invokeListenerClose() {
        if (mListener != null) {
            mListener.errorShowingAgreement();
        }
    }

    private void invokeListenerAccept(boolean advertising) {
        if (mListener != null) {
            mListener.userHasAcceptedGDPR(advertising);
        }
    }
}
