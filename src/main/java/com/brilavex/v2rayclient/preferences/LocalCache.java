/*
 * Static wrapper over one private SharedPreferences file that keeps the sign-in data, the selected
 * server and the expiry date across restarts. init must run before any accessor, and App.onCreate
 * does this; until then preferences is null and every call throws NullPointerException. String
 * getters return null for keys never written. The login flag reads false until it is set.
 */
package com.brilavex.v2rayclient.preferences;

import android.content.Context;
import android.content.SharedPreferences;

public class LocalCache
{
    private static SharedPreferences preferences;

    public static void init(Context context) {
        preferences = context.getSharedPreferences("local_cache", Context.MODE_PRIVATE);
    }

    private static String get(String key) {
        return preferences.getString(key, null);
    }

    private static void put(String key, String value) {
        // apply updates the in-memory values at once, so a get right after sees the new value,
        // while the disk write happens in the background.
        preferences.edit().putString(key, value).apply();
    }

    public static String getSelectedServer() { return get("selected_server"); }
    public static void setSelectedServer(String guid) { put("selected_server", guid); }
    public static String getSelectedServerName() { return get("selected_server_name"); }
    public static void setSelectedServerName(String name) { put("selected_server_name", name); }
    public static void setSelectedServerFlag(String flag) { put("selected_server_flag", flag); }
    public static String getUserName() { return get("user_name"); }
    public static void setUserName(String userName) { put("user_name", userName); }
    public static String getPassword() { return get("password"); }
    public static void setPassword(String password) { put("password", password); }
    public static String getExpireDate() { return get("expire_date"); }
    public static void setExpireDate(String date) { put("expire_date", date); }

    public static boolean isLogin() {
        return preferences.getBoolean("login", false);
    }

    public static void setLoginStatus(boolean login) {
        preferences.edit().putBoolean("login", login).apply();
    }
}
