// Stand-in for the V2Ray library's config manager (com.v2ray.ang), which no registry serves:
// it keeps the imported vmess configs in memory.
package com.v2ray.ang.util;

import android.util.Base64;

import com.v2ray.ang.dto.AngConfig;

import org.json.JSONObject;

import java.util.UUID;

public class AngConfigManager
{
    public static final AngConfigManager INSTANCE = new AngConfigManager();
    private final AngConfig configs = new AngConfig();

    public AngConfig getConfigs() { return configs; }

    public void removeServer(int index) {
        configs.getVmess().remove(index);
        if (index < configs.getIndex() || configs.getIndex() >= configs.getVmess().size()) {
            configs.setIndex(configs.getIndex() - 1);
        }
    }

    public void importBatchConfig(String servers, String subid, String flag, String serverName) {
        for (String line : servers.split("\n")) {
            line = line.trim();
            if (!line.startsWith("vmess://")) continue;
            try {
                // Only checks that the link decodes to JSON; unlike the library, it reads no
                // server fields from it.
                new JSONObject(new String(Base64.decode(line.substring(8), Base64.DEFAULT), "UTF-8"));
            } catch (Exception e) {
                continue;
            }
            String guid = UUID.nameUUIDFromBytes(line.getBytes()).toString();
            configs.getVmess().add(new AngConfig.VmessBean(guid, serverName, flag));
            if (configs.getIndex() < 0) configs.setIndex(0);
        }
    }
}
