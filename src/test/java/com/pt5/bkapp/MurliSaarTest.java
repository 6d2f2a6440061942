/*
 * Checks MurliSaarActivity. Its murli.txt text is handled like the message file, with the leading
 * number stored under PREF_MURLISAAR_NUMBER. Play toggles streaming of a fixed MP3 address through
 * the screen's MediaPlayer, and Download hands that address to DownloadManager and toasts on
 * completion. open serves the text, builds the screen through a kept controller and waits for
 * text. The button's tag carries its state, text_stop while preparing or playing and text_play
 * otherwise, so tests wait on the tag.
 */
package com.pt5.bkapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;

/** The murli saar: its text, its audio and its download. */
public class MurliSaarTest extends AppSetup {
    /**
     * The audio address is asserted as both the player's data source and the download request URI.
     * It is not served from the folder, because the media info that AppSetup sets up already makes
     * it playable.
     */
    static final String MP3 = "http://www.audio-host.example/a/bk/mobile/mobilemurli/murlisaar.mp3";

    /**
     * The controller is kept so the download test can destroy the screen and check that later
     * completions are ignored.
     */
    private ActivityController<MurliSaarActivity> screen;

    private MurliSaarActivity open(String murli) throws Exception {
        serve("a/bk/mobile/mobilemurli/murli.txt", murli);
        screen = Robolectric.buildActivity(MurliSaarActivity.class).setup();
        MurliSaarActivity activity = screen.get();
        TextView text = activity.findViewById(R.id.text_id_murli);
        until(() -> text.length() > 0);
        return activity;
    }

    @Test
    public void textIsShownAndPlayStreamsTheAudioUntilStop() throws Exception {
        MurliSaarActivity activity = open("7#Saar\nRemember the one\n");
        assertEquals("Remember the one\r\n", ((TextView) activity.findViewById(R.id.text_id_murli)).getText().toString());
        assertEquals(7, prefs().getInt(Constants.PREF_MURLISAAR_NUMBER, 0));

        Button play = activity.findViewById(R.id.button_playmurli);
        play.performClick();
        // The tag switching to text_stop marks the start of playback; with AppSetup's zero
        // preparation delay, the player is then already playing.
        until(() -> activity.getString(R.string.text_stop).equals(play.getTag()));
        MediaPlayer player = ReflectionHelpers.getField(activity, "mediaPlayer");
        // DataSource.toDataSource builds the same key the shadow stored, so this compares against
        // the URL exactly as the screen set it.
        assertEquals(DataSource.toDataSource(MP3), shadowOf(player).getDataSource());
        assertTrue(player.isPlaying());
        assertEquals(activity.getString(R.string.text_stop), play.getText().toString());

        // A second click must stop playback, reset the player to IDLE and put the label back to
        // Play.
        play.performClick();
        assertFalse(player.isPlaying());
        assertEquals(activity.getString(R.string.text_play), play.getText().toString());
        assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(player).getState());
    }

    @Test
    public void failedPlaybackClosesTheDialogAndOffersPlayAgain() throws Exception {
        MurliSaarActivity activity = open("7#\nText\n");
        Button play = activity.findViewById(R.id.button_playmurli);
        MediaPlayer player = ReflectionHelpers.getField(activity, "mediaPlayer");
        play.performClick();
        until(() -> activity.getString(R.string.text_stop).equals(play.getTag()));
        // An error during playback must reset both the tag and the label to Play, so the next
        // click starts over.
        shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        assertEquals(activity.getString(R.string.text_play), play.getTag());
        assertEquals(activity.getString(R.string.text_play), play.getText().toString());

        // A preparation delay of -1 keeps the shadow player in PREPARING until told otherwise. The
        // error therefore arrives while the loading dialog is showing, and the dialog must close.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, -1));
        play.performClick();
        Dialog loading = ShadowDialog.getLatestDialog();
        until(() -> shadowOf(player).getState() == ShadowMediaPlayer.State.PREPARING);
        shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertFalse(loading.isShowing());

        // addException makes setting this source throw. The screen must then toast "MediaPlayer
        // prepare failed." followed by the exception's class name, and close the dialog.
        ShadowMediaPlayer.addException(DataSource.toDataSource(MP3), new IOException("unreachable"));
        play.performClick();
        Dialog failing = ShadowDialog.getLatestDialog();
        until(() -> ShadowToast.showedToast("MediaPlayer prepare failed. IOException"));
        assertFalse(failing.isShowing());
    }

    @Test
    public void firstLineWithoutANumberIsShownAndTheRadioKeepsPlaying() throws Exception {
        // "Saar" before the # is not a number, so the line is shown and no number is stored.
        MurliSaarActivity activity = open("Saar#1\n");
        assertEquals("Saar#1\r\n", ((TextView) activity.findViewById(R.id.text_id_murli)).getText().toString());
        assertFalse(prefs().contains(Constants.PREF_MURLISAAR_NUMBER));

        running(RadioService.class);
        // While RadioService is reported running, Play must only show a toast telling the user to
        // stop the radio.
        activity.findViewById(R.id.button_playmurli).performClick();
        assertEquals("Radio is being played. Please stop radio and then listen to murlisaar",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadGoesToTheDownloadManagerAndItsCompletionIsToasted() throws Exception {
        MurliSaarActivity activity = open("7#\nText\n");
        // Before the downloads app is registered with the package manager, a download click must
        // give this toast and enqueue nothing.
        click(activity, R.string.text_download);
        assertEquals("Internet Connectivity Error..Please enable network and restart application",
                ShadowToast.getTextOfLatestToast());

        ComponentName downloads = new ComponentName("com.android.providers.downloads.ui",
                "com.android.providers.downloads.ui.DownloadList");
        // Registers the downloads UI as a launcher activity, which lets the next click reach
        // DownloadManager.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(downloads);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        launcher.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(downloads, launcher);
        click(activity, R.string.text_download);
        assertEquals("Download started...", ShadowToast.getTextOfLatestToast());
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(manager).getRequestCount());
        // The id is read from the private downloadRef field, and the request stored under it must
        // carry the MP3 address.
        long id = ReflectionHelpers.getField(activity, "downloadRef");
        assertEquals(MP3, shadowOf(shadowOf(manager).getRequest(id)).getUri().toString());

        // A completion broadcast with that id must show the completion toast.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Download Completed. See Downloads folder", ShadowToast.getTextOfLatestToast());

        screen.pause().stop().destroy();
        int toasts = ShadowToast.shownToastCount();
        // After destroy, a second completion must add no toast, so the screen's download receiver
        // must be gone.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(toasts, ShadowToast.shownToastCount());
    }
}
