/*
 * Decides whether the account has expired, using the end date cached in LocalCache.
 */
package com.brilavex.v2rayclient.util;

import com.brilavex.v2rayclient.preferences.LocalCache;

import java.time.LocalDate;

public class SXUtil
{
    public static long startVPNSessionTime = 0;

    public static boolean isUserExpired() {
        try {
            // Only a date strictly before today counts as expired, so today is still valid. A null
            // date or a non-ISO one such as 31/12/2099 makes parse throw, and that is treated as
            // expired.
            return LocalDate.parse(LocalCache.getExpireDate()).isBefore(LocalDate.now());
        } catch (RuntimeException e) {
            return true;
        }
    }
}
