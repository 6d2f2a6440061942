package com.pt5.bkapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.ToggleButton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

/** Traffic control: the service's daily song alarms, the receiver that plays them, the settings. */
public class TrafficTest extends AppSetup {

    /**
     * Keeps only the alarms aimed at TrafficReceiver, as their data strings, so the message alarm
     * is left out.
     */
    private List<String> songAlarms() {
        List<String> songs = new ArrayList<>();
        for (Intent intent : alarms()) {
            if (TrafficReceiver.class.getName().equals(intent.getComponent().getClassName())) {
                songs.add(intent.getDataString());
            }
        }
        return songs;
    }

    @Test
    public void serviceSetsAnAlarmForEachEnabledSongAndCancelsThemOnStop() {
        // Bits 1, 4 and 256 yield alarms, and the test expects 0x200 to set none.
        prefs().edit().putLong(Constants.PREF_TRAFFICLIST_FLAG, 0x1 | 0x4 | 0x100 | 0x200).commit();
        ServiceController<TrafficControlBKService> service =
                Robolectric.buildService(TrafficControlBKService.class).create().startCommand(0, 1);
        assertEquals(List.of("trafficcontrol://1", "trafficcontrol://4", "trafficcontrol://256"), songAlarms());
        // Destroying the service cancels every song alarm.
        service.destroy();
        assertTrue(songAlarms().isEmpty());
    }

    @Test
    public void allSongsWhenNothingIsStored() {
        Robolectric.buildService(TrafficControlBKService.class).create().startCommand(0, 1);
        // With no flag stored every song is enabled, which gives nine alarms.
        assertEquals(9, songAlarms().size());
    }

    @Test
    public void receiverPlaysTheSongThatTheAlarmNames() {
        // The bit in the data chooses the raw resource: 4 plays satya and 128 plays
        // arreshivkiyaad. The player is a static field of the receiver.
        new TrafficReceiver().onReceive(app, new Intent(app, TrafficReceiver.class)
                .setData(Uri.parse("trafficcontrol://4")));
        assertEquals(R.raw.satya, shadowOf(TrafficReceiver.player).getSourceResId());
        assertTrue(TrafficReceiver.player.isPlaying());

        new TrafficReceiver().onReceive(app, new Intent(app, TrafficReceiver.class)
                .setData(Uri.parse("trafficcontrol://128")));
        assertEquals(R.raw.arreshivkiyaad, shadowOf(TrafficReceiver.player).getSourceResId());
    }

    @Test
    public void settingsShowTheFlagsAndBackSavesThem() {
        // 0x401 sets bit 0x1 (toggle 1) and bit 0x400 (toggle 11) and leaves 0x2 (toggle 2) clear.
        prefs().edit().putLong(Constants.PREF_TRAFFICLIST_FLAG, 0x401).commit();
        TrafficListPageActivity activity = Robolectric.setupActivity(TrafficListPageActivity.class);
        ToggleButton first = activity.findViewById(R.id.toggleButton1);
        ToggleButton second = activity.findViewById(R.id.toggleButton2);
        assertTrue(first.isChecked());
        assertFalse(second.isChecked());
        assertTrue(((ToggleButton) activity.findViewById(R.id.toggleButton11)).isChecked());
        // Clicking turns toggle 1 off and toggle 2 on, so 0x401 becomes 0x402 once Back saves.
        first.performClick();
        second.performClick();
        click(activity, R.string.text_back);
        assertEquals(0x402, prefs().getLong(Constants.PREF_TRAFFICLIST_FLAG, 0));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bootRestartsTheTrafficServiceWhenItWasOnAndSetsTheMessageAlarm() {
        prefs().edit().putBoolean(Constants.PREF_TRAFFICSERVICE_STARTED, true).commit();
        // With the started preference true, boot starts the service and also sets the message
        // alarm.
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(TrafficControlBKService.class.getName(), nextService().getComponent().getClassName());
        assertEquals(MessageReceiver.class.getName(), alarms().get(0).getComponent().getClassName());

        // Once the service is marked running, a second boot starts nothing.
        running(TrafficControlBKService.class);
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(null, nextService());
    }
}
