package cn.dradavo.mapzone.wiget.offline.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import app.map.layer.MapLayer;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.mainpage.MainPageStateBiz;
import cn.dradavo.mapzone.offline.download.DownloadManager;
import cn.dradavo.mapzone.tiles.model.DownloadTaskInfo;
import com.calvira.dradavo.base.MzTitleBarActivity;
import map.tile.layers.TileLayer2;

import java.util.ArrayList;
import java.util.List;

/**
 * Online imagery management: the basemap's tile layers; picking one goes back to the map home in
 * the download state (7) for that layer; a long press on a downloaded one goes to the clear state (12).
 */
public class OfflineMapActivity extends MzTitleBarActivity {

    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        super.onInitialize(savedInstanceState);
        setTitle("在线影像管理");
        final List<String> keys = new ArrayList<>();
        final List<String> folders = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        for (MapLayer layer : MapzoneApplication.getInstance().getMapControl().getTileLayerManager().getLayers()) {
            if (layer instanceof TileLayer2) {
                keys.add(((TileLayer2) layer).getKey());
                folders.add(((TileLayer2) layer).getTileCache().getFolder().getName());
                labels.add(((TileLayer2) layer).getLabel());
            }
        }
        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MainPageStateBiz.getInstance().setStateWithParam(7, keys.get(position));
                finish();
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                DownloadTaskInfo task = DownloadManager.getInstance().findTask(folders.get(position));
                if (task != null) {
                    MainPageStateBiz.getInstance().setStateWithParam(12, task.getId());
                    finish();
                }
                return task != null;
            }
        });
        contentView.addView(listView);
    }

    @Override
    protected boolean isBackIntercepted() {
        return false;
    }
}
