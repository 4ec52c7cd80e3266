/*
 * Shows a tree dialog for picking an administrative zone level by level and starting a download
 * for it. show2 seeds the shared zones list with a root from the login info. Clicking a node
 * either queries its children through queryChildren or just toggles it. Responses arrive in
 * onActionResponse, which appends the parsed children and posts message 2 to the handler so
 * refreshTree rebuilds the list on the UI thread; failures post message 1, which shows a toast.
 * The positive button calls startDownload, which downloads through the shared DataTransferDialog
 * unless the subclass's handleSelection returns true.
 */
package app.transfer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import cn.dradavo.mapzoneloginmodule.LoginSet;

import com.draderio.base.widget.tree.BaseTreeAdapter;
import com.draderio.base.widget.tree.RegionBean;
import com.draderio.common.ui.tree.TreeAdapter;
import com.draderio.common.ui.tree.TreeItem;
import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.task.LoadingDialog;
import com.tornelor.R;
import com.tornelor.SyncSession;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.ActionRequest;
import net.NetworkClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 行政区下载的对话框的封装(树形的)
 */
public abstract class ZoneTreeDialog extends ZoneResponseListener {

    private LoadingDialog loadingDialog = null;
    private Context context;
    private TreeAdapter<RegionBean> adapter;
    /**
     * One transfer object, created in the constructor and shared by downloads and both upload
     * helpers.
     */
    private DataTransferDialog zoneRequest;
    private NetworkClient requestQueue = new NetworkClient();
    private ListView listView;
    private List<RegionBean> zones;
    /**
     * The size of zones when a node was clicked. refreshTree compares it with totalCount to tell
     * whether children were appended since then.
     */
    private int expandedCount;
    private String baseUrl;
    private String appCode;
    private String storagePath;
    private String workPath;
    /**
     * The size of zones after the last appendChildren.
     */
    private int totalCount;

    /**
     * 对话框封装，继承后的子类需要实现可选的行政区数据，以及实现如何新建子目录，并上传选
     * 择的行政区文件，提供下载地址
     *
     * @param context     上下文
     * @param appCode     编码
     * @param baseUrl     文件上传地址的IP和端口号
     * @param storagePath 存储路径
     * @param workPath    缓存路径
     */
    public ZoneTreeDialog(TransferCallback callback, Context context, String appCode, String baseUrl, String storagePath, String workPath) {
        AppSettings.getInstance();
        zoneRequest = new DataTransferDialog(callback, AppSettings.getInstance().getBaseDir());
        this.context = context;
        this.appCode = appCode;
        this.baseUrl = baseUrl;
        this.storagePath = storagePath;
        this.workPath = workPath;
    }

    @Override
    public void onActionResponse(String result) throws IOException {
        // 响应内容以 ~ 分隔，第二段为子政区的 JSON
        String[] items = result.split("~");
        // A response without "~" is reported as a failure before any parsing starts.
        if (items.length < 2) {
            onFailure(result);
            return;
        }
        String childrenJson = items[1];
        JSONObject json = null;
        List<RegionBean> children = new ArrayList<>();

        try {
            json = new JSONObject(childrenJson);
            JSONArray array = json.getJSONArray("children");
            RegionBean selected = getSelected();
            long parentId = selected.get_id();
            int level = selected.getLevel() + 1;
            for (int i = 0; i < array.length(); i++) {
                JSONObject child = array.getJSONObject(i);
                RegionBean regionBean = new RegionBean(zones.size() + (i + 1), parentId, child.getString("code")
                        , child.getString("name"), level);
                children.add(regionBean);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        appendChildren(children);
    }


    @Override
    public void onZonesLoaded(List<RegionBean> zones) {
        appendChildren(zones);
    }

    /**
     * Created with the default constructor, so it runs on the looper of the thread that builds
     * this object. This lets network callbacks hand UI work back to that thread: message 1 reports
     * a failure and message 2 refreshes the tree.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle data;
            switch(msg.what) {
                case 1:
                    data = msg.getData();
                    loadingDialog.dismiss();
                    Toast.makeText(context,  "获取政区失败 " + data.getString("EXCEPTION_MSG"), Toast.LENGTH_LONG).show();
                    break;
                case 2:
                    refreshTree();
                    break;
            }

        }
    };


    @Override
    public void onFailure(final String ex) {
        Bundle data = new Bundle();
        data.putString("EXCEPTION_MSG", ex);
        Message msg = new Message();
        msg.what = 1;
        msg.setData(data);
        handler.sendMessage(msg);
    }


    /**
     * 基于选择的行政区构建下载行政区数据的参数
     *
     * @param zone 行政区
     * @return 参数表
     */
    public Map<String, Object> buildParams(RegionBean zone) {
        String zoneCode = zone.getName();
        Map<String, Object> params = newParams(zoneCode);
        params.put("code", zoneCode);
        return params;
    }

    /**
     * 构建默认参数，包括省市县，以及行政区代码
     *
     * @param zoneCode 行政区代码
     * @return 包含 省 市 县 行政区代码屬性的参数表
     */
    public abstract Map<String, Object> newParams(String zoneCode);

    /**
     * 校验行政区的合法性，返回true表示校验通过。比如村不允许下载数据时返回false
     *
     * @param selectedZone 行政区
     * @return true 允许继续下载，false 不允许下载
     */
    public boolean isSelectable(RegionBean selectedZone) {
        String zoneCode = selectedZone.getName();
        boolean selectable = !zoneCode.equals("200000") && !zoneCode.equals("200001")
                && !zoneCode.equals("200002")
                && !zoneCode.equals("200003")
                && !zoneCode.equals("200004")
                && !zoneCode.equals("200005");
        return selectable;
    }

    /**
     * 校验行政区的合法性并给出提示，为了保证一定的灵活性，不直接在对话框中给出提示，
     * 若业务需要对话框给出明确的提示则使用
     *
     * @param context      上下文
     * @param selectedZone 行政区
     * @return true 允许继续下载，false 不允许下载
     */
    public boolean canDownload(Context context, RegionBean selectedZone) {
        return true;
    }

    /**
     * 将手动选择的行政区参数按照一定规则组成文件的名称
     *
     * @param zoneLevel 手动选择的行政区参数
     * @return 文件名称
     */
    public abstract String toFileName(String zoneLevel);

    public DataTransferDialog getRequest() {
        return zoneRequest;
    }

    public RegionBean getSelected() {
        return adapter.getSelectedNode();
    }

    private AlertDialog dialog;

    /**
     * Seeds the list with only the root zone, at level 0. The button listener is attached after
     * show(), because getButton returns the button only then and this keeps the dialog open on a
     * click. The button starts disabled until a selectable node is clicked.
     */
    public void show2(boolean isShowRootZone) {
        loadingDialog = new LoadingDialog(context);
        zones = new ArrayList<>();
        zones = addRootZone(zones);

        LayoutInflater inflater = LayoutInflater.from(context);

        View view = inflater.inflate(R.layout.tree_list, null);

        listView = view.findViewById(R.id.tree_listview);

        try {
            adapter = new TreeAdapter<>(listView, context, zones, 0);
            listView.setAdapter(adapter);
            adapter.setTreeItemListener(itemListener);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        dialog = new AlertDialog.Builder(context).setView(view)
                .setTitle("政区选择").setPositiveButton("开始下载", null).create();
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RegionBean selected = getSelected();
                // A fallback prompt for when no node is selected.
                if (selected == null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setCancelable(true).setMessage("请先选择政区再进行下载")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    AlertDialog dialog = builder.create();
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.show();
                    return;
                }
                RegionBean checked = getSelected();
                if (!canDownload(v.getContext(), checked)) {
                    return;
                }

                startDownload(checked);
            }
        });
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);

    }

    /**
     * Shows the loading dialog and records the current list size, then finds the clicked zone by
     * both id and description and toggles it. A node whose children have not been fetched triggers
     * a server query, and the refresh comes later through the handler. A node already fetched is
     * refreshed at once.
     */
    private BaseTreeAdapter.TreeItemListener itemListener = new BaseTreeAdapter.TreeItemListener() {
        @Override
        public void onItemClick(TreeItem eItem, int position) {
            loadingDialog.show();
            expandedCount = zones.size();
            adapter.setClickedPosition(position);
            for (RegionBean zone : zones) {
                if (eItem.getId() == zone.get_id() && eItem.getDesc().equals(zone.getDesc())) {
                    zone.setExpandTree(!eItem.isExpand());
                    if (!zone.isGetChild()) {
                        adapter.setSelectedNode(zone);
                        queryChildren(zone);
                    } else {
                        adapter.setSelectedNode(zone);
                        refreshTree();
                    }
                    break;
                }
            }

            RegionBean selected = getSelected();

            if (isSelectable(selected)) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
            } else {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            }
        }
    };


    /**
     * When children were appended since the click (expandedCount differs from totalCount), a new
     * adapter is built with the selected level plus one, and the scroll position is restored.
     * Otherwise the existing adapter is only notified. Example: clicking the root with 1 zone,
     * then receiving 4 children, gives 1 versus 5 and a rebuild. Collapsing that node later gives
     * 5 versus 5. Either path ends the loading dialog.
     */
    private void refreshTree() {
        int current = adapter.getCurrentPosition();
        RegionBean selected = getSelected();
        if (expandedCount != totalCount) {
            try {
                adapter = new TreeAdapter<>(listView, context, zones, selected.getLevel() + 1);
                adapter.setSelectedNode(selected);
                listView.setAdapter(adapter);
                listView.setSelection(current);

                adapter.setTreeItemListener(itemListener);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        } else {
            adapter.setSelectedNode(selected);
            adapter.setCurrentPosition(adapter.getCurrentPosition());
            adapter.notifyDataSetChanged();
        }
        loadingDialog.dismiss();
    }

    /**
     * Returning true means the subclass took over, so startDownload neither closes the dialog nor
     * downloads.
     */
    public abstract boolean handleSelection(AlertDialog dialog, ZoneTreeDialog zoneTreeDialog, Map<String, Object> zoneParams, String fileName, Context context);

    public List<RegionBean> getZones() {
        return zones;
    }

    /**
     * Marks the selected node as fetched so the next click on it skips the query. The refresh is
     * sent as message 2 because this can run off the UI thread.
     */
    private void appendChildren(List<RegionBean> children) {
        zones.addAll(children);
        totalCount = zones.size();
        RegionBean selected = getSelected();
        selected.setGetChild(true);

        Message msg = new Message();
        msg.what = 2;
        handler.sendMessage(msg);

    }

    /**
     * The file name comes from the zone's description and the parameters from buildParams. When
     * handleSelection returns false, the dialog closes and the download starts with this object's
     * storage and work paths.
     */
    public void startDownload(RegionBean checked) {
        Map<String, Object> zoneParams = buildParams(checked);
        String fileName = toFileName(checked.getDesc());
        if (!handleSelection(dialog, this, zoneParams, fileName, context)) {
            dialog.dismiss();
            zoneRequest.downloadData(fileName, storagePath, workPath, zoneParams, context);
        }
    }

    /**
     * 查询某个行政区的所有子行政区
     * 这个方法一般不需要覆盖，若有需要那么可以重写
     *
     * @param zone 需要查询的对象
     */
    public void queryChildren(RegionBean zone) {
        ActionRequest.ActionRequestBuilder actionRequestBuilder = new ActionRequest.ActionRequestBuilder();
        actionRequestBuilder.setUrl(baseUrl + "queryZqChildren.do");
        actionRequestBuilder.setVersion(1001);
        actionRequestBuilder.setProjectVersion(1001);
        actionRequestBuilder.setProjectId(appCode);
        actionRequestBuilder.putActionParam("zqCode", zone.getName());
        String token = LoginSet.userLogin.getLoginInfo().getToken();
        actionRequestBuilder.putActionParam("token", token);
        actionRequestBuilder.setListener(this);
        ActionRequest actionRequest = actionRequestBuilder.build();
        actionRequest.setVersion("1001");
        requestQueue.postAction(actionRequest);

    }

    /**
     * @param zones 用于插入默认根政区视图的集合
     * @return 返回插入默认根政区之后的政区集合
     */
    public List<RegionBean> addRootZone(List<RegionBean> zones) {
        // The root uses id 0, parent 0 and level 0, with its code and label taken from the
        // logged-in user's info.
        RegionBean root = new RegionBean(0L, 0, LoginSet.userLogin.getLoginInfo().getZqcode(), LoginSet.userLogin.getLoginInfo().getZqInfo(), 0);
        zones.add(root);
        return zones;
    }

    /**
     * Without a login, empty credentials are used; with one, the token is sent as the password.
     * The upload always goes to the fixed endpoint under baseUrl.
     */
    public void uploadAdjunct(String fileName, String fileAddr) {
        String userName = "";
        String password = "";
        if (LoginSet.userLogin.isLogin()) {
             userName = LoginSet.userLogin.getLoginInfo().getUser();
             password = LoginSet.userLogin.getLoginInfo().getToken();
        }
        SyncSession uploadSession = new SyncSession(AppSettings.getInstance().getAttachmentDir(),
                baseUrl + "uploadAdjunct.do", appCode, userName, password);
        uploadSession.setSessionType(1);
        zoneRequest.uploadData(fileName, storagePath, workPath, context, fileAddr, uploadSession);
    }


    /**
     * A null serverUrl falls back to the default endpoint. The session is built with the field
     * appCode, while the transfer calls get the appCode argument. An empty attachmentDir selects a
     * plain upload; otherwise the attachments directory is sent along.
     */
    public void uploadAttachment(String appCode, String fileName, String attachmentDir, String serverUrl ) {
        String userName = "";
        String password = "";
        if (LoginSet.userLogin.isLogin()) {
            userName = LoginSet.userLogin.getLoginInfo().getUser();
            password = LoginSet.userLogin.getLoginInfo().getToken();
        }
        String url  = serverUrl == null? baseUrl + "uploadAdjunct.do" :serverUrl;
        SyncSession uploadSession = new SyncSession(AppSettings.getInstance().getAttachmentDir(),
                url, this.appCode, userName, password);
        uploadSession.setSessionType(1);
        if (TextUtils.isEmpty(attachmentDir)) {
            zoneRequest.uploadData(appCode, storagePath, workPath, context, fileName, uploadSession);
        } else {
            zoneRequest.uploadWithAttachments(appCode, storagePath, workPath, context, fileName, uploadSession, attachmentDir);
        }
    }


    /**
     * Changes where later downloads and uploads store their data; a transfer already started is
     * not affected.
     */
    public void setStoragePath(String storagePath) {
        this.storagePath = storagePath;
    }
}
