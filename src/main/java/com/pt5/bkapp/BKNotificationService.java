/*
 * Shows one of two status-bar notifications, chosen by an int extra on the incoming intent. Each
 * notification opens its own screen when tapped. As an IntentService, it handles each queued
 * intent in turn on a worker thread. Intents without the extra are only logged.
 */
package com.pt5.bkapp;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

public class BKNotificationService extends IntentService {

    private static final String TAG = BKNotificationService.class.getSimpleName();
    private static final boolean DEBUG = false;
    /**
     * Fetched again on every onHandleIntent call, so it is never read before it is set.
     */
    private NotificationManager mNM;

    private void debug(String msg) {
        if (DEBUG) {
            Log.i(TAG, msg);
        }
    }

    public BKNotificationService() {
        // The name given to super names the worker thread.
        super("BKNotificationService");
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        debug("NotificationService Invoked");
        mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Because hasExtra is checked first, the STATUS_NO_NOTIFICATION fallback is used only when
        // the stored extra is not an int. Any value other than the two handled cases falls to
        // default.
        if (intent != null && intent.hasExtra(Constants.EXTRA_NOTIFICATION_MSG)) {
            int msg = intent.getIntExtra(Constants.EXTRA_NOTIFICATION_MSG, Constants.STATUS_NO_NOTIFICATION);
            // Sound and vibration use the system defaults. setOnlyAlertOnce keeps them from
            // repeating when an already visible notification is posted again.
            int defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
            switch (msg) {
            case Constants.STATUS_MSG_NOTIFICATION:
                debug("show message notification");
                CharSequence text = getText(R.string.text_new_message);
                // FLAG_UPDATE_CURRENT with request code 0 reuses the existing PendingIntent for
                // MessageActivity instead of stacking new ones.
                PendingIntent msContentIntent = PendingIntent
                        .getActivity(this, 0, new Intent(this,
                                MessageActivity.class),
                                PendingIntent.FLAG_UPDATE_CURRENT);

                Notification notf_msg = new NotificationCompat.Builder(this)
                        .setContentText(text)
                        .setContentTitle(getText(R.string.app_name))
                        .setSmallIcon(R.drawable.bk)
                        .setDefaults(defaults)
                        .setOnlyAlertOnce(true)
                        .setAutoCancel(true)
                        .setContentIntent(msContentIntent)
                        .build();

                // The string resource id doubles as the notification id. A new message replaces an
                // earlier message notification, while the murli one stays separate.
                mNM.notify(R.string.text_new_message, notf_msg);
                break;

            case Constants.STATUS_MURLI_NOTIFICATION:
                debug("show murli notification");
                text = getText(R.string.text_new_murlisaar);
                PendingIntent murliContentIntent = PendingIntent
                        .getActivity(this, 0, new Intent(this,
                                MurliSaarActivity.class),
                                PendingIntent.FLAG_UPDATE_CURRENT);
                Notification notf_murli = new NotificationCompat.Builder(this)
                        .setContentText(text)
                        .setContentTitle(getText(R.string.app_name))
                        .setSmallIcon(R.drawable.bk)
                        .setDefaults(defaults)
                        .setOnlyAlertOnce(true)
                        .setAutoCancel(true)
                        .setContentIntent(murliContentIntent)
                        .build();

                // Uses its own resource id as the notification id, so it never replaces the
                // message notification. setAutoCancel removes it once tapped.
                mNM.notify(R.string.text_new_murlisaar, notf_murli);
                break;
            default:
                Log.e(TAG,"Default Notification: Should never come here");
                break;
            }

        } else {
            Log.e(TAG, "NotificationService invoked with no intent data");
        }
    }
}
