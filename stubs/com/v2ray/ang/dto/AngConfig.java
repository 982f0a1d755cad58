// Stand-in for the V2Ray library's server configs (com.v2ray.ang), which no registry serves.
package com.v2ray.ang.dto;

import java.util.ArrayList;

public class AngConfig
{
    private final ArrayList<VmessBean> vmess = new ArrayList<>();
    private int index = -1;

    public ArrayList<VmessBean> getVmess() { return vmess; }
    public int getIndex() { return index; }
    public void setIndex(int index) { this.index = index; }

    public static class VmessBean
    {
        /**
         * Holds only three values; the library's bean also holds the server address, port and id.
         */
        private final String guid;
        private final String remarks;
        private final String flag;

        public VmessBean(String guid, String remarks, String flag) {
            this.guid = guid;
            this.remarks = remarks;
            this.flag = flag;
        }

        public String getGuid() { return guid; }
        public String getRemarks() { return remarks; }
        public String getFlag() { return flag; }
    }
}
