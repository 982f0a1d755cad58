/*
 * Follows the splash screen into the activity it starts and prints the server label, the
 * connection status, the button text and every loaded config's remarks and guid. It asserts
 * nothing, so it fails only if a step throws.
 */
package com.brilavex.v2rayclient;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.brilavex.v2rayclient.manager.RetrofitClientManager;
import com.v2ray.ang.dto.AngConfig;
import com.v2ray.ang.util.AngConfigManager;

import java.time.Duration;

import accountserver.AccountServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// Starts the app the way the phone's launcher would; Robolectric is its host here.
@RunWith(RobolectricTestRunner.class)
public class AppStart
{
    @Test
    public void start() throws Exception {
        // start returns at once if a server is already running, so repeated calls in one JVM reuse
        // it.
        AccountServer.start(RetrofitClientManager.BASE_URL);
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // Advancing the main looper one second lets the splash screen's delayed start fire, which
        // splashOpensMainActivity2AfterOneSecond also checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // getNextStartedActivity gives the intent the splash fired, so MainActivity2 is built from
        // the same launch.
        MainActivity2 main = Robolectric.buildActivity(MainActivity2.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        // Runs the queued main-thread tasks, such as posted callbacks, before the views are read.
        shadowOf(Looper.getMainLooper()).idle();
        for (int id : new int[] {R.id.serverName, R.id.connection_status_tv, R.id.button}) {
            TextView textView = main.findViewById(id);
            System.out.println(main.getResources().getResourceEntryName(id) + ": " + textView.getText());
        }
        for (AngConfig.VmessBean server : AngConfigManager.INSTANCE.getConfigs().getVmess()) {
            System.out.println("config: " + server.getRemarks() + " " + server.getGuid());
        }
    }
}
