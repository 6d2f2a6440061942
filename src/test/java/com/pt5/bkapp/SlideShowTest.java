/*
 * Covers BKSlideShowActivity, which loads an image list from the server; Play then runs a
 * background task that shows images from the static mDrawableCache with music, Stop ends it, and
 * Previous steps back. The tests reach the private fields images, image_count, mp, task and
 * currentIndex by reflection, so renaming those fields breaks them. The music only starts when
 * RadioService is not running.
 */
package com.pt5.bkapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.widget.Button;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The slideshow: its image list, Play and Stop with the music, and Previous. */
public class SlideShowTest extends AppSetup {
    /**
     * Full addresses that the activity builds by prefixing HOST to each listed path.
     */
    static final String FIRST = HOST + "a/bk/mobile/mobileimg/1.png";
    static final String SECOND = HOST + "a/bk/mobile/mobileimg/2.png";

    /**
     * Kept so that a test can drive the activity through pause, stop and destroy.
     */
    private ActivityController<BKSlideShowActivity> screen;

    private BKSlideShowActivity openWithImages() throws Exception {
        BKAppActivity.authenticated = true;
        // Entries end with ';' and a blank line sits between them, yet the list must still yield
        // exactly two images.
        serve("a/bk/mobile/mobileimg/images.txt", "a/bk/mobile/mobileimg/1.png;\n\na/bk/mobile/mobileimg/2.png;\n");
        serve("a/bk/mobile/mobileimg/1.png", image());
        serve("a/bk/mobile/mobileimg/2.png", image());
        screen = Robolectric.buildActivity(BKSlideShowActivity.class).setup();
        BKSlideShowActivity activity = screen.get();
        // The list loads in the background; image_count reaching 2 shows the load is done.
        until(() -> (int) ReflectionHelpers.getField(activity, "image_count") == 2);
        String[] images = ReflectionHelpers.getField(activity, "images");
        assertEquals(FIRST, images[0]);
        assertEquals(SECOND, images[1]);
        return activity;
    }

    @Test
    public void playShowsTheImagesWithMusicAndPlayAgainStops() throws Exception {
        BKSlideShowActivity activity = openWithImages();
        Button play = activity.findViewById(R.id.button_slideimage);
        ImageView slide = activity.findViewById(R.id.slidingimage);
        MediaPlayer unused = ReflectionHelpers.getField(activity, "mp");
        play.performClick();
        until(() -> slide.getDrawable() != null);
        // Play releases the player made at creation, leaving it in END, and creates a new one on
        // R.raw.holyland.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(unused).getState());
        // The first image shown is the very bitmap cached for FIRST, so the show draws from
        // mDrawableCache.
        assertSame(BKSlideShowActivity.mDrawableCache.get(FIRST), ((BitmapDrawable) slide.getDrawable()).getBitmap());
        MediaPlayer music = ReflectionHelpers.getField(activity, "mp");
        assertEquals(R.raw.holyland, shadowOf(music).getSourceResId());
        assertTrue(music.isPlaying());
        assertEquals(activity.getString(R.string.text_stop), play.getText().toString());

        // The second click stops the show. The test waits until the button reads Start and is
        // enabled again, because stopping is not immediate.
        play.performClick();
        until(() -> activity.getString(R.string.text_start).equals(play.getText().toString()) && play.isEnabled());
        assertFalse(music.isPlaying());
    }

    @Test
    public void leavingTheScreenEndsTheShow() throws Exception {
        BKSlideShowActivity activity = openWithImages();
        activity.findViewById(R.id.button_slideimage).performClick();
        until(() -> ((ImageView) activity.findViewById(R.id.slidingimage)).getDrawable() != null);
        // Destroying the screen mid-show must let the task finish rather than run on.
        screen.pause().stop().destroy();
        AsyncTask<?, ?, ?> show = ReflectionHelpers.getField(activity, "task");
        until(() -> show.getStatus() == AsyncTask.Status.FINISHED);
    }

    @Test
    public void aListLongerThanTheArrayKeepsItsFirst200() throws Exception {
        BKAppActivity.authenticated = true;
        StringBuilder list = new StringBuilder();
        // 201 entries, 0 through 200, which is one more than the 200 the activity keeps.
        for (int i = 0; i <= 200; i++) {
            list.append(i).append(".png;\n");
        }
        serve("a/bk/mobile/mobileimg/images.txt", list.toString());
        BKSlideShowActivity activity = Robolectric.setupActivity(BKSlideShowActivity.class);
        // The loading dialog closing marks the end of the list download.
        until(() -> !ShadowDialog.getLatestDialog().isShowing());
        // The 201st entry is dropped rather than causing an error.
        assertEquals(200, (int) ReflectionHelpers.getField(activity, "image_count"));
    }

    @Test
    public void noMusicWhileTheRadioPlays() throws Exception {
        // With the radio running, Play shows the slides but leaves mp untouched, so two streams
        // never play together.
        running(RadioService.class);
        BKSlideShowActivity activity = openWithImages();
        MediaPlayer before = ReflectionHelpers.getField(activity, "mp");
        Button play = activity.findViewById(R.id.button_slideimage);
        play.performClick();
        until(() -> ((ImageView) activity.findViewById(R.id.slidingimage)).getDrawable() != null);
        assertSame(before, ReflectionHelpers.getField(activity, "mp"));
        play.performClick();
        // Stopping still re-enables the button even though no music was started.
        until(play::isEnabled);
    }

    @Test
    public void withoutImagesPlayToasts() {
        BKAppActivity.authenticated = true;
        // No list is served, so there are no images and Play toasts instead of starting.
        BKSlideShowActivity activity = Robolectric.setupActivity(BKSlideShowActivity.class);
        ((Button) activity.findViewById(R.id.button_slideimage)).performClick();
        assertEquals("No Images Found. Please Enable Internet Connection and restart application",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void previousStepsBackOneImageAndStopsAtTheFirst() throws Exception {
        BKSlideShowActivity activity = openWithImages();
        Bitmap first = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // Distinct small bitmaps are cached for both images so the test can tell by identity which
        // one was shown.
        BKSlideShowActivity.mDrawableCache.put(FIRST, first);
        BKSlideShowActivity.mDrawableCache.put(SECOND, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        // With currentIndex at 2, Previous is expected to show images[0] and drop the index to 1.
        ReflectionHelpers.setField(activity, "currentIndex", 2);
        ImageView slide = activity.findViewById(R.id.slidingimage);
        click(activity, R.string.text_previous);
        assertSame(first, ((BitmapDrawable) slide.getDrawable()).getBitmap());
        assertEquals(1, (int) ReflectionHelpers.getField(activity, "currentIndex"));

        // At index 1 Previous must do nothing: the view keeps the second image and the index stays
        // 1.
        slide.setImageBitmap(BKSlideShowActivity.mDrawableCache.get(SECOND));
        click(activity, R.string.text_previous);
        assertNotSame(first, ((BitmapDrawable) slide.getDrawable()).getBitmap());
        assertEquals(1, (int) ReflectionHelpers.getField(activity, "currentIndex"));
    }
}
