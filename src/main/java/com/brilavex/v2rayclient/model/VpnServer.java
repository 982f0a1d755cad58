/*
 * Gson target for a server entry: a vmess link, a flag and a display name, each null when absent.
 */
package com.brilavex.v2rayclient.model;

public class VpnServer
{
    private String vmess;
    private String flag;
    private String serverName;

    public String getVmess() { return vmess; }
    public String getFlag() { return flag; }
    public String getServerName() { return serverName; }
}
