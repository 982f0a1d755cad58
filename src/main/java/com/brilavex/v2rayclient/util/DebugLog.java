/*
 * Writes debug-level messages to Logcat under the single tag V2RayClient.
 */
package com.brilavex.v2rayclient.util;

import android.util.Log;

public class DebugLog
{
    public static void console(String message) {
        Log.d("V2RayClient", message);
    }
}
