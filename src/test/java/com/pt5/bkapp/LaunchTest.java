/*
 * Drives the launch screen and the token entry screen against the test server. launch sets a
 * device id, builds BKAppActivity from the package's launch intent and advances the main looper
 * two seconds. The tests then check which screen opens, which toast shows and whether the launch
 * screen finishes. A refused token leads to AuthenticationActivity, while no reply or no network
 * ends in a toast and a finish. A reported TrafficControlBKService lets an offline launch go on to
 * ServicesActivity.
 */
package com.pt5.bkapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The launch and the token entry, with the licence stand-in that always refuses. */
public class LaunchTest extends AppSetup {

    private ActivityController<BKAppActivity> launch() throws InterruptedException {
        // The launch reads a device id from the telephony service, so one is set before the
        // activity is built.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<BKAppActivity> controller = Robolectric.buildActivity(BKAppActivity.class, intent).setup();
        // Two simulated seconds let delayed main-thread posts from the launch run. Replies from
        // background threads still need until or waitForActivity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return controller;
    }

    @Test
    public void refusedLicenceOpensTokenEntry() throws Exception {
        // A stored token is present, yet the refusal must still open token entry, finish the
        // launch screen and leave authenticated false.
        prefs().edit().putString(Constants.PREF_TOKEN, "old token").commit();
        BKAppActivity activity = launch().get();
        Intent next = waitForActivity();
        assertEquals(AuthenticationActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertFalse(BKAppActivity.authenticated);
    }

    @Test
    public void noReplyToastsAndFinishes() throws Exception {
        // With the server stopped the launch gets no reply, so it must toast and finish without
        // opening a next screen.
        server.stop();
        BKAppActivity activity = launch().get();
        until(activity::isFinishing);
        assertEquals("Internet Connectivity Error..Please enable network", ShadowToast.getTextOfLatestToast());
        assertNull(nextActivity());
    }

    @Test
    public void offlineFinishesUnlessTrafficServiceRuns() throws Exception {
        offline();
        BKAppActivity activity = launch().get();
        assertTrue(activity.isFinishing());
        assertEquals("Internet Connectivity Error..Please enable network", ShadowToast.getTextOfLatestToast());
        assertNull(nextActivity());

        running(TrafficControlBKService.class);
        // This second launch runs in the same test; the earlier nextActivity returned null, so the
        // intent read next can only come from this launch.
        launch();
        assertEquals(ServicesActivity.class.getName(), nextActivity().getComponent().getClassName());
    }

    @Test
    public void tokenEntry() throws Exception {
        AuthenticationActivity activity = Robolectric.setupActivity(AuthenticationActivity.class);
        Button start = activity.findViewById(R.id.button_start_app);
        // An empty token is rejected at once with a toast and no request.
        start.performClick();
        assertEquals("Please Enter Token...", ShadowToast.getTextOfLatestToast());

        ((EditText) activity.findViewById(R.id.edit_token)).setText("my token");
        // A refused token must store nothing and keep the screen open; the toast arrives after
        // background work, so the test waits for it.
        start.performClick();
        until(() -> ShadowToast.showedToast("Please Enter Valid Token..."));
        assertFalse(prefs().contains(Constants.PREF_TOKEN));
        assertFalse(activity.isFinishing());

        server.stop();
        start.performClick();
        until(() -> ShadowToast.showedToast("Internet Connectivity Error..."));

        offline();
        // Offline, the toast comes straight from the click, with no waiting needed.
        start.performClick();
        assertEquals("Internet Connectivity Error.. Please enable network", ShadowToast.getTextOfLatestToast());
    }

    private Intent waitForActivity() throws InterruptedException {
        Intent[] next = new Intent[1];
        // The array lets the lambda keep the intent it consumed, because nextActivity removes it
        // and a second call would return null.
        until(() -> (next[0] = nextActivity()) != null);
        return next[0];
    }
}
