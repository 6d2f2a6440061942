/*
 * Drives the radio screen and RadioService under Robolectric against a served station list,
 * checking the spinner contents, the service start intent, the saved preferences, the playing
 * notification and the status toasts. openWithStations marks the app authenticated, serves the
 * list and waits for the spinner adapter, so any test that needs stations must call it before
 * touching the spinner. The service tests build RadioService directly with an Intent carrying
 * EXTRA_RADIO_URL. They then watch PREF_RADIO_STARTED and PREF_RADIO_URL, which the service writes
 * as it starts, switches or fails.
 */
package com.pt5.bkapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;

/** The radio screen, its station list and RadioService. */
public class RadioTest extends AppSetup {
    /**
     * Path on the content server from which the activity loads its station list.
     */
    static final String STREAMS = "mobile/mobileradio/streams.txt";
    static final String FIRST = "http://127.0.0.1:8000/first.mp3";

    /**
     * The list mixes good and bad lines, and the tests expect only "First" and "Second" to become
     * entries. The blank line, the line with no '&', the line whose address has no '|' image part
     * and the line with an empty address yield nothing. The extra spaces around the second address
     * and image are tolerated.
     */
    private BKRadioActivity openWithStations() throws Exception {
        // The activity checks this static flag before loading stations; without it only the "not
        // authenticated" toast appears, as withoutLicenceOrNetworkTheToastSaysWhy shows.
        BKAppActivity.authenticated = true;
        serve(STREAMS, "First & " + FIRST + " | http://www.media-host.example/1.png\n\n"
                + "no title here\nNo image & http://127.0.0.1:8000/none.mp3\nNo address &\n"
                + "Second &  http://127.0.0.1:8000/second.mp3|x.png \n");
        BKRadioActivity activity = Robolectric.setupActivity(BKRadioActivity.class);
        MySpinner spinner = activity.findViewById(R.id.spinner);
        // The list is fetched off the main thread, so the adapter is still null right after setup;
        // waiting here keeps callers from reading an empty spinner.
        until(() -> spinner.getAdapter() != null);
        return activity;
    }

    @Test
    public void choosingAStationStartsTheServiceWithItsUrl() throws Exception {
        BKRadioActivity activity = openWithStations();
        MySpinner spinner = activity.findViewById(R.id.spinner);
        // Three items: the placeholder at position 0 plus the two well-formed stations.
        assertEquals(3, spinner.getAdapter().getCount());
        assertEquals("-- Select Radio Station --", spinner.getAdapter().getItem(0));
        assertEquals("Second", spinner.getAdapter().getItem(2));
        // Position 1 is the first station; choosing it saves the index, starts RadioService with
        // its address and shows a buffering dialog.
        spinner.setSelection(1);
        // Waiting on the saved index makes sure the selection handler has run before the started
        // service intent is read.
        until(() -> prefs().getInt(Constants.PREF_LAST_RADIO_INDEX, 0) == 1);
        Intent service = nextService();
        assertEquals(RadioService.class.getName(), service.getComponent().getClassName());
        assertEquals(FIRST, service.getStringExtra(Constants.EXTRA_RADIO_URL));
        ProgressDialog buffering = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(buffering.isShowing());

        // Starting the service by hand does what the system would do with the intent; the
        // buffering dialog closing shows that the service's result reached the activity.
        Robolectric.buildService(RadioService.class, service).create().startCommand(0, 1);
        until(() -> !buffering.isShowing());
        assertTrue(prefs().getBoolean(Constants.PREF_RADIO_STARTED, false));
        assertEquals(FIRST, prefs().getString(Constants.PREF_RADIO_URL, null));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The playing notification is keyed by the id R.string.radio_playing.
        assertNotNull(shadowOf(nm).getNotification(R.string.radio_playing));

        // Stop both stops the service and clears the started flag, so a later screen will not
        // treat the radio as playing.
        click(activity, R.string.text_stop);
        assertEquals(RadioService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(prefs().getBoolean(Constants.PREF_RADIO_STARTED, true));
    }

    @Test
    public void aPlayingStationIsRestoredNotRestarted() throws Exception {
        // With the service marked running and index 2 saved, the activity should reselect that
        // station without starting the service again, so nextService() must return null.
        running(RadioService.class);
        prefs().edit().putInt(Constants.PREF_LAST_RADIO_INDEX, 2).commit();
        BKRadioActivity activity = openWithStations();
        MySpinner spinner = activity.findViewById(R.id.spinner);
        until(() -> spinner.getSelectedItemPosition() == 2);
        assertNull(nextService());
    }

    @Test
    public void aSpinnerRepeatsOnlyItsOwnSelection() {
        // The activity's own spinner is set to 2 first, so the test shows that a repeat is judged
        // per spinner and not from a selection made on another one.
        BKRadioActivity activity = Robolectric.setupActivity(BKRadioActivity.class);
        ((MySpinner) activity.findViewById(R.id.spinner)).setSelection(2);
        // On a fresh spinner with no adapter, the first setSelection(2) makes no listener call,
        // and setting the same position again is expected to deliver exactly one.
        MySpinner another = new MySpinner(activity);
        int[] calls = {0};
        another.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                calls[0]++;
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        another.setSelection(2);
        assertEquals(0, calls[0]);
        another.setSelection(2);
        assertEquals(1, calls[0]);
    }

    @Test
    public void aNewStationReplacesThePlayingOne() throws Exception {
        String second = "http://127.0.0.1:8000/second.mp3";
        RadioService service = Robolectric.buildService(RadioService.class,
                new Intent(app, RadioService.class).putExtra(Constants.EXTRA_RADIO_URL, FIRST)).create().startCommand(0, 1).get();
        // The service's player is read by reflection so the same object can be watched across the
        // change of station.
        MediaPlayer player = ReflectionHelpers.getField(service, "mediaPlayer");
        // EMULATE makes calls made in the wrong player state fail as on a device instead of being
        // ignored, so replacing the stream has to respect the player's state machine.
        shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        until(player::isPlaying);
        service.onStartCommand(new Intent(app, RadioService.class).putExtra(Constants.EXTRA_RADIO_URL, second), 0, 2);
        // The same player object ends up playing the second address, so the service reuses its
        // player rather than creating a new one.
        until(() -> player.isPlaying() && DataSource.toDataSource(second).equals(shadowOf(player).getDataSource()));
        // Both preferences now describe the second station.
        assertTrue(prefs().getBoolean(Constants.PREF_RADIO_STARTED, false));
        assertEquals(second, prefs().getString(Constants.PREF_RADIO_URL, null));
    }

    @Test
    public void withoutLicenceOrNetworkTheToastSaysWhy() {
        // With authenticated still false the activity only toasts about authentication. After
        // setting it and going offline, the toast names the network instead, so the licence check
        // comes first.
        Robolectric.setupActivity(BKRadioActivity.class);
        assertEquals("Application not authenticated. Please enable network and restart application",
                ShadowToast.getTextOfLatestToast());
        BKAppActivity.authenticated = true;
        offline();
        Robolectric.setupActivity(BKRadioActivity.class);
        assertEquals("Internet Connectivity Error. Please Enable Network and restart application",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void eachStatusReachesItsToast() {
        Robolectric.setupActivity(BKRadioActivity.class);
        // Each row pairs a RADIO_RESULT code with its expected toast; 42 has no case of its own
        // and shows how an unknown code is reported with its number.
        Object[][] statuses = {
                {1, "ERROR: Radio failed with Error: MEDIA_ERROR_UNKNOWN"},
                {100, "ERROR: Radio failed with Error: MEDIA_ERROR_SERVER_DIED"},
                {200, "ERROR: Radio failed with Error:  MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK"},
                {3, "ERROR: Radio Service Started with empty URL"},
                {4, "ERROR: Radio failed to start"},
                {6, "ERROR: Radio failed with Error:  STATUS_RADIO_PREPARE_FAIL, IO Error"},
                {7, "ERROR: Radio failed with Error:  STATUS_RADIO_PREPARE_FAIL, Security Error"},
                {8, "ERROR: Radio failed with Error:  STATUS_RADIO_PREPARE_FAIL, Invalid Argument"},
                {9, "ERROR: Radio failed with Error:  STATUS_RADIO_PREPARE_FAIL, Illegal State"},
                {10, "Radio Status:  STATUS_RADIO_COMPLETED"},
                {42, "ERROR: Radio failed with Error: 42"}};
        for (Object[] status : statuses) {
            LocalBroadcastManager.getInstance(app).sendBroadcast(
                    new Intent(Constants.ACTION_RADIO_RESULT).putExtra(Constants.RADIO_RESULT, (int) status[0]));
            // The broadcast is handled on the main looper, so the looper must be idled before the
            // toast is read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(status[1], ShadowToast.getTextOfLatestToast());
        }
        int toasts = ShadowToast.shownToastCount();
        // Codes 2 and 5 must produce no toast, which is checked by comparing the toast count
        // before and after.
        for (int quiet : new int[] {2, 5}) {
            LocalBroadcastManager.getInstance(app).sendBroadcast(
                    new Intent(Constants.ACTION_RADIO_RESULT).putExtra(Constants.RADIO_RESULT, quiet));
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void unreachableStreamStopsTheServiceAndClearsTheRadioState() throws Exception {
        // Makes setting FIRST as the data source throw an IOException, so the service takes its
        // failure path on start.
        ShadowMediaPlayer.addException(DataSource.toDataSource(FIRST), new IOException("unreachable"));
        Robolectric.buildService(RadioService.class,
                new Intent(app, RadioService.class).putExtra(Constants.EXTRA_RADIO_URL, FIRST))
                .create().startCommand(0, 1);
        // On failure the service clears the started flag and removes the saved address, so no
        // screen will try to restore a dead stream.
        until(() -> !prefs().getBoolean(Constants.PREF_RADIO_STARTED, true));
        assertNull(prefs().getString(Constants.PREF_RADIO_URL, null));
    }
}
