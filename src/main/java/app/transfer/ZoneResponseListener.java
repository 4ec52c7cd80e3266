/*
 * Abstract ActionListener whose raw response handler does nothing; subclasses receive results
 * through onZonesLoaded.
 */
package app.transfer;

import com.draderio.base.widget.tree.RegionBean;

import java.io.IOException;
import java.util.List;

import net.ActionListener;

/**
 * 行政区下载文件的监听
 */
public abstract class ZoneResponseListener implements ActionListener {

    @Override
    public void onActionResponse(String content) throws IOException {

    }

    public abstract void onZonesLoaded(List<RegionBean> zones);

}
