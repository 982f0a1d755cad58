/*
 * Gson target for the sign-in reply; a key missing from the JSON leaves its field null.
 */
package com.brilavex.v2rayclient.model;

public class SigninResponse
{
    private String success;
    private String error;

    public String getSuccess() { return success; }
    public String getError() { return error; }
}
