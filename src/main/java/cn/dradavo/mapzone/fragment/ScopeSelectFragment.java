/*
 * Lets the user pick one administrative scope from a tree whose children load on demand, then
 * start a data download for that scope. The host activity passes in root scope lists and id maps
 * through the setters before the view is built, and createView turns the first root's scopes into
 * top-level tree nodes. Expanding a node whose children were never fetched calls the scope
 * service. The fetched children are appended to the shared node list, scope list and id map, and
 * the adapter is rebuilt. The download menu item checks the selection against the server's mission
 * id and the local projects, then, after the user confirms, passes the scope with its nested
 * parent chain back to the activity.
 */
package cn.dradavo.mapzone.fragment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.activity.DownLoadDataActivity;
import cn.dradavo.mapzone.bean.MapProjectBean;
import cn.dradavo.mapzone.bean.ProgrammeFileBean;
import cn.dradavo.mapzone.common2.AppConfig;
import cn.dradavo.mapzone.config.APPConfiguration;
import cn.dradavo.mapzone.datacheck.LoginHelper;
import cn.dradavo.mapzone.project.FileUtils;
import cn.dradavo.mapzone.project.ServerConfig;
import cn.dradavo.mapzoneloginmodule.LoginCAS;
import cn.dradavo.mapzoneloginmodule.LoginInfo;
import cn.dradavo.mapzoneloginmodule.LoginResultListener;
import cn.dradavo.mapzoneloginmodule.LoginSet;

import com.draderio.base.widget.tree.RegionBean;
import com.draderio.common.ui.tree.TreeAdapter;
import com.draderio.common.ui.tree.TreeItem;
import com.draderio.common.ui.tree.TreeListViewAdapter;
import com.calvira.dradavo.base.BaseFragment;
import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.error.StartupTask;
import com.calvira.dradavo.task2.SafeClickListener;
import com.calvira.dradavo.task.LoadingTask;
import com.calvira.dradavo.task.TaskCallback;
import com.calvira.dradavo.view.DialogHelper;

import app.transfer.model.ScopeBean;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScopeSelectFragment extends BaseFragment {

    /**
     * Host activity, cast in createView; it sends the scope and mission requests and receives the
     * final choice.
     */
    DownLoadDataActivity activity;
    private TreeAdapter<RegionBean> treeAdapter;
    private ListView treeListView;
    /**
     * Flat node list behind the tree; roots have parent id 0 and fetched children are appended
     * with the expanded node's id as parent, which buildParentScope relies on to walk upward.
     */
    private List<RegionBean> treeNodes;
    /**
     * Scope list and id-keyed map of the chosen root; loadTreeNodes binds them to the entries
     * handed in, and parseChildScopes adds each fetched child to both, so lookups by node id work
     * for every loaded level.
     */
    private List<ScopeBean> scopeBeans;
    Map<String, ScopeBean> scopeBeanMap;
    /**
     * Node count before an expand click and after the last successful child parse; refreshTree
     * rebuilds the adapter only when they differ. Example: with 3 roots, expanding one that brings
     * 5 children gives before 3 and after 8.
     */
    private int nodeCountBefore, nodeCountAfter;
    private Map<String, List<ScopeBean>> scopesByLevel = new HashMap<>();
    private Map<String, Map<String, ScopeBean>> scopeMapsByLevel = new HashMap<>();
    /**
     * Keys of scopesByLevel in the map's iteration order; only the first entry is used, both as
     * the root set of the tree and in program names.
     */
    List<String> rootNames = new ArrayList<>();
    /**
     * Runs inside a StartupTask tied to the activity. When children were added, a new adapter is
     * built so it sees the grown list, and the selection, scroll position and expand listener are
     * carried over to it; otherwise the current adapter just flips the selected row.
     */
    private void refreshTree() {
        new StartupTask(activity) {
            @Override
            public void run_try(Context context) throws Exception {
                setActionInfo("刷新政区");
                int position = treeAdapter.getSelectedPosition();
                RegionBean selectNode = getSelectedNode();
                if (nodeCountBefore != nodeCountAfter) {
                    try {
                        // The default expansion depth is one below the selected node, so its new
                        // children show at once.
                        treeAdapter = new TreeAdapter<>(treeListView, activity, treeNodes, selectNode.getLevel() + 1);
                        treeAdapter.setSelectedNode(selectNode);
                        treeListView.setAdapter(treeAdapter);
                        treeListView.setSelection(position);
                        treeAdapter.setOnTreeNodeClickListener(nodeExpandListener);
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                } else {
                    treeAdapter.setSelectedNode(selectNode);
                    treeAdapter.expandOrCollapse(treeAdapter.getSelectedPosition());
                    treeAdapter.notifyDataSetChanged();
                }
            }
        };

    }


    /** The download button shows with the scope tree; onDetachBody takes it away again. */
    @Override
    public void onActivityCreatedBody(Bundle savedInstanceState) {
        // The label doubles as the removal key in onDetachBody, so the two strings must stay
        // equal.
        activity.addTextMenuItem("开始下载", downloadClickListener);
        super.onActivityCreatedBody(savedInstanceState);
    }

    @Override
    public void onDetachBody() throws Exception {
        ((DownLoadDataActivity) getActivity()).removeMenuItemByKey("开始下载");
        super.onDetachBody();
    }

    // 树节点展开监听，首次展开时加载下一级范围
    private TreeListViewAdapter.OnTreeNodeClickListener nodeExpandListener = new TreeListViewAdapter.OnTreeNodeClickListener() {
        @Override
        public void onClick(TreeItem treeItem, int position) {
            // Taken before any load so that refreshTree can tell whether this click added nodes.
            nodeCountBefore = treeNodes.size();
            treeAdapter.setSelectedPosition(position);
            // A node matches on both id and description; the first hit wins and the loop stops
            // there.
            for (RegionBean item : treeNodes) {
                if (treeItem.getId() == item.get_id()
                        && treeItem.getDesc().equals(item.getDesc())) {
                    // The new state is the opposite of the clicked item's current expand flag.
                    item.setExpandTree(treeItem.isExpand() ? false : true);
                    // Nodes never fetched go to the server, and loadChildScopes calls refreshTree
                    // itself when done; nodes already fetched are only redrawn.
                    if (!item.isGetChild()) {
                        treeAdapter.setSelectedNode(item);
                        loadChildScopes(item);
                    }else {
                        treeAdapter.setSelectedNode(item);
                        refreshTree();
                    }
                    break;
                }
            }


        }
    };





    // 获取选择的项
    public RegionBean getSelectedNode() {
        // Null when nothing has been picked, which the download listener checks before using the
        // node.
        return treeAdapter.getSelectedNode();
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.download_data_range_fragment, container, false);
        activity = (DownLoadDataActivity) getActivity();
        activity.setTitle("数据下载（选择范围）");
        treeListView = (ListView) view.findViewById(R.id.treeview);
        // With an empty scopesByLevel, rootNames stays empty and the get(0) below throws, so
        // setScopesByLevel must supply at least one entry before the view is created.
        for (String key : scopesByLevel.keySet()){
            rootNames.add(key);
        }
        treeNodes = loadTreeNodes(rootNames.get(0));
        try {
            // Depth 0 is passed as the default expansion level for the root view.
            treeAdapter = new TreeAdapter<>(treeListView, getActivity(), treeNodes, 0);
            treeListView.setAdapter(treeAdapter);
            treeAdapter.setOnTreeNodeClickListener(nodeExpandListener);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        return view;
    }

    /**
     * Replaces treeNodes and rebinds scopeBeans and scopeBeanMap to the named root's entries, so
     * later child loads add to those same objects. Every root gets parent id 0, and each scope id
     * must parse as a long or parseLong throws.
     */
    public List<RegionBean> loadTreeNodes(String rootName){
        treeNodes = new ArrayList<>();
        scopeBeans = scopesByLevel.get(rootName);//列表
        scopeBeanMap = scopeMapsByLevel.get(rootName);//集合

        for (ScopeBean item : scopeBeans) {
            treeNodes.add(new RegionBean(Long.parseLong(item.getScopeId()), 0L, item.getScopeCode(), item.getScopeName(),item.getLevel()));
        }
        return treeNodes;
    }

    /**
     * Scheme id sent with both the scope and the mission requests and passed on to
     * finishWithScheme.
     */
    String schemeId;

    public void setSchemeId(String schemeId) {
        this.schemeId = schemeId;
    }

    /**
     * Prefix of the mission name: project P1 and scope name X give P1-X.
     */
    String projectId;

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    /**
     * Must be called before createView, because the keys of this map become rootNames.
     */
    public void setScopesByLevel(Map<String, List<ScopeBean>> scopesByLevel) {
        this.scopesByLevel = scopesByLevel;
    }

    private SafeClickListener downloadClickListener = new SafeClickListener() {
        @Override
        public void onClick_try(View v) throws Exception {
            RegionBean select = getSelectedNode();
            if (select == null) {
                DialogHelper.getInstance();
                DialogHelper.showTitledMessage(getActivity(), AppConfig.appName, "请先选择范围");
                return;
            }

            // Node ids are the parsed scope ids, so turning one back into a string finds its bean
            // in scopeBeanMap.
            ScopeBean scopeBean = scopeBeanMap.get(select.get_id() + "");
            String programName = rootNames.get(0) + "(" + scopeBean.getScopeName() + ")";
            String missionName = projectId + "-" + scopeBean.getScopeName();

            JSONObject selectScopeJObject = scopeBean.getScopeJson();
            // Attaches the ancestor chain to the selected scope's JSON; the server then receives a
            // one-element array that holds it.
            buildParentScope(select, selectScopeJObject);

            JSONArray scopesArray = new JSONArray();
            scopesArray.put(selectScopeJObject);
            String scopes = scopesArray.toString();
            new LoadingTask(getActivity(), "请稍等", new TaskCallback() {
                @Override
                public Object compute() {
                    // Reset before any request so that a status from an earlier login attempt
                    // cannot trigger the logout path in onResult.
                    loginResultCode = 1;
                    boolean result;


                    String response = "";
                    try {
                        Response jResponse = activity.requestMissionId(scopes, schemeId);
                        response = jResponse.body().string();
                        JSONObject jsonObject = new JSONObject(response);
                        String code = jsonObject.getString("code");
                        // Code 100 continues. Code 106 means the session expired, so the stored
                        // credentials are used to log in once more and the request is repeated.
                        // Any other code ends the check and shows the raw response.
                        switch (code) {
                            case "100":
                                break;
                            case "106":
                                //账号失效，尝试重新登录
                                LoginInfo _loginInfo = LoginSet.userLogin.getLoginInfo();
                                // loginListener records the status and the message; on failure
                                // that message is what the user sees.
                                result = LoginSet.userLogin.getPublicKeyNotOpenThread(_loginInfo.getUser(), _loginInfo.getPwd(), loginListener);
                                if (!result) {
                                    return loginErrorMessage;
                                }
                                jResponse = activity.requestMissionId(scopes, schemeId);
                                if (jResponse.code() != 200) {
                                    return ("判断任务是否存在失败 code=" + jResponse.code());
                                }
                                response = jResponse.body().string();
                                jsonObject = new JSONObject(response);
                                code = jsonObject.getString("code");
                                if (!code.equals("100")) {
                                    return response;
                                }

                                break;
                            default:
                                return response;
                        }
                        JSONObject data = jsonObject.getJSONObject("data");
                        String missionID = data.getString("missionID");
                        // A non-empty mission id means the server already knows this scheme and
                        // scope. Each project found under the data directory is compared by its
                        // programme file's mission id, and a match stops the download with the
                        // name of the existing project.
                        if(!TextUtils.isEmpty(missionID)) {
                            List<String> paths = new ArrayList<>();
                            paths.add(AppSettings.getInstance().getDataDir());
                            List<MapProjectBean> mapProjectBeanList = FileUtils.findProjects(paths);
                            for (MapProjectBean mapProjectBean : mapProjectBeanList) {
                                ProgrammeFileBean programmeFileBean = mapProjectBean.getProgrammeFileBean();
                                if (programmeFileBean != null) {
                                    if (missionID.equals(programmeFileBean.getMissionID())) {
                                        return "这个范围的数据已经在本地存在\n工程名：" + mapProjectBean.getProjectName() + " \n如果需要更新请使用工程属性中的数据更新功能";
                                    }

                                }

                            }
                        }



                    } catch (IOException e) {
                        return "判断任务是否存在失败" + e.toString() + " 地址：http://" + ServerConfig.getServerHost() + "/" + ServerConfig.contextPath + "/v1/getMissionIdBySchemeAndScopes.do";
                    } catch (JSONException e) {
                        return "解析getMissionIdBySchemeAndScopes接口返回参数失败：" + e.toString() + "  返回值" + response;
                    }
                    // Null means no conflict was found, which onResult takes as the cue to ask for
                    // confirmation.
                    return null;
                }

                @Override
                public boolean onResult(Context context, Object obj) {
                    // Any string here is an error or conflict message. After it is dismissed, a
                    // wrong user or password status opens the login screen when login verification
                    // is on, and the activity closes in that case.
                    if (obj != null) {
                        String message = (String) obj;
                        DialogHelper.getInstance();
                        DialogHelper.showCancelableMessage(getActivity(),
                                AppConfig.appName,
                                message,
                                true, new DialogHelper.SafeClickListener() {
                                    @Override
                                    public void onClickListener_try(View v, Dialog dialog) {
                                        dialog.dismiss();
                                        if (loginResultCode == LoginCAS.LOGIN_ERROR_USER_PASSWORD) {
                                            if(APPConfiguration.MainPager.isLoginVerification){
                                                LoginHelper.getInstance();
                                                LoginHelper.startLoginActivity(getActivity(),false);
                                            }
                                            getActivity().finish();
                                        }
                                    }
                                });


                    } else {
                        String message = "选择的方案是：" + scopeBean.getScopeName() + "\n选择的范围是: " + rootNames.get(0) + "(" + scopeBean.getScopeName() + ")\n是否开始下载?";
                        DialogHelper.getInstance();
                        DialogHelper.showCancelableMessage(getActivity(),
                                AppConfig.appName,
                                message,
                                false, new DialogHelper.SafeClickListener() {
                                    @Override
                                    public void onClickListener_try(View v, Dialog dialog) {
                                        dialog.dismiss();
                                        // The cancel button only closes the dialog; any other
                                        // button builds the scope JSON again and hands the choice
                                        // back to the activity.
                                        if (v.getId() == R.id.dialog_cancel) {

                                        } else {
                                            //添加父级范围 JSONObject
                                            String programName = rootNames.get(0) + "(" + scopeBean.getScopeName() + ")";
                                            String missionName = projectId + "-" + scopeBean.getScopeName();
                                            JSONObject selectScopeJObject = scopeBean.getScopeJson();
                                            buildParentScope(select, selectScopeJObject);

                                            JSONArray scopesArray = new JSONArray();
                                            scopesArray.put(selectScopeJObject);
                                            String scopes = scopesArray.toString();

                                            activity.finishWithScheme(programName, scopes, schemeId, projectId, missionName);
                                        }
                                    }
                                });

                    }

                    return false;


                }

                @Override
                public void onDismissed(Context context) {

                }
            }).execute();

        }
    };
    /**
     * 递归地为范围对象添加父级范围（parentScope）
     */
    private JSONObject buildParentScope(RegionBean select, JSONObject sonObj) {
        // Null ends the recursion, which happens when a parent id has no matching node in
        // treeNodes.
        if (select == null) {
            return sonObj;
        }
        String pid = select.getpId() + "";
        // Parent id 0 marks a root, so the chain stops there. Example: for a town under a county
        // under a province, the town's parentScope holds the county, and the county's parentScope
        // holds the province.
        if (!"0".equals(pid)) {
            ScopeBean parent = scopeBeanMap.get(pid);
            RegionBean parentItem = null;
            // The loop has no break, so if an id occurs more than once the last match is used.
            for (RegionBean item : treeNodes) {
                if (item.get_id() == select.getpId()) {
                    parentItem = item;
                }
            }
            JSONObject parentObj = null;
            try {
                parentObj = parent.getScopeJson();
                sonObj.put("parentScope", buildParentScope(parentItem, parentObj));
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        return sonObj;
    }


    /**
     * Fetches the children of the given node, logging in again once and retrying on code 106, then
     * parses them into the shared lists. refreshTree runs in onResult whether or not the load
     * succeeded.
     */
    public void loadChildScopes(RegionBean select) {
        new LoadingTask(getActivity(), "请稍等", new TaskCallback() {
            @Override
            public Object compute() {
                loginResultCode = 1;
                String response;
                try {
                    Response jResponse = activity.requestScope(scopeBeanMap.get(select.get_id() + ""), schemeId);
                    // A status other than 200 ends the load before the body is read.
                    if (jResponse.code() != 200) {
                        return "获取范围失败 code=" + jResponse.code();
                    }

                    response = jResponse.body().string();
                    JSONObject jsonObject = new JSONObject(response);
                    String code = jsonObject.getString("code");
                    switch (code) {
                        case "100":
                            break;
                        case "106":
                            //账号失效，尝试重新登录
                            LoginInfo _loginInfo = LoginSet.userLogin.getLoginInfo();
                            boolean result=LoginSet.userLogin.getPublicKeyNotOpenThread(_loginInfo.getUser(), _loginInfo.getPwd(), loginListener);
                            if(!result){
                                return loginErrorMessage;
                            }
                            jResponse = activity.requestScope(scopeBeanMap.get(select.get_id() + ""), schemeId);
                            if (jResponse.code() != 200) {
                                return "获取范围失败 code=" + jResponse.code();
                            }
                            response = jResponse.body().string();
                            jsonObject = new JSONObject(response);
                            code = jsonObject.getString("code");
                            if (!code.equals("100")) {
                                return response;
                            }

                            break;
                        default:
                            return response;
                    }
                } catch (IOException e) {
                    return "获取范围失败" + e.toString() + " 地址：http://" + ServerConfig.getServerHost() + "/" + ServerConfig.contextPath + "/v1/scope.do";
                } catch (JSONException e) {
                    e.printStackTrace();
                    return "读取下一级范围json失败 " + e.toString() + " 地址：http://" + ServerConfig.getServerHost() + "/" + ServerConfig.contextPath + "/v1/scope.do";
                }
                // Only reached with code 100; parseChildScopes returns null on success, so a null
                // result means no dialog.
                String errMessage = parseChildScopes(response, select);
                if (TextUtils.isEmpty(errMessage)) {
                    return null;
                } else {
                    return errMessage;
                }
            }

            @Override
            public boolean onResult(Context context, Object obj) {
                if (obj != null) {
                    String message = (String) obj;
                    DialogHelper.getInstance();
                    DialogHelper.showCancelableMessage(getActivity(),
                            AppConfig.appName,
                            message,
                            true, new DialogHelper.SafeClickListener() {
                                @Override
                                public void onClickListener_try(View v, Dialog dialog) {
                                    dialog.dismiss();
                                    if (loginResultCode == LoginCAS.LOGIN_ERROR_USER_PASSWORD) {
                                        if(APPConfiguration.MainPager.isLoginVerification){
                                            LoginHelper.getInstance();
                                            LoginHelper.startLoginActivity(getActivity(),false);
                                        }

                                        getActivity().finish();
                                    }
                                }
                            });
                }
                // Runs after errors too, redrawing the tree with whatever nodes are in the list.
                refreshTree();
                return false;

            }

            @Override
            public void onDismissed(Context context) {

            }
        }).execute();

    }

    /**
     * Appends every entry of data.subScopes as a child one level below select: to scopeBeans, to
     * scopeBeanMap by scope id, and to treeNodes with select's id as parent. It then records the
     * new node count and marks the node as fetched, so an empty child list is not requested again.
     * On a JSON error the method returns before the count and the flag are set.
     */
    private String parseChildScopes(String response, RegionBean select) {
        int level;
        String errMessage;

        try {
            JSONObject jsonObject = new JSONObject(response);
            String code = jsonObject.getString("code");
            if (!"100".equals(code)) {
                errMessage = "读取下一级范围失败 服务器返回code：" + jsonObject.get("code") + " 地址：http://" + ServerConfig.getServerHost() + "/" + ServerConfig.contextPath + "/v1/scope.do";
            } else {
                JSONObject data = jsonObject.getJSONObject("data");
                JSONArray subScopes = data.getJSONArray("subScopes");
                for (int j = 0; j < subScopes.length(); j++) {
                    JSONObject son = subScopes.getJSONObject(j);
                    level = select.getLevel() + 1;
                    String scopeCode = son.getString("scopeCode");
                    String scopeID = son.getString("scopeID");
                    String scopeName = son.getString("scopeName");
                    ScopeBean subScopeBean = new ScopeBean(level, scopeCode, scopeID, scopeName, son);
                    scopeBeans.add(subScopeBean);
                    scopeBeanMap.put(subScopeBean.getScopeId(), subScopeBean);
                    treeNodes.add(new RegionBean(Long.parseLong(subScopeBean.getScopeId()), select
                            .get_id(), subScopeBean.getScopeCode(), subScopeBean.getScopeName(),subScopeBean.getLevel()));
                }
                errMessage = null;
            }

            nodeCountAfter = treeNodes.size();
            // Uses the adapter's selected node, which the expand listener set to this item before
            // starting the load.
            getSelectedNode().setGetChild(true);

        } catch (JSONException e) {
            e.printStackTrace();
            return "读取下一级范围json失败 " + e.toString() + " 地址：http://" + ServerConfig.getServerHost() + "/" + ServerConfig.contextPath + "/v1/scope.do";
        }

        return errMessage;
    }


    public void setScopeMaps(Map<String, Map<String, ScopeBean>> scopeMapsByLevel) {
        this.scopeMapsByLevel = scopeMapsByLevel;
    }

    /**
     * Message shown when the automatic re-login fails; loginListener fills it in.
     */
    String loginErrorMessage = "";
    /**
     * Last login status, 1 until a login attempt reports one; the error dialogs compare it with
     * LOGIN_ERROR_USER_PASSWORD.
     */
    int loginResultCode = 1;
    LoginResultListener loginListener = new LoginResultListener() {
        @Override
        public void onLoginResult(int status,String message) {
            loginResultCode = status;
            if (status == LoginCAS.LOGIN_ERROR) {
                loginErrorMessage="token失效，自动登录失败："+message;
            }
            // A rejected user or password also clears the stored encrypted login info and the
            // in-memory login, so the saved credentials are not tried again.
            if (status == LoginCAS.LOGIN_ERROR_USER_PASSWORD) {
                AppSettings.getInstance().setString(LoginSet.userLogin.LOGININFO_ENCRYPT_JSON, "");
                LoginSet.userLogin.setLoginInfo(null);
                loginErrorMessage="token失效，自动登录失败："+message;
            }
        }
    };
}
