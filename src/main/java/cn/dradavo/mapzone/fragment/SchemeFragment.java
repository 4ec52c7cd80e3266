/*
 * Shows the available schemes in a one-column list and loads a tapped scheme's detail in a
 * LoadingTask. A reply code of "106" triggers an automatic login through loginListener, followed
 * by a single retry. A successful reply becomes per-level scope lists and maps held by a
 * ScopeSelectFragment, which is stored on the host DownLoadDataActivity and swapped into the
 * download frame. loginListener writes loginResultCode and errorMessage, which compute and the
 * error dialog read. Dismissing the dialog after a wrong user or password finishes the activity,
 * first opening login if that is configured.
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

import app.transfer.bean.SchemeBean;
import app.transfer.model.ScopeBean;
import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.activity.DownLoadDataActivity;
import cn.dradavo.mapzone.adapter.SchemeAdapter;
import cn.dradavo.mapzone.common2.AppConfig;
import cn.dradavo.mapzone.config.APPConfiguration;
import cn.dradavo.mapzone.datacheck.LoginHelper;
import cn.dradavo.mapzone.project.ServerConfig;
import cn.dradavo.mapzoneloginmodule.LoginCAS;
import cn.dradavo.mapzoneloginmodule.LoginInfo;
import cn.dradavo.mapzoneloginmodule.LoginResultListener;
import cn.dradavo.mapzoneloginmodule.LoginSet;

import com.calvira.dradavo.base.BaseFragment;
import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.task.LoadingTask;
import com.calvira.dradavo.task.TaskCallback;
import com.calvira.dradavo.view.DialogHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SchemeFragment extends BaseFragment {

	private RecyclerView recyclerView;
	private List<SchemeBean> schemeList;
	/**
	 * Filled by loginListener, and returned by compute when the automatic login fails.
	 */
	private String errorMessage = "";
	/**
	 * Reset to 1 at the start of each load and overwritten by loginListener. The error dialog
	 * compares it with LOGIN_ERROR_USER_PASSWORD to decide whether to finish the activity.
	 */
	private int loginResultCode = 1;

	@Override
	public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.download_data_scheme_fragment, container, false);
		recyclerView = view.findViewById(R.id.scheme_recyclerview);
		recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 1));
		SchemeAdapter schemeAdapter = new SchemeAdapter(getActivity(), schemeList);
		recyclerView.setAdapter(schemeAdapter);
		schemeAdapter.setOnItemClickListener(new SchemeAdapter.SchemeItemClickListener() {
			@Override
			public void onItemClick(View view, int position) {
				// The position indexes schemeList, which must be the list the adapter was given.
				SchemeBean sheme = schemeList.get(position);
				DownLoadDataActivity activity = (DownLoadDataActivity) getActivity();
				loadSchemeDetail(sheme, activity);
			}
		});
		return view;
	}

	private void loadSchemeDetail(SchemeBean sheme, DownLoadDataActivity activity) {
		new LoadingTask(getActivity(), "请稍等", new TaskCallback() {
			@Override
			public Object compute() {

					try {

						// Reset so that a failed login from an earlier tap cannot make this load's
						// error dialog finish the activity.
						loginResultCode = 1;
						Map<String, List<ScopeBean>> scopesByLevel = new HashMap<>();
						Map<String, Map<String, ScopeBean>> scopeMaps = new HashMap<>();

						Response response = activity.requestSchemeInfo(sheme.getSchemeId());
						String json = response.body().string();
						JSONObject jsonObject = new JSONObject(json);
						String code = jsonObject.getString("code");
						// Only "100" counts as success; any other code enters the switch.
						if (!code.equals("100")) {
							switch (code) {
								case "106":// token失效
									// The saved user and password are reused, and loginListener
									// records the outcome for the checks below.
									LoginInfo loginInfo = LoginSet.userLogin.getLoginInfo();
									boolean loginResult = LoginSet.userLogin
											.getPublicKeyNotOpenThread(loginInfo.getUser(), loginInfo.getPwd(), loginListener);
									if (loginResult) {
										// Single retry. Example: first reply "106", login
										// succeeds, and the retry returns "100", so the break
										// exits the switch and the retried JSON is parsed below.
										response = activity.requestSchemeInfo(sheme.getSchemeId());
										if (response.code() != 200) {
											return "获取方案详情失败 code=" + response.code();
										}
										json = response.body().string();
										jsonObject = new JSONObject(json);
										if (jsonObject.getString("code").equals("100")) {
											// If the retry returns any code other than "100",
											// execution falls through into default and the retried
											// JSON text is returned as the message.
											break;
										}
									} else {
										return errorMessage;
									}
								default:
									// Any code other than "100" or "106" returns the raw reply
									// text, which onResult shows as the message.
									return json;
							}
						}
						JSONObject dataObj = jsonObject.getJSONObject("data");
						String schemeName = dataObj.getString("schemeName");
						JSONArray topScopeCodes = dataObj.getJSONArray("topScopeCodes");
						for (int i = 0; i < topScopeCodes.length(); i++) {
							List<ScopeBean> scopeList = new ArrayList<>();
							Map<String, ScopeBean> scopeMap = new HashMap<>();
							JSONObject scopesObj = topScopeCodes.getJSONObject(i);
							String lableName = scopesObj.getString("lableName");
							JSONArray subScopes = scopesObj.getJSONArray("subScopes");
							for (int j = 0; j < subScopes.length(); j++) {
								JSONObject obj = subScopes.getJSONObject(j);
								ScopeBean scopeBean = new ScopeBean(0, obj.getString("scopeCode"), obj.getString("scopeID"),
										obj.getString("scopeName"), obj);
								scopeList.add(scopeBean);
								// The list keeps every sub-scope in server order. The map is keyed
								// by scopeId, as the scope tree looks its nodes up.
								scopeMap.put(scopeBean.getScopeId(), scopeBean);
							}
							scopesByLevel.put(lableName, scopeList);
							scopeMaps.put(lableName, scopeMap);
						}
						ScopeSelectFragment schemeInfo = new ScopeSelectFragment();
						schemeInfo.setSchemeId(sheme.getSchemeId());
						schemeInfo.setProjectId(schemeName);
						schemeInfo.setScopesByLevel(scopesByLevel);
						schemeInfo.setScopeMaps(scopeMaps);
						// Stored on the activity so onResult can fetch it once the task finishes.
						activity.setScopeFragment(schemeInfo);
					} catch (IOException e) {
						return "获取方案详情失败" + e.toString() + " 地址：http://" + ServerConfig.getHost() + "/"
								+ ServerConfig.contextPath + "/v1/scheme_info.do";
					} catch (JSONException e) {
						return "解析方案详情json失败：" + e.toString();
					}
					// Null tells onResult that the scope fragment is ready.
					return null;

			}

			@Override
			public boolean onResult(Context context, Object result) {
				if (result != null) {
					String message = (String) result;
					DialogHelper.getInstance();
					DialogHelper.showCancelableMessage(getActivity(), AppConfig.appName, message, true,
				new DialogHelper.SafeClickListener() {
							@Override
							public void onClickListener_try(View view, Dialog dialog) {
								dialog.dismiss();
								// Only a wrong user or password ends the activity. Other failures
								// just close the dialog.
								if (loginResultCode == LoginCAS.LOGIN_ERROR_USER_PASSWORD) {
									if (APPConfiguration.MainPager.isLoginVerification) {
										LoginHelper.getInstance();
										LoginHelper.startLoginActivity(getActivity(), false);
									}
									getActivity().finish();
								}
							}
						});
				} else {
					DownLoadDataActivity activity = (DownLoadDataActivity) getActivity();
					FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager()
							.beginTransaction();
					// Success replaces the scheme list with the stored scope fragment and retitles
					// the activity for scope selection.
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

	public void setSchemeList(List<SchemeBean> schemeList) {
		this.schemeList = schemeList;
	}

	public void setHttpClient(OkHttpClient httpClient) {
	}

	/**
	 * Records each login result code. A general login error sets the message shown to the user. A
	 * wrong user or password also clears the stored encrypted login JSON and the in-memory login
	 * info. Other codes leave errorMessage unchanged.
	 */
	private LoginResultListener loginListener = new LoginResultListener() {

		@Override
		public void onLoginResult(int resultCode, String info) {

			loginResultCode = resultCode;

			switch (resultCode) {

			case LoginCAS.LOGIN_ERROR:
				errorMessage = "token失效，自动登录失败：" + info;
				break;
			case LoginCAS.LOGIN_ERROR_USER_PASSWORD:

				// 登出
				AppSettings.getInstance().setString(LoginSet.userLogin.LOGININFO_ENCRYPT_JSON, "");
				// With both stored copies cleared, the error dialog's finish path leaves no saved
				// credentials behind for a later automatic login.
				LoginSet.userLogin.setLoginInfo(null);
				errorMessage = "token失效，自动登录失败：" + info;
				break;
			default:
				break;
			}

		}
	};

}
