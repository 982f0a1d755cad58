// Stand-in for the V2Ray library's messages to its VPN service (com.v2ray.ang): the engine is not
// rebuilt; it answers the way the service does, with a broadcast to the activity.
package com.v2ray.ang.util;

import android.content.Context;
import android.content.Intent;

public class MessageUtil
{
    public static final MessageUtil INSTANCE = new MessageUtil();

    public void sendMsg2Service(Context context, int what, String content) {
        if (what == 1) {
            sendMsg2UI(context, Utils.INSTANCE.isRunning() ? 11 : 12);
        }
    }

    void sendMsg2UI(Context context, int what) {
        context.sendBroadcast(new Intent("com.v2ray.ang.action.activity").putExtra("key", what));
    }
}
