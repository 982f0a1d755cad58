/*
 * Retrofit declarations for the account server: each endpoint POSTs a Signin body converted to
 * JSON. signin returns a success-or-error object, and date returns a list of end dates.
 */
package com.brilavex.v2rayclient.Interface;

import com.brilavex.v2rayclient.model.DateExpire;
import com.brilavex.v2rayclient.model.Signin;
import com.brilavex.v2rayclient.model.SigninResponse;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface Server
{
    @POST("signin")
    Call<SigninResponse> signin(@Body Signin signin);

    @POST("date")
    Call<ArrayList<DateExpire>> date(@Body Signin signin);
}
