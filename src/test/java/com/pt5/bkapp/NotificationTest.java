/*
 * Checks the polling for new message and murli saar numbers and the notifications that follow.
 * serveNumbers serves both files with chosen leading numbers and stores 3 and 9 as the last seen.
 * MessageReceiver or MessageService then fetch the files, store changed numbers and schedule
 * alarms that start BKNotificationService with a kind extra, 1 for a message and 2 for a murli
 * saar. post starts that service with one such intent and waits for the notification under a
 * string resource id. PREF_TRAFFICLIST_FLAG limits what the receiver polls and what the service
 * notifies.
 */
package com.pt5.bkapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/** New message and murli saar notifications: the alarm's receiver, the started service, the poster. */
public class NotificationTest extends AppSetup {

    private void serveNumbers(int message, int murli) throws Exception {
        // Each file holds only "number#" and one line, since the number is all the poll compares.
        serve("a/bk/mobile/mobiletxt/message.txt", message + "#\nmessage\n");
        serve("a/bk/mobile/mobilemurli/murli.txt", murli + "#\nmurli\n");
        // These are the last-seen numbers; a served number that differs from them counts as new.
        prefs().edit().putInt(Constants.PREF_MSG_NUMBER, 3).putInt(Constants.PREF_MURLISAAR_NUMBER, 9).commit();
    }

    /** The kinds that the scheduled BKNotificationService alarms carry. */
    private List<Integer> notificationAlarms() {
        List<Integer> kinds = new ArrayList<>();
        for (Intent intent : alarms()) {
            // Alarms for other components are skipped; a 0 in the list would mean a
            // BKNotificationService alarm without the kind extra.
            if (BKNotificationService.class.getName().equals(intent.getComponent().getClassName())) {
                kinds.add(intent.getIntExtra(Constants.EXTRA_NOTIFICATION_MSG, 0));
            }
        }
        return kinds;
    }

    private Notification post(Intent intent, int id) throws Exception {
        // startCommand hands the given intent to onStartCommand, the same path an alarm's start
        // takes.
        Robolectric.buildService(BKNotificationService.class, intent).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted after background work, so the test polls instead of reading
        // it at once.
        until(() -> shadowOf(nm).getNotification(id) != null);
        return shadowOf(nm).getNotification(id);
    }

    @Test
    public void changedMessageNumberIsStoredAndItsNotificationOpensTheMessage() throws Exception {
        serveNumbers(4, 9);
        // Calls onReceive directly with the intent an alarm would deliver.
        new MessageReceiver().onReceive(app, new Intent(app, MessageReceiver.class));
        until(() -> notificationAlarms().size() == 1);
        assertEquals(4, prefs().getInt(Constants.PREF_MSG_NUMBER, 0));
        // Only the message number changed, from 3 to 4, while the murli saar stays at 9, so
        // exactly one alarm of kind 1 is expected.
        assertEquals(List.of(1), notificationAlarms());

        Notification notification = post(alarms().get(0), R.string.text_new_message);
        assertEquals(MessageActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void bothChangedAtOnceNotifyBoth() throws Exception {
        serveNumbers(5, 10);
        new MessageReceiver().onReceive(app, new Intent(app, MessageReceiver.class));
        // Waits for both numbers to be stored first, because the alarms can be scheduled after the
        // stores.
        until(() -> prefs().getInt(Constants.PREF_MURLISAAR_NUMBER, 0) == 10
                && prefs().getInt(Constants.PREF_MSG_NUMBER, 0) == 5);
        until(() -> notificationAlarms().size() == 2);
        assertTrue(notificationAlarms().containsAll(List.of(1, 2)));
    }

    @Test
    public void serviceAlsoNotifiesBothWhenBothChange() throws Exception {
        serveNumbers(5, 10);
        Robolectric.buildService(MessageService.class).create().startCommand(0, 1);
        until(() -> notificationAlarms().size() == 2);
        assertTrue(notificationAlarms().containsAll(List.of(1, 2)));
    }

    @Test
    public void receiverPollsOnlyWhatTheFlagsAllow() throws Exception {
        serveNumbers(4, 10);
        // With this flag value the receiver is expected to fetch only the murli saar. The murli
        // saar number 10 is stored and notified, while the message number stays 3 although 4 is
        // served.
        prefs().edit().putLong(Constants.PREF_TRAFFICLIST_FLAG, 0x400).commit();
        new MessageReceiver().onReceive(app, new Intent(app, MessageReceiver.class));
        until(() -> prefs().getInt(Constants.PREF_MURLISAAR_NUMBER, 0) == 10);
        until(() -> notificationAlarms().size() == 1);
        assertEquals(List.of(2), notificationAlarms());
        assertEquals(3, prefs().getInt(Constants.PREF_MSG_NUMBER, 0));
    }

    @Test
    public void serviceStoresBothNumbersButNotifiesOnlyWhatTheFlagsAllow() throws Exception {
        serveNumbers(4, 10);
        // With the same flag value the service stores both numbers but schedules only the kind 2
        // alarm.
        prefs().edit().putLong(Constants.PREF_TRAFFICLIST_FLAG, 0x400).commit();
        Robolectric.buildService(MessageService.class).create().startCommand(0, 1);
        until(() -> prefs().getInt(Constants.PREF_MSG_NUMBER, 0) == 4 && notificationAlarms().size() == 1);
        assertEquals(List.of(2), notificationAlarms());
        assertEquals(10, prefs().getInt(Constants.PREF_MURLISAAR_NUMBER, 0));
    }

    @Test
    public void serviceLeavesNoPollingTimerBehind() throws Exception {
        serveNumbers(3, 9);
        // java.util.Timer names its threads "Timer-" plus a number by default. The count must
        // return to its earlier value after two starts and a destroy, so destroy has to end every
        // timer those starts created.
        long before = timers();
        Robolectric.buildService(MessageService.class).create().startCommand(0, 1).startCommand(0, 2).destroy();
        until(() -> timers() == before);
    }

    private static long timers() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }

    @Test
    public void murliNotificationOpensTheMurliSaarAndUnknownKindsPostNothing() throws Exception {
        // Kind 2 must post under the text_new_murlisaar id and open MurliSaarActivity.
        Notification notification = post(new Intent(app, BKNotificationService.class)
                .putExtra(Constants.EXTRA_NOTIFICATION_MSG, 2), R.string.text_new_murlisaar);
        assertEquals(MurliSaarActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        Robolectric.buildService(BKNotificationService.class, new Intent(app, BKNotificationService.class)
                .putExtra(Constants.EXTRA_NOTIFICATION_MSG, 7)).create().startCommand(0, 2);
        // Kind 7 matches neither known kind. After a short fixed wait, the manager must still hold
        // only the earlier notification.
        Thread.sleep(200);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).size());
        assertNull(shadowOf(nm).getNotification(R.string.text_new_message));
    }
}
