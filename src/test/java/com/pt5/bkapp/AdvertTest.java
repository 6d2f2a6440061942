/*
 * Checks the advert banner against an advert file written into the test server's folder. Each test
 * opens a screen and waits for its background loading to finish. It then clicks the banner and
 * inspects the intent that the click starts. The first test covers a line with both an image and a
 * target. The second covers a line without a target, the fallback address, and a click while
 * offline.
 */
package com.pt5.bkapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.os.AsyncTask;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The advert banner on each screen and its click. */
public class AdvertTest extends AppSetup {
    static final String ADVERT = "a/bk/mobile/mobileads/advert.txt";

    @Test
    public void bannerShowsTheImageAndItsClickOpensTheTarget() throws Exception {
        // The advert line has the form "image URL | target URL" and follows an empty first line,
        // so the banner must still load from the line after the blank one.
        serve(ADVERT, "\nhttp://www.media-host.example/ads/banner.png | http://www.ad-sponsor.example/offer\n");
        serve("ads/banner.png", image());
        MessageActivity activity = Robolectric.setupActivity(MessageActivity.class);
        ImageView banner = activity.findViewById(R.id.messageImageAdvert);
        until(() -> banner.getDrawable() != null);
        banner.performClick();
        Intent visit = nextActivity();
        assertEquals(Intent.ACTION_VIEW, visit.getAction());
        assertEquals("http://www.ad-sponsor.example/offer", visit.getDataString());
    }

    @Test
    public void lineWithoutTargetLeavesTheBannerAndTheDefaultAddressOpens() throws Exception {
        serve(ADVERT, "http://www.media-host.example/ads/banner.png\n");
        serve("ads/banner.png", image());
        ServicesActivity activity = Robolectric.setupActivity(ServicesActivity.class);
        ImageView banner = activity.findViewById(R.id.servicesImageAdvert);
        // Reads the screen's private advert task by field name so the test can wait for its
        // FINISHED status, because with no image the banner gives nothing else to wait on.
        AdvertLinkTask task = ReflectionHelpers.getField(activity, "adLinkTask");
        until(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        // Without a " | " target in the line, the stored advert URL stays null and the click opens
        // the fixed address asserted next, with no image drawn.
        assertNull(BKAppActivity.adURL);
        banner.performClick();
        assertEquals("http://www.adhost.example", nextActivity().getDataString());
        assertNull(banner.getDrawable());

        // After going offline, a click must show the connectivity toast and start no activity.
        offline();
        banner.performClick();
        assertEquals("No Internet Connectivity. Please enable Network..", ShadowToast.getTextOfLatestToast());
        assertNull(nextActivity());
    }
}
