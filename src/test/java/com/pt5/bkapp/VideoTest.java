/*
 * Checks the video activities BkTv, Tv1 and SampleVideo; the first two put a stream into the
 * VideoView with id videoView2, and their R.id.playpause menu item pauses or resumes it. BkTv uses
 * a fixed address. Tv1 fetches video.txt in an AsyncTask, shows a connecting dialog until the
 * video is prepared and shows it again when playback ends. Tv1 must not start anything if it is
 * destroyed before the fetch returns.
 */
package com.pt5.bkapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.VideoView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

/** The video screens that the host starts: the stream goes to the VideoView, the menu pauses and resumes it. */
public class VideoTest extends AppSetup {

    /**
     * Used by both stream tests: the same menu item is passed twice, so its title flips to "Play"
     * on pause and back to "Pause" on resume.
     */
    private static void assertPlayPauseToggles(Activity activity, VideoView video) {
        RoboMenuItem item = new RoboMenuItem(R.id.playpause);
        activity.onOptionsItemSelected(item);
        assertFalse(video.isPlaying());
        assertEquals("Play", item.getTitle());
        activity.onOptionsItemSelected(item);
        assertTrue(video.isPlaying());
        assertEquals("Pause", item.getTitle());
    }

    @Test
    public void bkTvPlaysItsStream() {
        BkTv activity = Robolectric.setupActivity(BkTv.class);
        VideoView video = activity.findViewById(R.id.videoView2);
        ShadowVideoView shadow = shadowOf(video);
        assertEquals("rtsp://203.0.113.10:1935/bklive/mpegts.stream", shadow.getVideoURIString());
        // Calling the prepared listener by hand does what the framework would do once the stream
        // is ready, which here means a toast and a start.
        shadow.getOnPreparedListener().onPrepared(null);
        assertEquals("Now playing...", ShadowToast.getTextOfLatestToast());
        assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
        assertPlayPauseToggles(activity, video);
    }

    @Test
    public void tv1PlaysTheFetchedAddressAgainWhenItEnds() throws Exception {
        serve("video.txt", "rtsp://127.0.0.1:8554/live\n");
        Tv1 activity = Robolectric.setupActivity(Tv1.class);
        VideoView video = activity.findViewById(R.id.videoView2);
        ShadowVideoView shadow = shadowOf(video);
        // The address arrives from the background fetch, so the video URI is null until then.
        until(() -> shadow.getVideoURIString() != null);
        assertEquals("rtsp://127.0.0.1:8554/live", shadow.getVideoURIString());
        Dialog connecting = ShadowDialog.getLatestDialog();
        // Preparing dismisses the connecting dialog.
        shadow.getOnPreparedListener().onPrepared(null);
        assertFalse(connecting.isShowing());
        assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
        // Completion shows the dialog again while the stream is reopened.
        shadow.getOnCompletionListener().onCompletion(null);
        assertTrue(connecting.isShowing());
        assertPlayPauseToggles(activity, video);
    }

    @Test
    public void tv1LeftBeforeItsAddressArrivesPlaysNothing() throws Exception {
        serve("video.txt", "rtsp://127.0.0.1:8554/live\n");
        // A paused executor holds the background fetch until runAll, so the activity can be
        // destroyed before the address arrives.
        PausedExecutorService worker = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(worker);
        ActivityController<Tv1> screen = Robolectric.buildActivity(Tv1.class).setup();
        screen.pause().stop().destroy();
        // Running the fetch and then idling the main looper delivers its result after destroy; no
        // dialog and no video URI mean the result was ignored.
        worker.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf((VideoView) screen.get().findViewById(R.id.videoView2)).getVideoURIString());
    }

    @Test
    public void tv1WithoutAnAddressToasts() throws Exception {
        // No video.txt is served, so the fetch fails and the no-network toast is expected
        // eventually.
        Robolectric.setupActivity(Tv1.class);
        until(() -> ShadowToast.showedToast("Internet Connectivity Error..Please enable network"));
    }

    @Test
    public void sampleVideoOpens() {
        // SampleVideo only needs to inflate its layout with the video view.
        assertNotNull(Robolectric.setupActivity(SampleVideo.class).findViewById(R.id.videoView2));
    }
}
