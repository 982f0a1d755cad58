/*
 * Builds one shared Retrofit instance for the account server on first use and returns it
 * afterwards. Bodies are converted with Gson.
 */
package com.brilavex.v2rayclient.manager;

import android.os.Handler;
import android.os.Looper;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitClientManager
{
    // The account server; the setting account.url points it elsewhere.
    public static final String BASE_URL = System.getProperty("account.url", "http://127.0.0.1:18089/");
    private static Retrofit retrofit;

    public static Retrofit getClient() {
        if (retrofit == null) {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            retrofit = new Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create())
                    .callbackExecutor(mainHandler::post)
                    .build();
        }
        return retrofit;
    }
}
