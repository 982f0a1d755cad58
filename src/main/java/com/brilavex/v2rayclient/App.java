/*
 * Opens the LocalCache preferences at process start, before any activity reads them.
 */
package com.brilavex.v2rayclient;

import android.app.Application;

import com.brilavex.v2rayclient.preferences.LocalCache;

public class App extends Application
{
    @Override
    public void onCreate() {
        super.onCreate();
        LocalCache.init(this);
    }
}
