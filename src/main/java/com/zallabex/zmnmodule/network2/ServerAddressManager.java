/*
 * Holds the list of server addresses from the login reply and the one in use, and rewrites
 * ServerUrls.serverHost whenever the choice changes.
 */
package com.zallabex.zmnmodule.network2;

import android.text.TextUtils;

import com.zallabex.zmnmodule.track.ServerUrls;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ServerAddressManager {
    private static ServerAddressManager instance;
    private List<ServerAddress> servers = new ArrayList<>();
    private String currentServer;

    public static ServerAddressManager getInstance() {
        if (instance == null) {
            instance = new ServerAddressManager();
        }
        return instance;
    }

    /**
     * Rotates through the list: with A, B, C and A current it picks B, then C; from C no entry is
     * unselected, so the flags are reset to mark only C and A is picked. A single server stays
     * current.
     */
    public void switchServer(){
        for (ServerAddress server : servers) {
            if (server.getAddress().equals(currentServer)) {
                server.setSelected(true);
                break;
            }
        }
        for (ServerAddress server : servers) {
            if (!server.selected) {
                setServer(server.getAddress());
                return;
            }
        }
        for (ServerAddress server : servers) {
            server.setSelected(server.getAddress().equals(currentServer));
        }
        for (ServerAddress server : servers) {
            if (!server.selected) {
                setServer(server.getAddress());
                break;
            }
        }
    }

    /**
     * Only the first non-empty call fills the list; the text is split on commas without trimming
     * and the first entry becomes current.
     */
    public void loadServers(String serverAddress){
        if(TextUtils.isEmpty(serverAddress)) return;
        if(servers!=null && servers.size()>0){
            return;
        }
        List<String> temp = Arrays.asList(serverAddress.split(","));
        for (String s : temp) {
            ServerAddress server = new ServerAddress();
            server.setAddress(s);
            server.setSelected(false);
            servers.add(server);
        }
        if (servers.get(0) != null) {
            setServer(servers.get(0).getAddress());
        }
    }

    public void setServer(String server) {
        currentServer = server;
        // Every request base is the address plus the fixed web service path.
        ServerUrls.serverHost = server + "/patrol/mobile/webService/";
    }

    /**
     * selected marks an address as already tried in the current round of switchServer.
     */
    class ServerAddress {
        private String address;
        private boolean selected;

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }
    }
}
