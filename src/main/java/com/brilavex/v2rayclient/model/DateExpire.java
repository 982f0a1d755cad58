/*
 * Gson target for one element of the date reply; the field name matches the end_date JSON key.
 */
package com.brilavex.v2rayclient.model;

public class DateExpire
{
    private String end_date;

    public String getEnd_date() { return end_date; }
}
