/*
 * Opens or switches a project in numbered steps on a LoadingTask: load project items, close any
 * open project, then check the new project's integrity. StateHolder holds the step reached and
 * whether a switch produced errors, so the warning dialog can resume at the following step. An
 * empty result list ends in sendOpenBroadcast, which hands the .mzmap path to the main activity. A
 * non-empty list goes to showOpenError, unless a ProjectOpener listener reports the project busy.
 */
package cn.dradavo.mapzone.project;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.activity.BaseMainActivity;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.mainpage.MainPageStateBiz;
import cn.dradavo.mapzone.callback.ItemLoader;
import com.draderio.core.data.table.ConfigManager;
import com.draderio.core.project.ProjectOpenHelper;
import com.calvira.dradavo.error.ContextTask;
import com.calvira.dradavo.task.LoadingTask;
import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.common.RunLogger;
import com.calvira.dradavo.view.DialogHelper;

import geo.map.base.core.sdk.cache.map.MapCache;
import app.map.data.CheckResult;
import gis.sdk.core.base.engine.data.project.ProjectLoader;
import workspace.mapzone.WorkspaceImpl;

import java.util.ArrayList;
import java.util.List;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

public class ProjectOpener2 {

	/**
	 * When above zero, prepareSwitch sleeps this many milliseconds on the calling thread after the
	 * project loader runs.
	 */
	public static int delayMillis = 0;

	/**
	 * 展示打开工程是返回的错误更细
	 * 
	 * @param context
	 * @param errorList
	 * @param importeDir 工程目录
	 */
	private static void showOpenError(final Context context, List<CheckResult> errorList, final String importeDir) {
		RunLogger.log("showErrorMessage:" + importeDir);
		// Only a single error is handled by its absolute level. Several errors, or one level not
		// matched below, go to ProjectErrorHandler.showCheckResults.
		if (errorList.size() == 1) {
			String title = AppSettings.getInstance().getCurrentProject();
			CheckResult error = errorList.get(0);
			String message = error.getMessage();
			int code = Math.abs(error.getLevel());
			if (code == 500) {
				DialogHelper.getInstance().showCancelableMessage(context, title, message, true,
						new DialogHelper.SafeClickListener() {
							@Override
							public void onClickListener_try(View v, Dialog dialog) {
								dialog.dismiss();
								// Level 500 also covers exceptions caught in openProjectAsync.
								// Dismissing the dialog closes the import directory's workspace if
								// a project is still open.
								if (ConfigManager.getInstance().hasOpenProject()) {
									ProjectOpener2.closeWorkspace(AppSettings.getInstance().getImportDir());
								}
							}
						});
			} else if (code == 400) {
				DialogHelper.getInstance().showCancelableMessage(context, title, message, true, new DialogHelper.SafeClickListener() {
					@Override
					public void onClickListener_try(View view, Dialog dialog) {
						dialog.dismiss();
						MapzoneApplication.getInstance().shutdownApp();
					}
				});
			} else if (code < 200) {
				String openOrChange = "打开";
				if (StateHolder.getInstance().flag) {
					openOrChange = "切换";
				}
				message += "\n错误提醒不影响工程的正常" + openOrChange + "，是否要继续" + openOrChange + "工程？";
				final String button = "继续" + openOrChange;
				DialogHelper.getInstance().showOptionalMessage(context, title, message, button, false,
						new DialogHelper.SafeClickListener() {
							@Override
							public void onClickListener_try(View v, Dialog dialog) {
								dialog.dismiss();
								if (v.getId() != R.id.dialog_cancel) {
									// Resumes after the step that produced the warning. Example:
									// item loading reports at step 1, so continuing calls
									// openProjectAsync with step 2 and skips item loading.
									int nextStep = StateHolder.getInstance().getValue() + 1;
									ProjectOpener2.openProjectAsync(context, importeDir, nextStep);
								}
							}
						});
			} else {
				ProjectErrorHandler.showCheckResults(context, errorList);
			}
		} else {
			ProjectErrorHandler.showCheckResults(context, errorList);
		}
	}

	/**
	 * Returns an empty list when no project is open. Otherwise it runs the project loader on the
	 * map control, collecting any problems in the returned list, which openProjectAsync treats as
	 * errors. It then stops rendering, closes the current workspace and notifies the application.
	 * context must be an Activity for the UI-thread step.
	 */
	public static List<CheckResult> prepareSwitch(final Context context, final MapControl mapControl) {
		RunLogger.log("");
		List<CheckResult> resultList = new ArrayList<CheckResult>();
		boolean isSwitch = ConfigManager.getInstance().hasOpenProject();
		if (!isSwitch) {
			// 工程未打开，不需要关闭
			return resultList;
		}
		ProjectLoader.getInstance(context).load(mapControl, false, resultList);
		if (delayMillis > 0) {
			try {
				Thread.sleep(delayMillis);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if (mapControl != null) {
			mapControl.getGeoMap().stopRender();
		}
		// 关闭原先打开的工程
		String importeDir = AppSettings.getInstance().getImportDir();
		closeWorkspace(importeDir);
		MapzoneApplication.getInstance().notifyProjectOpen(context, importeDir, resultList, true);
		Activity currentActivity = (Activity) context;
		currentActivity.runOnUiThread(new ContextTask(context) {

			@Override
			public void run_try(Context context) throws Exception {
				// 切换工程后，会关闭正在进行的导航！
				MainPageStateBiz.getInstance().showErrorAndClose("切换工程后，会关闭正在进行的导航！");
				MapzoneApplication.getInstance().clearFragments();
			}
		});
		return resultList;
	}

	public static void openExistingProject(Context context, String mzmapPath) {
		sendOpenBroadcast(context, mzmapPath, false);
	}

	public static void openMapFile(Context context, String mzmapPath) {
		OpenResultCallback task = new OpenResultCallback(context, mzmapPath);
		ProjectOpenHelper.openWithCallback(context, mzmapPath, task);
	}

	public static void closeWorkspace(String importeDir) {
		Object workspace = MapCache.getInstance().getWorkspace(importeDir);
		if (workspace != null && workspace instanceof WorkspaceImpl) {
			((WorkspaceImpl) workspace).close();
		} else {
			RunLogger.log("关闭工程数据库连接出错，未获取到WorkSpace对象");
		}
		// The configuration reset and cache clear run even when no workspace object was found.
		ConfigManager.getInstance().reset();
		MapCache.getInstance().clear();
	}

	public static void openProjectAsync(final Context context, final String importeDir, int StartStep) {
		// Records the starting step and clears the switch flag before the task runs, so
		// showOpenError reads values from this attempt.
		StateHolder.getInstance().setValue(StartStep);
		StateHolder.getInstance().setFlag(false);
		RunLogger.log("asyncOpenProject projectPath = " + importeDir);
		String msg;
		if (ConfigManager.getInstance().hasOpenProject()) {
			msg = "切换工程";
		} else {
			msg = "打开工程";
		}

		new LoadingTask(context, msg + "中……") {

			@Override
			public Object computeResult() {
				RunLogger.log("startStep->" + StartStep);
				int flag = StartStep;
				List<CheckResult> errorList = new ArrayList<CheckResult>();
				try {
					// Cases have no break between stages. Each stage sets StateHolder to the next
					// step before falling into it, so a stage that returns errors leaves its own
					// step number stored. Steps 0 and 1 both begin with item loading; values above
					// 3 do nothing and yield an empty list.
					switch (flag) {
					case 0:
					case 1:
						// 1、加载工程条目
						RunLogger.log("case 1");
						StateHolder.getInstance().setValue(1);
						ItemLoader iLoader = MapzoneApplication.getInstance().getAppConfig();
						if (iLoader != null) {
							List<CheckResult> resultList = iLoader.loadItems(importeDir, context);
							if (resultList != null && resultList.size() > 0) {
								errorList.addAll(resultList);
								return errorList;
							}
						}
						StateHolder.getInstance().setValue(2);
					case 2:
						// 3、关闭原先已打开工程前取出地图Key
						// 4、关闭原先已打开工程。如果已打开，则重新再完整检查工程，如果未打开则直接打开。

						if (ConfigManager.getInstance().hasOpenProject()) {
							RunLogger.log("关闭上次打开的工程");
							String oldMapKey = AppSettings.getInstance().getMapKey();
							// 3、执行切换工程预处理工作
							List<CheckResult> resultList = ProjectOpener2.prepareSwitch(context,
									MapzoneApplication.getInstance().getMapControl());
							if (resultList != null && resultList.size() > 0) {
								// 4、切换工程时需要再完整检查一次工程的完整性
								errorList.addAll(resultList);
								// Marks the attempt as a switch, so the warning dialog uses switch
								// wording.
								StateHolder.getInstance().setFlag(true);
								return errorList;
							} else if (!TextUtils.isEmpty(oldMapKey)) {
								// After a switch with no errors, stores true under the old map key
								// in the CHECKDATA preferences. Step 3 reads the same file, keyed
								// by directory name.
								SharedPreferences sharedPreferences = context.getSharedPreferences("CHECKDATA",
										Context.MODE_PRIVATE);
								SharedPreferences.Editor edit = sharedPreferences.edit();
								edit.putBoolean(oldMapKey, true);
								edit.commit();
							}
						}
						StateHolder.getInstance().setValue(3);
					case 3:
						// 5、原工程还未打开前的直接检查工程完整性
						RunLogger.log("检查新打开的工程");
						StateHolder.getInstance().setFlag(false);

						// The key is the last path segment of importeDir; for example,
						// "/sd/projects/demo" gives "demo".
						String noUse = importeDir.split("/")[importeDir.split("/").length - 1];
						SharedPreferences sharedPreferences = context.getSharedPreferences("CHECKDATA",
								Context.MODE_PRIVATE);
						boolean value = sharedPreferences.getBoolean(noUse, false);
						// A stored true, together with a non-empty .mzmap path, skips the
						// integrity check once. The flag is then reset to false, so the following
						// open checks again.
						if (!TextUtils.isEmpty(ProjectErrorHandler.getMzmapPath(importeDir)) && value) {
							// 5.1 如果已经检测过则不再检测
							SharedPreferences.Editor edit = sharedPreferences.edit();
							edit.putBoolean(noUse, false);
							edit.commit();
						} else {
							// 5.2 第一次进入则需要检测
							List<CheckResult> resultMaps = ProjectErrorHandler.getInstance().checkProject(importeDir,
									this);
							errorList.addAll(resultMaps);
						}
						break;
					default:
						break;
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					String stackTrace = ProjectOpener.getStackTraceText(ex);
					// Any exception becomes one level-500 result carrying the stack trace, which
					// showOpenError answers with the close-workspace dialog.
					errorList.add(new CheckResult("", "打开工程失败：" + ex.toString() + "\n" + stackTrace,
							500));
					return errorList;
				}
				return errorList;
			}

			@Override
			public boolean handleResult(Context context, Object result) {
				@SuppressWarnings("unchecked")
				List<CheckResult> resultList = (List<CheckResult>) result;
				boolean noErrors = false;
				// An empty or null result resets the step to 0 before the project is opened.
				if (resultList == null || resultList.size() == 0) {
					noErrors = true;
					StateHolder.getInstance().setValue(0);
				}
				if (noErrors || resultList == null || resultList.size() <= 0) {
					String mzmapPath = ProjectErrorHandler.getMzmapPath(importeDir);
					ProjectOpener2.openExistingProject(context, mzmapPath);
				} else if (resultList != null && resultList.size() > 0) {
					boolean isChiledExcute = false;
					if (resultList.size() > 0) {
						// The first result's message is offered to each listener; if any listener
						// claims it, no error dialog is shown here.
						for (ProjectOpener.ProjectListener listener : ProjectOpener.getInstance().getListeners()) {
							if (listener.isProjectBusy(resultList.get(0).getMessage())) {
								isChiledExcute = true;
							}
						}
						if (!isChiledExcute) {
							RunLogger.log("asyncOpenProject isChiledExcute");
							ProjectOpener2.showOpenError(context, resultList, importeDir);
						}
					}
				}
				return false;
			}

		}.execute();
	}

	/**
	 * Ignores an empty path. Otherwise it broadcasts the main-activity action with the path, the
	 * create flag and intentFlag 101. It also returns to the home page unless a new project is
	 * being created.
	 */
	public static void sendOpenBroadcast(Context context, String mzmapPath, boolean createProject) {
		RunLogger.log("mzmapPath = " + mzmapPath + ", isCreateProject = " + createProject);
		if (TextUtils.isEmpty(mzmapPath)) {
			return;
		}
		Intent intent = new Intent(BaseMainActivity.ACTION_MAIN_NAME);
		Bundle bundle = new Bundle();
		bundle.putString("xmlPath", mzmapPath);
		bundle.putBoolean("isCreateProject", createProject);
		intent.putExtras(bundle);
		intent.putExtra("intentFlag", 101);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.sendBroadcast(intent);
		if (createProject == false) {
			MapzoneApplication.getInstance().returnHomePage();
		}
	}

}
