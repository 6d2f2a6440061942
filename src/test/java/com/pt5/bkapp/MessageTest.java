/*
 * Opens MessageActivity over served message files and checks what it shows and stores. The first
 * line of message.txt may be "number#title". A leading number is stored under PREF_MSG_NUMBER and
 * that line is dropped, while a first line without a leading number is shown and nothing is
 * stored. Shown lines end in \r\n. Other tests cover the loading dialog on destroy, a reload on
 * ACTION_CONN_CHANGE, a missing image and offline toasts.
 */
package com.pt5.bkapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The message of the day. */
public class MessageTest extends AppSetup {
    static final String MESSAGE = "a/bk/mobile/mobiletxt/message.txt";

    @Test
    public void numberIsStoredAndTheMessageAndImageShown() throws Exception {
        // "12#Title" stores 12 and drops the line, leaving "Om Shanti\r\nStay light\r\n" on
        // screen.
        serve(MESSAGE, "12#Title\nOm Shanti\nStay light\n");
        serve("a/bk/mobile/mobiletxt/message.png", image());
        MessageActivity activity = Robolectric.setupActivity(MessageActivity.class);
        TextView text = activity.findViewById(R.id.text_id_message);
        ImageView picture = activity.findViewById(R.id.message_image);
        until(() -> text.length() > 0 && picture.getDrawable() != null);
        assertEquals("Om Shanti\r\nStay light\r\n", text.getText().toString());
        assertEquals(12, prefs().getInt(Constants.PREF_MSG_NUMBER, 0));
    }

    @Test
    public void firstLineWithoutANumberIsShown() throws Exception {
        // "Today" before the # is not a number, so the whole first line is kept and no number is
        // stored.
        serve(MESSAGE, "Today#special\nline\n");
        MessageActivity activity = Robolectric.setupActivity(MessageActivity.class);
        TextView text = activity.findViewById(R.id.text_id_message);
        until(() -> text.length() > 0);
        assertEquals("Today#special\r\nline\r\n", text.getText().toString());
        assertFalse(prefs().contains(Constants.PREF_MSG_NUMBER));

        serve(MESSAGE, "plain first line\n");
        // A local connectivity result of true makes the open screen fetch the file again, and the
        // newly served line replaces the old text.
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent(Constants.ACTION_CONN_CHANGE).putExtra(Constants.CONNECTIVITY_RESULT, true));
        until(() -> text.getText().toString().equals("plain first line\r\n"));
    }

    @Test
    public void leavingWhileTheImageLoadsClosesItsDialog() {
        // A paused executor keeps the image task from ever running, so the loading dialog is still
        // showing when the screen is destroyed and must be closed by that teardown.
        ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());
        ActivityController<MessageActivity> screen = Robolectric.buildActivity(MessageActivity.class).setup();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        screen.pause().stop().destroy();
        assertFalse(loading.isShowing());
    }

    @Test
    public void missingImageAndOffline() throws Exception {
        // With no files served, the fetch fails, the connectivity toast appears and no image is
        // drawn.
        MessageActivity activity = Robolectric.setupActivity(MessageActivity.class);
        until(() -> ShadowToast.showedToast("Internet Connectivity Error..Please enable network"));
        assertEquals(null, ((ImageView) activity.findViewById(R.id.message_image)).getDrawable());

        offline();
        // Offline at creation gives the longer "restart application" toast at once, without any
        // background work.
        Robolectric.setupActivity(MessageActivity.class);
        assertEquals("Internet Connectivity Error..Please enable network and restart application",
                ShadowToast.getTextOfLatestToast());
    }
}
