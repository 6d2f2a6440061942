/*
 * Gives every test class a fresh Robolectric environment. Before each test it starts a
 * ContentServer over the test's temporary folder and routes the app's requests through it. It also
 * resets the app's static fields and image caches, replaces the LocalBroadcastManager singleton,
 * and makes every media source report a one-minute length with no preparation delay. Tests then
 * write files with serve, drive screens, and use the helpers to read started activities and
 * services, scheduled alarms and preferences. The after hook stops the server.
 */
package com.pt5.bkapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import server.ContentServer;

/** The host's part for the tests: the content server's stand-in on a folder of each test's own. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppSetup {
    /**
     * Pages are expected under this host. Paths passed to serve are the URL path alone, as
     * AdvertTest shows with ads/banner.png for a media-host URL.
     */
    static final String HOST = "http://www.media-host.example/";
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    protected ContentServer server;
    protected Application app;

    @Before
    public void startServer() throws IOException {
        server = new ContentServer(folder.getRoot().toPath());
        server.useAsProxy();
        app = RuntimeEnvironment.getApplication();
        // Static fields can keep their values between tests in the same JVM, so each one is reset
        // here. Otherwise authentication or an advert URL left by an earlier test would change
        // what a screen does.
        BKAppActivity.authenticated = false;
        BKAppActivity.adURL = null;
        BKAppActivity.adURLTarget = null;
        ServicesActivity.mAdImageCache.clear();
        BKSlideShowActivity.mDrawableCache.clear();
        // a new device: no screen of an earlier test still listens
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // the device plays every clip and stream, each a minute long
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Puts a file on the server at the URL path. */
    protected void serve(String path, String text) throws IOException {
        serve(path, text.getBytes("UTF-8"));
    }

    /**
     * Creates any missing parent directories and replaces an earlier file at the same path. This
     * lets a test serve new content at the same URL in the middle of a test, as the reconnect
     * tests do.
     */
    protected void serve(String path, byte[] data) throws IOException {
        Path file = folder.getRoot().toPath().resolve(path);
        Files.createDirectories(file.getParent());
        Files.write(file, data);
    }

    /** A small solid image. */
    protected static byte[] image() throws IOException {
        // The path is relative to the working directory, so tests must run from the module root
        // where stubs/ lives.
        return Files.readAllBytes(Paths.get("stubs/sample/a/bk/mobile/mobileimg/1.png"));
    }

    /** Runs the main looper until the condition holds, while the app's background work goes on. */
    protected static void until(BooleanSupplier condition) throws InterruptedException {
        // Checks once before sleeping so that a condition which already holds costs no wait.
        // Otherwise it polls up to 500 times, 20 ms apart, which is about ten seconds, and idles
        // the main looper each round so posted results and listener calls get delivered.
        boolean reached = condition.getAsBoolean();
        for (int i = 0; i < 500 && !reached; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            reached = condition.getAsBoolean();
        }
        // On timeout the test fails here with "condition not reached" rather than at a later, less
        // clear assertion.
        assertTrue("condition not reached", reached);
    }

    protected void offline() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clears both the network list and the active network info, so any connectivity check in
        // the app sees no connection.
        shadowOf(cm).clearAllNetworks();
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    /** Services that the device reports running. */
    protected void running(Class<?>... services) {
        // Each call replaces the whole list; calling it with no classes reports that no service is
        // running.
        List<ActivityManager.RunningServiceInfo> list = new ArrayList<>();
        for (Class<?> service : services) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, service);
            list.add(info);
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(list);
    }

    protected SharedPreferences prefs() {
        return app.getSharedPreferences(Constants.PREF_FILE, Context.MODE_PRIVATE);
    }

    protected Intent nextActivity() {
        // getNextStartedActivity removes the intent it returns, so each started activity is seen
        // once and null means none is left.
        return shadowOf(app).getNextStartedActivity();
    }

    /** Clicks the control that shows the string. */
    protected static void click(Activity activity, int text) {
        ArrayList<View> views = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(views, activity.getString(text),
                View.FIND_VIEWS_WITH_TEXT);
        // Throws if no view in the window shows the string; when several views show it, the first
        // one found is clicked.
        views.get(0).performClick();
    }

    /** The components that the scheduled alarms will reach, in scheduling order. */
    protected List<Intent> alarms() {
        List<Intent> intents = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm
                : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            // getSavedIntent gives the intent the PendingIntent was built from, which shows the
            // component the alarm will start.
            intents.add(shadowOf(alarm.operation).getSavedIntent());
        }
        return intents;
    }

    protected Intent nextService() {
        // Consumes the next started service the same way nextActivity consumes activities, so null
        // means none is left.
        return shadowOf(app).getNextStartedService();
    }
}
