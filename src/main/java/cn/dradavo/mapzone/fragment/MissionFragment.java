/*
 * Shows the download missions in a one-column list and asks for confirmation when one is tapped.
 * Before handing the mission to the host DownLoadDataActivity, it rejects missions that already
 * have a local project in the data directory and missions marked not downloadable. When
 * ServerConfig.createMissionEnabled is set, attaching adds a menu item to the activity and
 * detaching removes it by the same label. That item fetches scheme info from requestUrl in a
 * LoadingTask and builds scope lists and maps per level label. It stores a ScopeSelectFragment on
 * the activity and swaps it into the download frame. The host must be a DownLoadDataActivity, and
 * setMissionList and setRequestUrl supply the data before use.
 */
package cn.dradavo.mapzone.fragment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.transfer.model.MissionInfo;
import app.transfer.model.ScopeBean;
import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.activity.DownLoadDataActivity;
import cn.dradavo.mapzone.adapter.MissionAdapter;
import cn.dradavo.mapzone.bean.MapProjectBean;
import cn.dradavo.mapzone.bean.ProgrammeFileBean;
import cn.dradavo.mapzone.common2.AppConfig;
import cn.dradavo.mapzone.project.FileUtils;
import cn.dradavo.mapzone.project.ServerConfig;

import com.calvira.dradavo.base.BaseFragment;
import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.task.LoadingTask;
import com.calvira.dradavo.task.TaskCallback;
import com.calvira.dradavo.task2.SafeClickListener;
import com.calvira.dradavo.view.DialogHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MissionFragment extends BaseFragment {

	private RecyclerView recyclerView;
	/**
	 * The click handler reads missions from this field by adapter position, so it must be the list
	 * given to the adapter in createView.
	 */
	private List<MissionInfo> missionList = new ArrayList<>();

	@Override
	public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.download_data_mission_fragment, container, false);
		MissionAdapter missionAdapter = new MissionAdapter(getActivity(), missionList);
		recyclerView = view.findViewById(R.id.mission_recyclerview);
		recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 1));
		recyclerView.setAdapter(missionAdapter);
		missionAdapter.setOnItemClickListener(new MissionAdapter.MissionItemClickListener() {
			@Override
			public void onItemClick(View view, int position) {
				MissionInfo mission = missionList.get(position);
				DialogHelper.getInstance();
				DialogHelper.showCancelableMessage(getActivity(), AppConfig.appName,
						"是否下载任务：" + mission.getName(), false, new DialogHelper.SafeClickListener() {
							@Override
							public void onClickListener_try(View view, Dialog dialog) {
								// The dialog is closed before either button is handled, and the
								// cancel button stops there.
								dialog.dismiss();
								if (view.getId() == R.id.dialog_cancel) {
									return;
								}
								List<String> dirPathList = new ArrayList<>();
								dirPathList.add(AppSettings.getInstance().getDataDir());
								// Every project under the configured data directory is checked.
								// Projects without a programme file are skipped.
								for (MapProjectBean bean : FileUtils.findProjects(dirPathList)) {
									ProgrammeFileBean data = bean.getProgrammeFileBean();
									if (data == null) {
										continue;
									}
									// A project built from the same mission id blocks the download
									// and points the user to the project's own data update.
									if (mission.getMissionId().equals(data.getMissionID())) {
										DialogHelper.getInstance();
										DialogHelper.showTitledMessage(getActivity(), AppConfig.appName,
												"这个任务生成的工程已经在本地存在，工程名：" + bean.getProjectName() + " \n" + "如果需要更新请使用工程属性中的数据更新功能");
										return;
									}
								}
								// A downloadable value of 0 refuses the download for the current
								// user.
								if (mission.getDownloadable() == 0) {
									DialogHelper.getInstance();
									DialogHelper.showTitledMessage(getActivity(), AppConfig.appName,
											"这个任务不允许当前用户下载");
									return;
								}
								DownLoadDataActivity activity = (DownLoadDataActivity) getActivity();
								// The chosen mission is passed back to the host activity, which is
								// cast without a check.
								activity.finishWithMission(mission);
							}
						});
			}
		});
		return view;
	}

	/**
	 * Used as the address for requestSchemeInfo and also handed to the new ScopeSelectFragment as
	 * its scheme id.
	 */
	private String requestUrl;

	public void setRequestUrl(String requestUrl) {

		this.requestUrl = requestUrl;

	}

	@Override
	public void onDestroyBody() throws Exception {
		super.onDestroyBody();
	}

	@Override
	public void onAttachBody(Context context) {

		// The menu label also acts as the key that onDetachBody uses to remove the item.
		if (ServerConfig.createMissionEnabled) {
			final DownLoadDataActivity downloadActivity = (DownLoadDataActivity) getActivity();
			downloadActivity.addTextMenuItem("创建新任务", new SafeClickListener() {
				@Override
				public void onClick_try(View v) throws Exception {
					new LoadingTask(getActivity(), "请稍等", new TaskCallback() {

						// Runs the request and parsing. It returns null on success, or an error
						// message string that onResult shows.
						@Override
						public Object compute() {
							try {

								Map<String, List<ScopeBean>> scopesByLevel = new HashMap<>();

								// Both maps are keyed by level label. The list keeps the server
								// order of sub-scopes, and the inner map here is keyed by
								// scopeCode.
								Map<String, Map<String, ScopeBean>> scopeMaps = new HashMap<>();

								Response response = downloadActivity.requestSchemeInfo(requestUrl);

								// The response body can be read only once, so it is turned into a
								// string straight away and parsed from that.
								String json = response.body().string();
								JSONObject jsonObject = new JSONObject(json);
								JSONObject dataObj = jsonObject.getJSONObject("data");

								String schemeName = dataObj.getString("schemeName");
								JSONArray topScopeCodes = dataObj.getJSONArray("topScopeCodes");

								// Each topScopeCodes entry is one level: its lableName becomes the
								// map key and its subScopes become ScopeBeans.
								for (int i = 0; i < topScopeCodes.length(); i++) {

									List<ScopeBean> scopeList = new ArrayList<>();
									Map<String, ScopeBean> scopeMap = new HashMap<>();

									JSONObject scopesObj = topScopeCodes.getJSONObject(i);

									String lableName = scopesObj.getString("lableName");
									JSONArray subScopes = scopesObj.getJSONArray("subScopes");
									for (int j = 0; j < subScopes.length(); j++) {
										JSONObject obj = subScopes.getJSONObject(j);
										ScopeBean scopeBean = new ScopeBean(0, obj.getString("scopeCode"),
												obj.getString("scopeID"), obj.getString("scopeName"), obj);
										scopeList.add(scopeBean);
										scopeMap.put(scopeBean.getScopeCode(), scopeBean);
									}
									// A repeated label replaces the earlier level in both maps.
									scopesByLevel.put(lableName, scopeList);
									scopeMaps.put(lableName, scopeMap);
								}
								ScopeSelectFragment schemeInfo = new ScopeSelectFragment();
								schemeInfo.setSchemeId(requestUrl);
								schemeInfo.setProjectId(schemeName);
								schemeInfo.setScopesByLevel(scopesByLevel);
								schemeInfo.setScopeMaps(scopeMaps);
								// Stored on the activity so that onResult, which runs separately,
								// can fetch it and show it.
								downloadActivity.setScopeFragment(schemeInfo);
								return null;
							} catch (IOException e) {

								// The message includes the scheme_info address built from
								// ServerConfig, to show which server failed.
								return "获取方案范围失败" + e.toString() + " 地址：http://" + ServerConfig.getHost() + "/"
										+ ServerConfig.contextPath + "/v1/scheme_info.do";
							} catch (JSONException e) {

								return "解析方案详情json失败：" + e.toString();
							}
						}

						@Override
						public boolean onResult(Context context, Object result) {
							// A non-null result is always an error message from compute, shown in
							// a dismiss-only dialog.
							if (result != null) {
								String message = (String) result;
								DialogHelper.getInstance();
								DialogHelper.showCancelableMessage(getActivity(), AppConfig.appName, message, true,
										new DialogHelper.SafeClickListener() {
											@Override
											public void onClickListener_try(View view, Dialog dialog) {
												dialog.dismiss();
											}
										});
							} else {
								DownLoadDataActivity activity = (DownLoadDataActivity) getActivity();
								FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager()
										.beginTransaction();

								// Success replaces the current fragment with the stored scope
								// fragment and retitles the activity for scope selection.
								fragmentTransaction.replace(R.id.download_data_framelayout, activity.getScopeFragment());
								fragmentTransaction.commit();
								activity.setTitle("数据下载（选择范围）");
							}
							return false;
						}

						@Override
						public void onDismissed(Context context) {

						}

					}).execute();
				}
			});
		}

	}

	@Override
	public void onDetachBody() throws Exception {
		// Uses the same flag as onAttachBody, so removal happens only when the item was added.
		if (ServerConfig.createMissionEnabled) {
			DownLoadDataActivity downloadActivity = (DownLoadDataActivity) getActivity();
			// Same key as the item added in onAttachBody.
			downloadActivity.removeMenuItemByKey("创建新任务");
		}

		super.onDetachBody();
	}

	public void setMissionList(List<MissionInfo> missionList) {
		this.missionList = missionList;
	}

}
