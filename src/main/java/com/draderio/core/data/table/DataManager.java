package com.draderio.core.data.table;

import com.draderio.mapzone.data.provider.DataProvider;

/**
 * Hands out the provider of the open project's .zdb.
 */
public class DataManager {

    private static final DataManager instance = new DataManager();

    public static DataManager getInstance() {
        return instance;
    }

    public DataProvider getZDBDataProvider() {
        return ConfigManager.getInstance().getDataProvider();
    }
}
