/*
 * Lists the administrative division tree and, when an item is tapped, fetches that division's
 * geometry and frames it on the offline map. In mode 0 the list starts from the root node loaded
 * through AdministrativeDivisionManager. In other modes it reuses the nodes and scroll position
 * that onDetachBody saved to the manager. The tap path depends on ModeSettings: mode 1 runs
 * queryGraph inside a LoadingTask, and mode 2 calls requestGraph with a callback. Both paths end
 * in onGraphLoaded, which calls locateGraph and, if the locate succeeded, shows a
 * DivisionFlagFragment: in the popup container in portrait, or in the bottom tool area in
 * landscape.
 */
package cn.dradavo.mapzone.wiget.offline.ui.administrativedivision;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.activity.BaseMainActivity;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.request.DivisionRequest;
import cn.dradavo.mapzone.wiget.offline.OfflineMapLayer;
import cn.dradavo.mapzone.wiget.offline.OfflineMapState;

import com.calvira.dradavo.base.BaseFragment;
import com.calvira.dradavo.task2.SafeClickListener;
import com.calvira.dradavo.setting.ModeSettings;
import com.calvira.dradavo.task.LoadingTask;
import com.calvira.dradavo.task.TaskCallback;
import com.calvira.dradavo.view.DialogHelper;

import geo.mobile.map.sdk.core.data.geometry.Geometry2;
import app.geometry.crs.CoordinateSystem;
import app.map.layer.MapLayer;

import java.util.ArrayList;
import java.util.List;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

public class PoliticalDivisionFragment extends BaseFragment {

    private ListView listView;
    private DivisionListAdapter adapter;
    private Configuration configuration;
    private int orientation;
    /**
     * 0 loads the root node; any other value reuses cached nodes, and 1 also restores the scroll
     * position. Set through setMode before the view is created.
     */
    private int mode;
    private DivisionFlagFragment flagFragment;
    private LocateListener locateListener;

    // 点击列表项时按当前模式获取政区图形
    private SafeClickListener clickListener = new SafeClickListener() {
        @Override
        public void onClick_try(View v) throws Exception {
            // Expects the tapped view's plain tag, not the keyed position tag used by
            // TreeListAdapter, to hold the DivisionNode. ModeSettings values other than 1 and 2 do
            // nothing.
            DivisionNode division = (DivisionNode) v.getTag();
            int downloadStatus = ModeSettings.getInstance().getMode();
            if (downloadStatus == 1) {
                loadGraph(v.getContext(), division);
            } else if (downloadStatus == 2) {
                startDownload(v.getContext(), division);
            }
        }
    };

    private void initView(View view) {
        listView = view.findViewById(R.id.lv_political_division_list);
        adapter = new DivisionListAdapter(getActivity());
        // The adapter must exist before loadDivisionData runs, because both the load callback and
        // the cached path fill it.
        adapter.setOnItemClickListener(clickListener);
        listView.setAdapter(adapter);
        // Restores the first visible row that onDetachBody saved.
        if (mode == 1) {
            int position = AdministrativeDivisionManager.getInstance().getScrollPosition();
            listView.setSelection(position);
        }
    }

    private void showToast(String msg) {
        // Dismisses any current dialog, such as the loading dialog, before showing the message.
        DialogHelper.dismissCurrent();
        DialogHelper.showMessage(getContext(), msg);
    }

    // 加载行政区划数据
    private void loadDivisionData() {
        // Wraps the single root node in a one-element list. A null root leaves the list empty and
        // only shows a toast.
        AdministrativeDivisionManager.DataCallback callback = root -> {
            if (root != null) {
                ArrayList<TreeNode> list = new ArrayList<>();
                list.add(root);
                adapter.setItems(list);
                adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(getContext(), "获取政区首节点失败.", Toast.LENGTH_LONG).show();
            }
        };
        if (mode == 0) {
            AdministrativeDivisionManager.getInstance().loadRootNode(getActivity(), callback);
        } else {
            ArrayList<TreeNode> nodes = AdministrativeDivisionManager.getInstance().getCachedNodes();
            if (nodes == null || nodes.isEmpty()) {
                // 没有缓存的节点时重新加载首节点
                AdministrativeDivisionManager.getInstance().loadRootNode(getActivity(), callback);
            } else {
                // Copies into a new list. The nodes are the same objects, so their expanded state
                // carries over from the last session.
                ArrayList<TreeNode> list = new ArrayList<>();
                list.addAll(nodes);
                adapter.setItems(list);
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_political_division_layout, null);
        configuration = getActivity().getResources().getConfiguration();
        orientation = configuration.orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            view.setBackgroundColor(getActivity().getResources().getColor(R.color.grey_mini));
        }
        initView(view);
        loadDivisionData();
        return view;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    @Override
    public void onDetachBody() throws Exception {
        super.onDetachBody();
        // Saves the root list, whose nodes keep their expanded state, plus the first visible row,
        // for the next instance created with a non-zero mode.
        AdministrativeDivisionManager.getInstance().setCachedNodes(adapter.getItems());
        AdministrativeDivisionManager.getInstance().setScrollPosition(listView.getFirstVisiblePosition());
        // 横屏时移除显示标识的碎片
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // In landscape the label lives in the bottom tool area outside this fragment, so it is
            // removed here; with no label there is nothing to remove.
            if (flagFragment == null) {
                return;
            }
            FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
            fragmentTransaction.remove(flagFragment);
            fragmentTransaction.commitAllowingStateLoss();
            flagFragment = null;
        }
    }

    private void startDownload(Context context, DivisionNode division) {
        // 请求政区图形
        DivisionRequest.GraphCallback cb = new DivisionRequest.GraphCallback() {
            @Override
            public void onSuccess(Geometry2 graph) {
                // The tapped view's context must be a BaseMainActivity, because onGraphLoaded uses
                // its fragment manager and views.
                onGraphLoaded((BaseMainActivity) context, graph, division);
            }

            @Override
            public void onFailure(int errorCode, String errorMsg) {
                // Shows errorMsg as given; unlike loadGraph, an empty message has no fallback
                // text.
                showToast(errorMsg);
            }
        };
        AdministrativeDivisionManager.getInstance().requestGraph(context, division, cb);
    }

    private void loadGraph(Context context, DivisionNode division) {
        new LoadingTask(context, "获取政区图形中……", new TaskCallback() {
            @Override
            public Object compute() {
                return AdministrativeDivisionManager.getInstance().queryGraph(division);
            }

            @Override
            public boolean onResult(Context context, Object data) {
                // Code -1 marks a failure. An empty message falls back to a fixed text; otherwise
                // the data must be a Geometry2.
                LoadResult result = (LoadResult) data;
                // The result is cast without a check, so queryGraph must return a LoadResult.
                if (result.getCode() == -1) {
                    if (TextUtils.isEmpty(result.getMessage())) {
                        showToast("获取的图形信息为空！");
                    } else {
                        showToast(result.getMessage());
                    }
                } else {
                    Geometry2 graph = (Geometry2) result.getData();
                    onGraphLoaded((BaseMainActivity) context, graph, division);
                }
                return false;
            }

            @Override
            public void onDismissed(Context context) {
            }
        }).execute();
    }

    private void onGraphLoaded(BaseMainActivity context, Geometry2 graph, DivisionNode division) {
        // 定位政区图形
        locateGraph(graph, division);
        // 定位成功后显示政区标识
        if (OfflineMapState.divisionLocated) {
            // In portrait, replacing the popup container's content swaps out this list. That
            // detaches this fragment, and its onDetachBody caches the nodes.
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                flagFragment = new DivisionFlagFragment();
                flagFragment.setDivision(division);
                context.findViewById(R.id.ll_show_popup_window_download_offline).
                        setVisibility(View.VISIBLE);
                FragmentTransaction fragmentTransaction = context.getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.fl_show_popup_window_download_offline, flagFragment);
                fragmentTransaction.commitAllowingStateLoss();
            } else {
                // In landscape the list stays on screen, so the nodes are cached explicitly before
                // the label is added to the bottom tool area.
                AdministrativeDivisionManager.getInstance().setCachedNodes(adapter.getItems());
                flagFragment = new DivisionFlagFragment();
                flagFragment.setDivision(division);
                context.findViewById(R.id.fl_bottom_bar_main_activity).setVisibility(View.VISIBLE);
                context.findViewById(R.id.main_bottom_uni_tool_fragment).setVisibility(View.VISIBLE);
                FragmentTransaction fragmentTransaction = context.getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.main_bottom_uni_tool_fragment, flagFragment);
                fragmentTransaction.commitAllowingStateLoss();
            }
        }
    }

    private void locateGraph(Geometry2 graph, DivisionNode division) {
        MapControl control = MapzoneApplication.getInstance().getMapControl();
        List<MapLayer> layers = control.getGeoMap().getLayers();
        if (layers != null && layers.size() > 0) {
            // The last entry of the layer list is treated as the top layer.
            MapLayer mapLayer = layers.get(layers.size() - 1);
            // 顶层图层不是离线地图时不处理
            if (!(mapLayer instanceof OfflineMapLayer)) {
                return;
            }
            OfflineMapState.currentDivisionName = division.getName();
            // 将图形转换到地图的坐标系后更新标注的政区
            CoordinateSystem coordinateSystem = control.getGeoMap().getCoordinateSystem();
            // Transforms the geometry in place into the map's coordinate system, so the region and
            // the zoom below use map coordinates.
            CoordinateSystem.createTransform(graph.getCoordinateSystem(), coordinateSystem).transform(graph);
            ((OfflineMapLayer) mapLayer).setRegion(graph);
            control.getGeoMap().zoomTo(graph);
            control.getGeoMap().refresh();
            // 在政区选择页中时，选择完成后关闭该页
            if (getActivity() instanceof PoliticalDivisionActivity) {
                getActivity().finish();
            }
            // Set only on this success path; onGraphLoaded checks it right after this method
            // returns.
            OfflineMapState.divisionLocated = true;
            if (locateListener != null) {
                locateListener.onLocated();
            }
        } else {
            Toast.makeText(getContext(), "定位图形失败", Toast.LENGTH_LONG).show();
        }
    }

    public interface LocateListener {
        // 政区图形定位完成后触发
        void onLocated();
    }
}
