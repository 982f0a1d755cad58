/*
 * Request body for both endpoints; Gson writes the two fields as username and password keys.
 */
package com.brilavex.v2rayclient.model;

public class Signin
{
    private final String username;
    private final String password;

    public Signin(String username, String password) {
        this.username = username;
        this.password = password;
    }
}
