/*
 * Sends the system connectivity broadcast to the app and checks how it reacts. On reconnect, with
 * a started radio saved in preferences, the app starts RadioService with the saved URL, shows a
 * toast and tells local listeners the result true. On loss, with the radio running, it stops the
 * service and tells them false. A local receiver registered before each test collects the
 * ACTION_CONN_CHANGE intents in the order they arrive.
 */
package com.pt5.bkapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The system's connectivity broadcast: the radio resumes or stops, open screens are told. */
public class ConnectivityTest extends AppSetup {
    /**
     * Holds the intents in arrival order, so index 0 is the first notice of the test.
     */
    private final List<Intent> told = new ArrayList<>();

    @Before
    public void listen() {
        // JUnit runs the superclass's @Before first, so this receiver registers on the manager
        // that AppSetup just replaced and no screen from an earlier test hears the notice.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                told.add(intent);
            }
        }, new IntentFilter(Constants.ACTION_CONN_CHANGE));
    }

    private void connectivityChanges() {
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The broadcast is delivered through the main looper; idling runs the receivers before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void reconnectResumesTheSavedStation() {
        prefs().edit().putBoolean(Constants.PREF_RADIO_STARTED, true)
                .putString(Constants.PREF_RADIO_URL, "http://127.0.0.1:8000/live.mp3").commit();
        connectivityChanges();
        Intent radio = nextService();
        assertEquals(RadioService.class.getName(), radio.getComponent().getClassName());
        assertEquals("http://127.0.0.1:8000/live.mp3", radio.getStringExtra(Constants.EXTRA_RADIO_URL));
        assertEquals("Network Connected. Resuming Brahmakumari Live Audio...", ShadowToast.getTextOfLatestToast());
        assertTrue(told.get(0).getBooleanExtra(Constants.CONNECTIVITY_RESULT, false));

        // Once RadioService is reported running, the test expects a second connectivity change to
        // start no further service.
        running(RadioService.class);
        connectivityChanges();
        assertNull(nextService());
    }

    @Test
    public void lossStopsTheRadio() {
        running(RadioService.class);
        offline();
        connectivityChanges();
        assertEquals(RadioService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals("Network Connectivity error. Audio will resume when network becomes available",
                ShadowToast.getTextOfLatestToast());
        // The default of true makes the assertion fail unless the notice carries false explicitly.
        assertFalse(told.get(0).getBooleanExtra(Constants.CONNECTIVITY_RESULT, true));
    }
}
