// Stand-in for the V2Ray library's Utils (com.v2ray.ang): the VPN engine is not rebuilt; this keeps
// whether it runs and answers as its service does. The connection test is real.
package com.v2ray.ang.util;

import android.content.Context;
import android.text.Editable;

import com.v2ray.ang.dto.AngConfig;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;

public class Utils
{
    public static final Utils INSTANCE = new Utils();
    private boolean running;

    boolean isRunning() { return running; }

    /**
     * Starts no VPN service: it only selects the config with this guid, sets running and
     * broadcasts 31, or 32 when no guid matches.
     */
    public void startVService(Context context, String guid) {
        ArrayList<AngConfig.VmessBean> vmess = AngConfigManager.INSTANCE.getConfigs().getVmess();
        for (int i = 0; i < vmess.size(); i++) {
            if (vmess.get(i).getGuid().equals(guid)) {
                AngConfigManager.INSTANCE.getConfigs().setIndex(i);
                running = true;
                MessageUtil.INSTANCE.sendMsg2UI(context, 31);
                return;
            }
        }
        MessageUtil.INSTANCE.sendMsg2UI(context, 32);
    }

    public void stopVService(Context context) {
        running = false;
        MessageUtil.INSTANCE.sendMsg2UI(context, 41);
    }

    public String testConnection(Context context, int port) {
        long start = System.currentTimeMillis();
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", port), 5000);
            return "Connection took " + (System.currentTimeMillis() - start) + " ms";
        } catch (IOException e) {
            return e.getMessage();
        }
    }

    public Editable getEditable(String text) {
        return Editable.Factory.getInstance().newEditable(text);
    }
}
