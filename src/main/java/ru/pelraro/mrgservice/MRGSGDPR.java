/*
 * Loads the bundled agreement page into memory as UTF-8 text and shows it in an MRGSGDPRDialog,
 * which receives the current delegate. Only an IOException while reading is reported here, through
 * errorShowingAgreement.
 */
package ru.pelraro.mrgservice;

import android.app.Activity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import ru.pelraro.mrgservice.gdpr.MRGSGDPRDialog;
import ru.pelraro.mrgservice.utils.MRGSStreamUtils;

/**
 * Shows the agreement page shipped with the library and reports the user's choice to the delegate.
 */
public class MRGSGDPR {
    public interface MRGSGDPRDelegate {
        void userHasAcceptedGDPR(boolean withAdvertising);

        void errorShowingAgreement();
    }

    private static MRGSGDPRDelegate sDelegate;

    public static void setDelegate(MRGSGDPRDelegate delegate) {
        sDelegate = delegate;
    }

    public static void showAgreement(Activity activity) {
        try {
            InputStream in = activity.getResources().openRawResource(R.raw.gdpr_agreement);
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            MRGSStreamUtils.copy(in, page);
            in.close();
            MRGSGDPRDialog dialog = new MRGSGDPRDialog(activity, page.toString("UTF-8"));
            // The dialog is given the delegate set at this moment; a later setDelegate does not
            // reach a dialog already created.
            dialog.setListener(sDelegate);
            dialog.show();
        } catch (IOException e) {
            MRGSLog.error("MRGSGDPR can not read the agreement page", e);
            // Without a delegate the failure is only logged.
            if (sDelegate != null) {
                sDelegate.errorShowingAgreement();
            }
        }
    }
}
