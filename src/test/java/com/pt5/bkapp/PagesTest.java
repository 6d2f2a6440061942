/*
 * Opens the web page screens and the about screen. assertPage opens a screen and checks that its
 * WebView loaded the expected URL through the app's Webclient. Offline, the songs screen loads
 * nothing and shows a toast. The about screen shows the served text with \r\n line endings,
 * fetches it again on a local connectivity result of true, finishes on Back, and shows a toast
 * when offline.
 */
package com.pt5.bkapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The songs and daily murli pages, and the about text. */
public class PagesTest extends AppSetup {

    private void assertPage(Class<? extends Activity> screen, int webView, String url) {
        WebView page = Robolectric.setupActivity(screen).findViewById(webView);
        assertEquals(url, shadowOf(page).getLastLoadedUrl());
        assertTrue(shadowOf(page).getWebViewClient() instanceof Webclient);
    }

    @Test
    public void songsAndDailyMurliLoadTheirPagesInTheApp() {
        // The songs page address is HOST plus a path, while the daily murli address is taken from
        // the constant as it stands.
        assertPage(BkSongs.class, R.id.webViewSongs, HOST + "a/bk/mobile/mobiletxt/category_list.php");
        assertPage(DailyMurli.class, R.id.webViewDailyMurli, Constants.bk_DailyMurli);
    }

    @Test
    public void pagesOffline() {
        offline();
        WebView page = Robolectric.setupActivity(BkSongs.class).findViewById(R.id.webViewSongs);
        // Offline, no URL is loaded at all, so the last loaded URL stays null.
        assertNull(shadowOf(page).getLastLoadedUrl());
        assertEquals("Internet connectivity error. Please enable network!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aboutTextIsShownAndFetchedAgainOnReconnect() throws Exception {
        // The blank middle line is not shown; the expected text holds only the two non-empty
        // lines.
        serve("a/bk/mobile/about.php", "About BKAPP\n\nVersion 1\n");
        AboutAppActivity activity = Robolectric.setupActivity(AboutAppActivity.class);
        TextView text = activity.findViewById(R.id.about_text);
        until(() -> text.getText().toString().equals("About BKAPP\r\nVersion 1\r\n"));

        serve("a/bk/mobile/about.php", "More\n");
        // A local connectivity result of true must make the open screen fetch the text again, so
        // the newly served line replaces the old one.
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent(Constants.ACTION_CONN_CHANGE).putExtra(Constants.CONNECTIVITY_RESULT, true));
        until(() -> text.getText().toString().equals("More\r\n"));

        // click finds the Back control by its label, and the screen must finish in response.
        click(activity, R.string.text_back);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aboutOffline() {
        offline();
        Robolectric.setupActivity(AboutAppActivity.class);
        // Idling lets the screen's posted work run before the toast is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Internet Connectivity Error...", ShadowToast.getTextOfLatestToast());
    }
}
