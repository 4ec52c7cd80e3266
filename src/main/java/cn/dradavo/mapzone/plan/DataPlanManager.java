package cn.dradavo.mapzone.plan;

import android.content.Context;

import app.transfer.ZoneTreeDialog;

import cn.dradavo.mapzone.project.DataSyncManager;
import cn.dradavo.mapzone.project.ServerConfig;
import cn.dradavo.mapzoneloginmodule.LoginSet;

import com.draderio.base.widget.tree.RegionBean;

import java.util.ArrayList;
import java.util.List;

import net.ActionRequest;
import net.NetworkClient;

/**
 * The download plan of the zone-tree mode (mode 2): which zone the tree starts at and which
 * levels may be chosen, and the server query for a zone's children.
 */
public class DataPlanManager {
    private static final DataPlanManager INSTANCE = new DataPlanManager();
    private final NetworkClient client = new NetworkClient();
    /** null: the tree starts at the logged-in user's zone. */
    private RegionBean topZone;

    public interface PlanListener {
        /** err: the reasons the plan could not be had; empty when it loaded. */
        void onPlanLoaded(List<String> err);
    }

    public static DataPlanManager getInstance() {
        return INSTANCE;
    }

    public void loadPlan(PlanListener listener) {
        List<String> err = new ArrayList<>();
        if (!LoginSet.userLogin.isLogin()) {
            err.add("用户未登录，无法获取下载方案");
        }
        listener.onPlanLoaded(err);
    }

    public RegionBean getTopZone() {
        return topZone;
    }

    public boolean isLevelEnabled(int level) {
        return level >= 0;
    }

    /** Asks the server for the children of zoneCode; the answer goes to the dialog. */
    public void loadChildren(Context context, String zoneCode, String zoneName, ZoneTreeDialog dialog) {
        ActionRequest.ActionRequestBuilder builder = new ActionRequest.ActionRequestBuilder();
        builder.setUrl(ServerConfig.getBaseUrl() + "queryZqChildren.do");
        builder.setVersion(1001);
        builder.setProjectVersion(1001);
        builder.setProjectId(DataSyncManager.getMapzoneId(context));
        builder.putActionParam("zqCode", zoneCode);
        builder.putActionParam("token", LoginSet.userLogin.getLoginInfo().getToken());
        builder.setListener(dialog);
        ActionRequest request = builder.build();
        request.setVersion("1001");
        client.postAction(request);
    }
}
