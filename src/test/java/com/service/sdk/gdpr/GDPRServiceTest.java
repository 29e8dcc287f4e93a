/*
 * Checks the consent dialog and how the chosen answer reaches the ad adapters. start builds a
 * UnityAdsAdapter and a VungleAdapter on the given activity and hands both to an AdService. It
 * then runs the main looper so that posted work, such as showing the dialog, happens before the
 * test continues. consentLogs counts the SDKService log lines that end with the consent value
 * handed on.
 */
package com.service.sdk.gdpr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.service.adapter.unityads.UnityAdsAdapter;
import com.service.adapter.vungle.VungleAdapter;
import com.service.sdk.ad.adapter.IAdAdapter;
import com.service.sdk.ad.service.AdService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GDPRServiceTest {
    /**
     * Locale.setDefault is JVM-wide, so the default seen at construction is put back after each
     * test.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    private static AdService start(Activity activity) {
        IAdAdapter unity = new UnityAdsAdapter();
        unity.init(activity, "game", "placement");
        IAdAdapter vungle = new VungleAdapter();
        vungle.init(activity, "app", "placement");
        AdService service = new AdService();
        service.init(activity, Arrays.asList(unity, vungle));
        ShadowLooper.idleMainLooper();
        return service;
    }

    private static int consentLogs(String value) {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SDKService")) {
            if (item.msg.endsWith("Set User Consent on : " + value)) n++;
        }
        return n;
    }

    @Test
    public void inTheEeaTheDialogAsksAndTheKeptAnswerReachesTheAdapters() {
        Locale.setDefault(Locale.GERMANY);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        start(activity);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Because the dialog cannot be cancelled and its neutral button is hidden, the user can
        // only answer with the positive or negative button.
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
        assertEquals(0, consentLogs("false"));

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        // 2 is one log per adapter: declining sets consent false on both.
        assertEquals(2, consentLogs("false"));

        // The next start asks no more: the kept answer is handed on by setConsent.
        ShadowAlertDialog.reset();
        start(activity).setConsent();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // 4 is the 2 from the first start plus 2 from setConsent after the second start, with no
        // dialog in between.
        assertEquals(4, consentLogs("false"));
        assertEquals(0, consentLogs("true"));
    }
}
