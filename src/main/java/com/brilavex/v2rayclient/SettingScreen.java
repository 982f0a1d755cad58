/*
 * Shows the user name and expiry date cached in LocalCache. Both come straight from preferences,
 * so a value that was never saved gives null, which TextView shows as empty text.
 */
package com.brilavex.v2rayclient;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.brilavex.v2rayclient.preferences.LocalCache;

public class SettingScreen extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_screen);
        ((TextView) findViewById(R.id.userName)).setText(LocalCache.getUserName());
        ((TextView) findViewById(R.id.expiryDate)).setText(LocalCache.getExpireDate());
    }
}
