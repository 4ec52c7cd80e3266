package cn.dradavo.mapzone;

import com.calvira.dradavo.error.upload.LogUploader;
import com.calvira.dradavo.obs.ObsConfig;
import com.zallabex.zmnmodule.track.ServerUrls;

import cn.dradavo.mapzone.config.APPConfiguration;
import cn.dradavo.mapzone.project.ServerConfig;

import java.io.IOException;

import map.tile.layers.TileLayerManager;
import stubs.server.StubServer;
import stubs.server.TileHandler;

/**
 * The start's and the tests' set-up of the server stand-in: starts it on a free localhost port
 * and points the program's server settings at it, so that no run calls an address the code names.
 */
public final class ServerSetup {
    private ServerSetup() {
    }

    public static StubServer start() throws IOException {
        StubServer server = StubServer.start();
        ServerUrls.baseUrl = server.url();
        ServerUrls.defaultBaseUrl = server.url();
        ServerUrls.taskServerUrl = server.url();
        ServerUrls.fileServerUrl = server.url();
        ServerUrls.pingUrl = server.url();
        ServerUrls.helpUrl = server.url();
        ServerUrls.geocoderUrl = server.url() + "/geocoder";
        ObsConfig.endpoint = server.url();
        LogUploader.baseUrl = server.url();
        ServerConfig.setServerAddress(server.host());
        ServerConfig.setServiceProject("mapzone");
        ServerConfig.baseMapUrl = TileHandler.template(server, TileLayerManager.KEY_YAMI);
        APPConfiguration.ProjectConfig.interfaceForQueryPoint = server.url() + "/pointquery/query";
        APPConfiguration.ProjectConfig.interfaceForQueryGetDataDetails = server.url() + "/pointquery/details";
        return server;
    }
}
