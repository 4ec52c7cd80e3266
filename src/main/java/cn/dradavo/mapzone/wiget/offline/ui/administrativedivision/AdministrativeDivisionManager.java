package cn.dradavo.mapzone.wiget.offline.ui.administrativedivision;

import android.os.Handler;
import android.os.Looper;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.project.ServerConfig;
import cn.dradavo.mapzone.request.DivisionRequest;
import cn.dradavo.mapzoneloginmodule.LoginInfo;
import cn.dradavo.mapzoneloginmodule.LoginSet;

import com.calvira.dradavo.common.AppSettings;

import java.util.ArrayList;
import java.util.List;

import net.ActionListener;
import net.ActionRequest;
import net.NetworkClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the administrative division tree of the logged-in user. load() (called after login)
 * fetches it from the server: the root is the user's own division, its children come from
 * queryZqChildren.do. The division list screen also keeps its shown nodes and scroll position
 * here so a later screen starts where the last one stopped.
 */
public class AdministrativeDivisionManager {
    private static final AdministrativeDivisionManager INSTANCE = new AdministrativeDivisionManager();

    private final NetworkClient client = new NetworkClient();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private DivisionNode root;
    private boolean rootLoaded;
    private final List<DataCallback> waiting = new ArrayList<>();
    private boolean loading;
    private ArrayList<TreeNode> cachedNodes;
    private int scrollPosition;

    /** Gets the root node of the tree on the main thread; null when it could not be had. */
    public interface DataCallback {
        void onLoaded(DivisionNode root);
    }

    public static AdministrativeDivisionManager getInstance() {
        return INSTANCE;
    }

    /** Starts fetching the tree anew (after a login the user's division may have changed). */
    public void load() {
        synchronized (this) {
            root = null;
            rootLoaded = false;
            cachedNodes = null;
            scrollPosition = 0;
        }
        fetch(null);
    }

    /** Hands the root to the callback, fetching it first when it is not there yet. */
    public void loadRootNode(android.content.Context context, DataCallback callback) {
        DivisionNode known;
        synchronized (this) {
            known = rootLoaded ? root : null;
        }
        if (known != null) {
            callback.onLoaded(known);
        } else {
            fetch(callback);
        }
    }

    private void fetch(DataCallback callback) {
        LoginInfo info = LoginSet.userLogin.isLogin() ? LoginSet.userLogin.getLoginInfo() : null;
        if (info == null || info.getZqcode() == null) {
            if (callback != null) {
                mainHandler.post(() -> callback.onLoaded(null));
            }
            return;
        }
        synchronized (this) {
            if (callback != null) {
                waiting.add(callback);
            }
            if (loading) {
                return;
            }
            loading = true;
        }
        String name = info.getZqInfo() == null ? info.getZqcode() : info.getZqInfo();
        DivisionNode top = new DivisionNode(null, 0, name);
        ActionRequest.ActionRequestBuilder builder = new ActionRequest.ActionRequestBuilder();
        builder.setUrl(ServerConfig.getBaseUrl() + "queryZqChildren.do");
        builder.setVersion(1001);
        builder.setProjectVersion(1001);
        builder.setProjectId(AppSettings.getInstance().getContext().getString(R.string.mapzone_id));
        builder.putActionParam("zqCode", info.getZqcode());
        builder.putActionParam("token", info.getToken());
        builder.setListener(new ActionListener() {
            @Override
            public void onActionResponse(String response) {
                // The reply is "action~json"; the json's children are the root's children.
                String[] items = response.split("~");
                try {
                    JSONArray array = new JSONObject(items[items.length - 1]).getJSONArray("children");
                    for (int i = 0; i < array.length(); i++) {
                        new DivisionNode(top, 1, array.getJSONObject(i).getString("name"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                finish(top);
            }

            @Override
            public void onFailure(String exception) {
                finish(null);
            }
        });
        ActionRequest request = builder.build();
        request.setVersion("1001");
        client.postAction(request);
    }

    private void finish(DivisionNode result) {
        List<DataCallback> callbacks;
        synchronized (this) {
            loading = false;
            if (result != null) {
                root = result;
                rootLoaded = true;
            }
            callbacks = new ArrayList<>(waiting);
            waiting.clear();
        }
        for (DataCallback callback : callbacks) {
            mainHandler.post(() -> callback.onLoaded(result));
        }
    }

    /**
     * The outline of a division. The server offers no division outlines, so this always answers
     * with a failure message.
     */
    public LoadResult queryGraph(DivisionNode division) {
        return new LoadResult(-1, "没有“" + (division == null ? "" : division.getName()) + "”的政区图形数据", null);
    }

    public ArrayList<TreeNode> getCachedNodes() {
        return cachedNodes;
    }

    public void setCachedNodes(ArrayList<TreeNode> nodes) {
        this.cachedNodes = nodes;
    }

    public int getScrollPosition() {
        return scrollPosition;
    }

    public void setScrollPosition(int scrollPosition) {
        this.scrollPosition = scrollPosition;
    }

    /** Asks the server for the division's outline with the logged-in user's token. */
    public void requestGraph(android.content.Context context, DivisionNode division, DivisionRequest.GraphCallback callback) {
        LoginInfo info = LoginSet.userLogin.isLogin() ? LoginSet.userLogin.getLoginInfo() : null;
        if (info == null) {
            mainHandler.post(() -> callback.onFailure(-1, "未登录，无法获取政区图形"));
            return;
        }
        DivisionRequest.requestGraph(division.getName(), info.getToken(), callback);
    }
}
