/*
 * Scans two folders named by the app settings. Image files become layer items, and each subfolder
 * of the offline map folder becomes a group that lists its own subfolders as layers. Nothing is
 * cached, so each call reads the disk again.
 */
package cn.dradavo.mapzone.wiget.localdata;

import android.content.Context;

import app.geometry.crs.CoordinateSystem;
import cn.dradavo.mapzone.wiget.basemap.LayerGroup;
import cn.dradavo.mapzone.wiget.basemap.LayerItem;
import com.calvira.dradavo.common.AppSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * The imagery kept on the device: image files in the image folder, and tile sets in the offline
 * map folder (one group a folder, one layer a subfolder), each list sorted by name.
 */
public class LocalDataLoader {

    public ArrayList<LayerItem> loadImageItems(CoordinateSystem system, Context context) {
        ArrayList<LayerItem> items = new ArrayList<>();
        for (File file : sortedFiles(new File(AppSettings.getInstance().getImageDir()))) {
            // Lower-cased with Locale.ROOT so upper-case extensions such as ".TIF" match under any
            // device locale; the item keeps the file's real name.
            String name = file.getName().toLowerCase(Locale.ROOT);
            if (file.isFile() && (name.endsWith(".tif") || name.endsWith(".tiff") || name.endsWith(".img"))) {
                items.add(new LayerItem(file.getName()));
            }
        }
        return items;
    }

    public ArrayList<LayerGroup> loadTileItems(CoordinateSystem system, Context context) {
        ArrayList<LayerGroup> groups = new ArrayList<>();
        for (File folder : sortedFiles(new File(AppSettings.getInstance().getOfflineMapDir()))) {
            if (!folder.isDirectory()) {
                continue;
            }
            ArrayList<LayerItem> layers = new ArrayList<>();
            for (File layer : sortedFiles(folder)) {
                if (layer.isDirectory()) {
                    layers.add(new LayerItem(layer.getName()));
                }
            }
            // A folder with no subfolders still becomes a group, with an empty layer list.
            groups.add(new LayerGroup(folder.getName(), layers));
        }
        return groups;
    }

    private static File[] sortedFiles(File folder) {
        File[] files = folder.listFiles();
        // listFiles gives null when the path is missing, is not a folder or cannot be read; an
        // empty array turns that into an empty result.
        if (files == null) {
            return new File[0];
        }
        // Files sort by their path names, so within one folder the order is that of String
        // comparison of the names.
        Arrays.sort(files);
        return files;
    }
}
