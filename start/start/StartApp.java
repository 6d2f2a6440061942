/*
 * The start: does the host's part and no more. It starts the content server's stand-in
 * (stubs/server/ContentServer) on stubs/sample, points the JVM's proxy at it, gives the device an
 * IMEI, launches the launcher activity under Robolectric as Android would, lets the 2 s splash
 * run and prints the toasts and the activity that the app lands on.
 * Run: mvn -q test -Dtest=StartApp
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Paths;
import java.time.Duration;

import server.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        ContentServer server = new ContentServer(Paths.get("stubs/sample"));
        server.useAsProxy();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setDeviceId("356938035643809");
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("Launching " + launch.getComponent().getClassName());
        Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent next = null;
        for (int i = 0; i < 500 && next == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(app).getNextStartedActivity();
        }
        System.out.println(ShadowToast.shownToastCount() == 0 ? "No toast"
                : "Toast: " + ShadowToast.getTextOfLatestToast());
        System.out.println(next == null ? "No activity started"
                : "Landed on " + next.getComponent().getClassName());
        server.stop();
    }
}
