/*
 * Exercises ServicesActivity: each button opens a screen, creating the activity schedules the
 * repeating MessageReceiver alarm, and the traffic button toggles TrafficControlBKService. The TV
 * button needs both a fetched stream address and an installed video player package. The traffic
 * tests read state in four places: the started preference, the button's tag, its drawable and the
 * R.string.service_started notification, and all of these must change together on each click.
 */
package com.pt5.bkapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.widget.ImageButton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

/** The main screen: its buttons, the message alarm, the TV address, the menu and traffic control. */
public class ServicesTest extends AppSetup {

    /**
     * Each call builds a fresh activity through its whole start-up, which is what schedules the
     * alarm and fetches the TV address.
     */
    private ServicesActivity open() {
        return Robolectric.setupActivity(ServicesActivity.class);
    }

    @Test
    public void buttonsOpenTheirScreensAndTheMessageAlarmIsSet() {
        ServicesActivity activity = open();
        // The first scheduled alarm is the message alarm, and its PendingIntent targets
        // MessageReceiver.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(
                Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(MessageReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // 120000 ms is a repeat every two minutes.
        assertEquals(120000, alarm.interval);

        // buttons and screens are parallel arrays: the button labelled by buttons[i] must open
        // screens[i], so the two must be edited together.
        int[] buttons = {R.string.text_radio, R.string.text_bksongs, R.string.text_message,
                R.string.text_bk_slideshow, R.string.text_dailyMurli, R.string.text_murli, R.string.text_about};
        Class<?>[] screens = {BKRadioActivity.class, BkSongs.class, MessageActivity.class,
                BKSlideShowActivity.class, DailyMurli.class, MurliSaarActivity.class, AboutAppActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            click(activity, buttons[i]);
            assertEquals(screens[i].getName(), nextActivity().getComponent().getClassName());
        }
        // The traffic settings screen is reached from the options menu, not from a button.
        shadowOf(activity).clickMenuItem(R.id.traffic_settings);
        assertEquals(TrafficListPageActivity.class.getName(), nextActivity().getComponent().getClassName());
    }

    /**
     * Registers a launcher entry for the player package so the package manager resolves a launch
     * intent for it; the activity takes that as the player being installed.
     */
    private void installMxPlayer() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.mxtech.videoplayer.ad");
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.mxtech.videoplayer.ad";
        info.activityInfo.name = "com.mxtech.videoplayer.ad.ActivityScreen";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(launcher, info);
    }

    @Test
    public void tvButtonOpensTheFetchedAddressInMxPlayer() throws Exception {
        serve("video.txt", "rtsp://127.0.0.1:8554/live\n");
        installMxPlayer();
        ServicesActivity activity = open();
        // tvurl is filled in the background from video.txt; clicking before it arrives would take
        // the no-address path.
        until(() -> activity.tvurl != null);
        click(activity, R.string.text_tv);
        Intent view = nextActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The view intent carries the fetched address and is pinned to the player package.
        assertEquals("rtsp://127.0.0.1:8554/live", view.getDataString());
        assertEquals("com.mxtech.videoplayer.ad", view.getPackage());
    }

    @Test
    public void tvButtonWithoutAnAddressToasts() {
        installMxPlayer();
        // No video.txt is served in this test, so tvurl stays unset and the click toasts without
        // starting anything.
        click(open(), R.string.text_tv);
        assertEquals("Internet Connectivity Error..Please enable network", ShadowToast.getTextOfLatestToast());
        assertNull(nextActivity());
    }

    @Test
    public void tvButtonWithoutMxPlayerSendsToTheMarket() {
        ServicesActivity activity = open();
        // Without the package registered, the app sends the user to the store page for it instead.
        click(activity, R.string.text_tv);
        assertEquals("Please download the MX player to see the video", ShadowToast.getTextOfLatestToast());
        assertEquals("market://details?id=com.mxtech.videoplayer.ad", nextActivity().getDataString());
    }

    @Test
    public void trafficButtonStartsAndStopsTheService() {
        ServicesActivity activity = open();
        ImageButton button = activity.findViewById(R.id.imageButtonTraffic);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first click starts the service and switches the tag, drawable and notification to
        // their stop state.
        button.performClick();
        assertEquals(TrafficControlBKService.class.getName(), nextService().getComponent().getClassName());
        assertTrue(prefs().getBoolean(Constants.PREF_TRAFFICSERVICE_STARTED, false));
        assertEquals(activity.getString(R.string.text_stop_trafficcontrol), button.getTag());
        assertEquals(R.drawable.stoptrafficbuttonselector, shadowOf(button.getDrawable()).getCreatedFromResId());
        assertNotNull(shadowOf(nm).getNotification(R.string.service_started));

        // The second click reverses all four: the service is stopped, the preference cleared, the
        // tag reset to start and the notification removed.
        button.performClick();
        assertEquals(TrafficControlBKService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(prefs().getBoolean(Constants.PREF_TRAFFICSERVICE_STARTED, true));
        assertEquals(activity.getString(R.string.text_start_trafficcontrol), button.getTag());
        assertNull(shadowOf(nm).getNotification(R.string.service_started));
    }

    @Test
    public void runningTrafficServiceOffersStop() {
        // Marking the service running before the activity opens makes the button start in its stop
        // state, so the first click stops the service.
        running(TrafficControlBKService.class);
        ServicesActivity activity = open();
        ImageButton button = activity.findViewById(R.id.imageButtonTraffic);
        assertEquals(activity.getString(R.string.text_stop_trafficcontrol), button.getTag());
        button.performClick();
        assertNotNull(shadowOf(app).getNextStoppedService());
    }
}
