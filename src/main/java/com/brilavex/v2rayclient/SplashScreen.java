/*
 * Shows the splash layout for one second, then opens MainActivity2 and finishes so Back does not
 * return here. Both LocalCache.isLogin outcomes open the same screen.
 */
package com.brilavex.v2rayclient;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

import com.brilavex.v2rayclient.preferences.LocalCache;

public class SplashScreen extends AppCompatActivity
{
    /**
     * Delay in milliseconds passed to postDelayed below.
     */
    private final int SPLASH_DISPLAY_LENGTH = 1000;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        new Handler().postDelayed(() -> {
            if (LocalCache.isLogin()){
                startActivity(new Intent(this, MainActivity2.class));
                finish();
            }else {
                startActivity(new Intent(this, MainActivity2.class));
                finish();
            }
        }, SPLASH_DISPLAY_LENGTH);
    }
}
