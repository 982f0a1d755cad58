package com.brilavex.v2rayclient;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.brilavex.v2rayclient.manager.RetrofitClientManager;
import com.v2ray.ang.dto.AngConfig;
import com.v2ray.ang.util.AngConfigManager;

import java.io.FileOutputStream;
import java.time.Duration;

import accountserver.AccountServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

// Starts the app the way the phone's launcher would; Robolectric is its host here.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart
{
    @Test
    public void start() throws Exception {
        AccountServer.start(RetrofitClientManager.BASE_URL);
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        MainActivity2 main = Robolectric.buildActivity(MainActivity2.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        for (int id : new int[] {R.id.serverName, R.id.userInputLayout, R.id.passwordInputLayout, R.id.connection_status_tv, R.id.button}) {
            View view = main.findViewById(id);
            TextView textView = view instanceof TextView ? (TextView) view : ((com.google.android.material.textfield.TextInputLayout) view).getEditText();
            System.out.println(main.getResources().getResourceEntryName(id) + ": " + textView.getText());
        }
        for (AngConfig.VmessBean server : AngConfigManager.INSTANCE.getConfigs().getVmess()) {
            System.out.println("config: " + server.getRemarks() + " " + server.getGuid());
        }
        View screen = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
