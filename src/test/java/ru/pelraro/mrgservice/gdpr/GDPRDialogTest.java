package ru.pelraro.mrgservice.gdpr;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mrgservice.MRGSGDPR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GDPRDialogTest {
    private final List<String> heard = new ArrayList<>();
    private Activity activity;
    private Dialog dialog;
    private WebView webView;
    private WebViewClient client;

    @Before
    public void show() {
        // The delegate is static, so it is set again before each test.
        MRGSGDPR.setDelegate(new MRGSGDPR.MRGSGDPRDelegate() {
            public void userHasAcceptedGDPR(boolean withAdvertising) {
                heard.add("accepted " + withAdvertising);
            }

            public void errorShowingAgreement() {
                heard.add("error");
            }
        });
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        MRGSGDPR.showAgreement(activity);
        dialog = ShadowDialog.getLatestDialog();
        // The WebView is nested somewhere in the decor view, so find searches depth first and
        // returns the first one.
        webView = find((ViewGroup) dialog.getWindow().getDecorView());
        client = shadowOf(webView).getWebViewClient();
    }

    private static WebView find(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // A child that is neither a WebView nor a group yields null and the search goes on.
            WebView found = child instanceof WebView ? (WebView) child : child instanceof ViewGroup ? find((ViewGroup) child) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void showsTheAgreementPage() {
        assertTrue(dialog.isShowing());
        ShadowWebView.LoadDataWithBaseURL load = shadowOf(webView).getLastLoadDataWithBaseURL();
        assertEquals("http://mrgsgdpr", load.baseUrl);
        // The form submits back to the agreement host, whose URLs the client watches.
        assertTrue(load.data.contains("action=\"http://mrgsgdpr/"));
        assertTrue(load.data.contains("method=\"get\""));
        assertTrue(load.data.contains("name=\"checkboxAgree\""));
        assertTrue(load.data.contains("name=\"checkboxContact\""));
    }

    @Test
    public void acceptingReportsTheChoiceAndCloses() {
        // Without checkboxAgree the page load is ignored: the dialog stays and nothing is heard.
        client.onPageStarted(webView, "http://mrgsgdpr/accept?checkboxContact=1", null);
        assertTrue(dialog.isShowing());
        // Agreeing closes the dialog; the reported flag follows checkboxContact, true here.
        client.onPageStarted(webView, "http://mrgsgdpr/accept?checkboxAgree=1&checkboxContact=1", null);
        assertFalse(dialog.isShowing());
        MRGSGDPR.showAgreement(activity);
        Dialog second = ShadowDialog.getLatestDialog();
        shadowOf(find((ViewGroup) second.getWindow().getDecorView())).getWebViewClient()
                .onPageStarted(webView, "http://mrgsgdpr/accept?checkboxAgree=1", null);
        assertFalse(second.isShowing());
        assertEquals("[accepted true, accepted false]", heard.toString());
    }

    @Test
    public void backOrLoadErrorReportsAnErrorOnce() {
        dialog.onBackPressed();
        assertFalse(dialog.isShowing());
        // Back and then a load error on the same dialog yield a single error report between them.
        client.onReceivedError(webView, -2, "no host", "http://mrgsgdpr");
        assertEquals("[error]", heard.toString());

        MRGSGDPR.showAgreement(activity);
        Dialog second = ShadowDialog.getLatestDialog();
        WebView secondView = find((ViewGroup) second.getWindow().getDecorView());
        // On an open dialog a load error both closes it and reports.
        shadowOf(secondView).getWebViewClient().onReceivedError(secondView, -2, "no host", "http://mrgsgdpr");
        assertFalse(second.isShowing());
        assertEquals("[error, error]", heard.toString());
    }

    @Test
    public void outsideLinksOpenInAnotherApp() {
        // The agreement host's own URLs stay in the WebView.
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://mrgsgdpr/accept"));
        // Any other URL goes to an ACTION_VIEW intent started from the host activity, and the
        // dialog stays open.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://www.example.com/privacy"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://www.example.com/privacy", intent.getDataString());
        assertTrue(dialog.isShowing());
    }
}
