/*
 * Shows the map projects found under the app's data directory as a list, newest first, with a tool
 * box grid above it and a popup for re-sorting. createView inflates the layout, sets the title and
 * picks up a download helper; onActivityCreatedBody then calls initProjectList, which builds the
 * tool box, scans for projects and wires the list and sort button. projectList and adapter are
 * shared state: every sort reorders projectList in place and hands it back to the adapter. The
 * sort checkboxes exist only after showSortPopup has run, so updateSortChecks is reached only
 * through popup row clicks.
 */
package cn.dradavo.mapzone.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.activity.CreateMapActivity;
import cn.dradavo.mapzone.activity.ZipSelectActivity;
import cn.dradavo.mapzone.adapter.ProjectListAdapter;
import cn.dradavo.mapzone.adapter.ToolBoxAdapter;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.bean.MapProjectBean;
import cn.dradavo.mapzone.config.APPConfiguration;
import cn.dradavo.mapzone.config.ExtraOptions;
import cn.dradavo.mapzone.project.DownloadHelper;
import cn.dradavo.mapzone.project.FileUtils;
import cn.dradavo.mapzone.wiget.ToolbarItem;
import com.calvira.dradavo.base.BaseFragment;
import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.common.RunLogger;
import com.calvira.dradavo.task2.ItemClickListener;
import com.calvira.dradavo.task2.SafeClickListener;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class ProjectManagerFragment extends BaseFragment {
	private LinearLayout rootView;
	/**
	 * Reordered in place by every sort path and replaced wholesale by initProjectList and
	 * reloadProjectList.
	 */
	private List<MapProjectBean> projectList;
	private ProjectListAdapter adapter;
	/**
	 * Null until showSortPopup runs; each opening of the popup points them at that popup's new
	 * views.
	 */
	private CheckBox aboveTimeCheck, behindTimeCheck, aboveNameCheck, behindNameCheck;
	/**
	 * Assigned in createView and used as the second choice when the download tool is pressed.
	 */
	private DownloadHelper downloadHelper;

	public ProjectManagerFragment() {
	}

	/**
	 * Shared by the sort button and the four popup rows, dispatching on the clicked view id; an
	 * unmatched id does nothing.
	 */
	SafeClickListener clickListener = new SafeClickListener() {
		@Override
		public void onClick_try(View v) throws Exception {
			int id = v.getId();
			if (id == R.id.project_manager_sort) {
				showSortPopup();
				return;
			}

			if (id == R.id.above_for_time) {
				updateSortChecks(id);
				sortProjectsByTimeAsc();
				return;
			}

			if (id == R.id.behind_for_time) {
				updateSortChecks(id);
				sortProjectsByTimeDesc();
				return;
			}

			if (id == R.id.above_for_name) {
				updateSortChecks(id);
				// Name ascending: the key is the last path segment of each project's parent path,
				// compared with a Chinese-locale Collator so names follow that locale's collation
				// rather than raw character codes.
				Collections.sort(projectList, new Comparator<MapProjectBean>() {
					@Override
					public int compare(MapProjectBean lhs, MapProjectBean rhs) {
						Collator com = Collator.getInstance(Locale.CHINA);
						String project1 = new File(lhs.getParentPath()).getName();
						String project2 = new File(rhs.getParentPath()).getName();
						// Collapses the collator result to -1, 0 or 1; the collator is created
						// anew for each comparison.
						if (com.compare(project1, project2) < 0) {
							return -1;
						} else if (com.compare(project1, project2) > 0) {
							return 1;
						} else {
							return 0;
						}
					}
				});
				adapter.setProjectList(projectList);
				adapter.notifyDataSetChanged();
				return;
			}

			if (id == R.id.behind_for_name) {
				updateSortChecks(id);
				// Name descending: same key and collator as the ascending case, with the signs
				// swapped so larger names come first.
				Collections.sort(projectList, new Comparator<MapProjectBean>() {
					@Override
					public int compare(MapProjectBean lhs, MapProjectBean rhs) {
						Collator com = Collator.getInstance(Locale.CHINA);
						String project1 = new File(lhs.getParentPath()).getName();
						String project2 = new File(rhs.getParentPath()).getName();
						if (com.compare(project1, project2) < 0) {
							return 1;
						} else if (com.compare(project1, project2) > 0) {
							return -1;
						} else {
							return 0;
						}
					}
				});
				adapter.setProjectList(projectList);
				adapter.notifyDataSetChanged();
				return;
			}
		}
	};

	/**
	 * Newest first by the project directory's lastModified; a directory that no longer exists
	 * reports 0 and so sorts to the end.
	 */
	private void sortProjectsByTimeDesc() {
		Collections.sort(projectList, new Comparator<MapProjectBean>() {
			@Override
			public int compare(MapProjectBean lhs, MapProjectBean rhs) {
				long project1 = new File(lhs.getParentPath()).lastModified();
				long project2 = new File(rhs.getParentPath()).lastModified();
				if (project1 > project2) {
					return -1;
				} else if (project1 < project2) {
					return 1;
				} else {
					return 0;
				}
			}
		});
		// The adapter receives the same list object and is told to redraw in the new order.
		adapter.setProjectList(projectList);
		adapter.notifyDataSetChanged();
	}

	public static ProjectManagerFragment newInstance() {
		return new ProjectManagerFragment();
	}

	// 打开新建工程界面
	private void startCreateMapActivity() {
		Intent intent = new Intent(getActivity(), CreateMapActivity.class);
		startActivity(intent);
	}

	/**
	 * Items are added in a fixed order (create, download, data receive, then configured extras),
	 * each only when its flag is on. The label strings are what the grid click handler switches
	 * on, so a label changed here must change there too.
	 */
	private ArrayList<ToolbarItem> buildToolBoxItems() {
		ArrayList<ToolbarItem> toolbarItemsProjectManager = new ArrayList<ToolbarItem>();

		if (APPConfiguration.ProjectManagement.isShowCreate) {
			toolbarItemsProjectManager.add(new ToolbarItem(R.drawable.ic_shortcut_createlayer_pressed, "新建"));
		}

		if (APPConfiguration.ProjectManagement.isShowDownload) {
			toolbarItemsProjectManager.add(new ToolbarItem(R.drawable.ic_download_normal, "下载"));
		}
		if (APPConfiguration.ProjectManagement.isAnalyData) {
			toolbarItemsProjectManager.add(new ToolbarItem(R.drawable.ic_analydata_normal, "数据接收"));
		}

		ExtraOptions toolBoxExtraOptions = APPConfiguration.ProjectManagement.toolBoxExtraOptions;
		// Extra items are appended only when extra options are configured, after the built-in
		// ones.
		if (toolBoxExtraOptions != null) {
			for (ToolbarItem toolbarItem : toolBoxExtraOptions.getExtraOptions()) {
				toolbarItemsProjectManager.add(toolbarItem);
			}
		}
		return toolbarItemsProjectManager;
	}

	private void initToolBox() {
		// 查看界面配置
		GridView gridView = rootView.findViewById(R.id.gv_tool_box_project_manager_fragment);
		ArrayList<ToolbarItem> toolbarItems = buildToolBoxItems();

		ToolBoxAdapter adaper = new ToolBoxAdapter(getActivity(), toolbarItems);
		gridView.setAdapter(adaper);
		// Dispatches on the item's name rather than its position, because which items exist and
		// where they sit depends on the configuration flags.
		gridView.setOnItemClickListener(new ItemClickListener() {
			@Override
			public void onItemClick_try(AdapterView<?> parent, View view, int position, long id) {
				ToolbarItem item = (ToolbarItem) parent.getAdapter().getItem(position);
				String itemName = item.getName();
				switch (itemName) {
					case "新建":
						setActionInfo("新建");
						startCreateMapActivity();
						break;
					case "下载":
						setActionInfo("下载");
						// Download priority: the application's settings helper if present,
						// otherwise the helper taken in createView, otherwise the application's
						// default sync.
						if (MapzoneApplication.getInstance().getSettingsHelper() != null) {
							MapzoneApplication.getInstance().getSettingsHelper().download(getActivity()); // 自定义
						} else if (downloadHelper != null) {
							downloadHelper.download(getActivity());
						} else {
							MapzoneApplication.getInstance().getHelper().startSync((Context) getActivity()); // 默认
						}
						break;
					case "数据接收":
						setActionInfo("数据接收");
						// 打开新界面
						Intent dataPollIntent = new Intent(getActivity(), ZipSelectActivity.class);
						getActivity().startActivity(dataPollIntent);
						break;
					// Any other name is passed with the clicked view to the extra options; when
					// none are configured the click does nothing.
					default:
						ExtraOptions toolBoxExtraOptions = APPConfiguration.ProjectManagement.toolBoxExtraOptions;
						if (toolBoxExtraOptions != null) {
							setActionInfo("执行" + itemName + "操作");
							toolBoxExtraOptions.doOption(getActivity(), itemName, view);
						}
						break;
				}
			}
		});

	}

	/**
	 * Uses rootView, so createView must have run first; the tool box is built before the list is
	 * scanned.
	 */
	private void initProjectList() {
		initToolBox();

		List<String> projectDirList = new ArrayList<String>();
		// Only the single data directory from AppSettings is searched.
		projectDirList.add(AppSettings.getInstance().getDataDir());
		projectList = FileUtils.findProjects(projectDirList);

		ImageButton sort = rootView.findViewById(R.id.project_manager_sort);
		sort.setOnClickListener(clickListener);

		ListView projectListView = rootView.findViewById(R.id.showlistd_main_lv);
		// sortListByTimeDesc sorts projectList in place and returns it, so the field and the
		// adapter hold the same newest-first list.
		adapter = new ProjectListAdapter(getActivity(), sortListByTimeDesc(projectList));

		projectListView.setAdapter(adapter);
		projectListView.setOnItemClickListener(new ItemClickListener() {
			@Override
			public void onItemClick_try(AdapterView<?> parent, View view, int position, long id) {
				setActionInfo("打开工程");
				// Opening the project at the tapped position is left to the adapter.
				adapter.openProject(view, position);
			}
		});
	}

	private void showSortPopup() {
		// A new popup and new views are built on each click of the sort button, so check states
		// start from the layout's defaults every time.
		View popView = View.inflate(getActivity(), R.layout.project_manager_sort_pop, null);

		Resources resources = getActivity().getResources();
		int width = resources.getDimensionPixelSize(R.dimen.project_manager_sort_pop_w);

		// Square popup: width and height both come from the same dimension resource.
		PopupWindow window = new PopupWindow(popView, width, width);
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		window.setFocusable(true);
		// 点击窗口以外的区域消失
		window.setBackgroundDrawable(new BitmapDrawable());
		window.setOutsideTouchable(true);
		// 在屏幕中央显示
		window.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);

		// Each row is wired to clickListener, and the checkbox fields are rebound to this popup's
		// views so updateSortChecks marks the visible ones.
		LinearLayout aboveTime = popView.findViewById(R.id.above_for_time);
		aboveTimeCheck = popView.findViewById(R.id.above_for_time_cb);
		aboveTime.setOnClickListener(clickListener);
		LinearLayout behindTime = popView.findViewById(R.id.behind_for_time);
		behindTimeCheck = popView.findViewById(R.id.behind_for_time_cb);
		behindTime.setOnClickListener(clickListener);
		LinearLayout aboveName = popView.findViewById(R.id.above_for_name);
		aboveNameCheck = popView.findViewById(R.id.above_for_name_cb);
		aboveName.setOnClickListener(clickListener);
		LinearLayout behindName = popView.findViewById(R.id.behind_for_name);
		behindNameCheck = popView.findViewById(R.id.behind_for_name_cb);
		behindName.setOnClickListener(clickListener);
	}

	/**
	 * 按照时间升序排列
	 */
	private void sortProjectsByTimeAsc() {
		// Oldest first: the mirror of sortProjectsByTimeDesc, returning 1 when lhs is newer.
		Collections.sort(projectList, new Comparator<MapProjectBean>() {
			@Override
			public int compare(MapProjectBean lhs, MapProjectBean rhs) {
				long project1 = new File(lhs.getParentPath()).lastModified();
				long project2 = new File(rhs.getParentPath()).lastModified();
				if (project1 > project2) {
					return 1;
				} else if (project1 < project2) {
					return -1;
				} else {
					return 0;
				}
			}
		});
		adapter.setProjectList(projectList);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Runs after createView, so rootView is ready for initProjectList.
	 */
	@Override
	public void onActivityCreatedBody(Bundle savedInstanceState) {
		super.onActivityCreatedBody(savedInstanceState);
		initProjectList();
	}

	/**
	 * 重新加载工程列表
	 */
	public void reloadProjectList() {
		// Rescans the data directory and installs a fresh adapter; whatever order was chosen in
		// the popup is dropped and the list returns to newest first.
		List<String> projectDirList = new ArrayList<String>();
		projectDirList.add(AppSettings.getInstance().getDataDir());
		projectList = FileUtils.findProjects(projectDirList);

		ListView projectListView = rootView.findViewById(R.id.showlistd_main_lv);
		adapter = new ProjectListAdapter(getActivity(), sortListByTimeDesc(projectList));
		projectListView.setAdapter(adapter);
	}

	/**
	 * Clears all four boxes and then checks the one matching the clicked row, so at most one box
	 * is checked; it assumes the popup fields are already set.
	 */
	private void updateSortChecks(int id) {
		aboveTimeCheck.setChecked(false);
		behindTimeCheck.setChecked(false);
		aboveNameCheck.setChecked(false);
		behindNameCheck.setChecked(false);

		if (id == R.id.above_for_time) {
			aboveTimeCheck.setChecked(true);
		}
		if (id == R.id.behind_for_time) {
			behindTimeCheck.setChecked(true);
		}
		if (id == R.id.above_for_name) {
			aboveNameCheck.setChecked(true);
		}
		if (id == R.id.behind_for_name) {
			behindNameCheck.setChecked(true);
		}
	}

	@Override
	public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The cast requires the layout's root view to be a LinearLayout.
		rootView = (LinearLayout) inflater.inflate(R.layout.fragment_project_manager, container, false);
		reportMessage("工程列表");

		TextView list_name = rootView.findViewById(R.id.list_name);
		// Title precedence: the stored preference is applied first and the configured listName
		// second, so when both are non-empty the configured listName is what shows.
		String titleName = AppSettings.getInstance().getPreferenceString("列表TITLE");
		if (!TextUtils.isEmpty(titleName)) {
			list_name.setText(titleName);
		}
		String listName = APPConfiguration.ProjectManagement.listName;
		if (!TextUtils.isEmpty(listName)) {
			list_name.setText(listName);
		}

		// Stored for the download tool's second fallback.
		this.downloadHelper = MapzoneApplication.getInstance().getAppSettings();

		RunLogger.log("ProjectManagerFragment，工程列表");
		return rootView;
	}

	/**
	 * Sorts the given list in place and returns that same reference; unlike sortProjectsByTimeDesc
	 * it touches no adapter, so it can run before one exists.
	 */
	private List<MapProjectBean> sortListByTimeDesc(List<MapProjectBean> list) {
		Collections.sort(list, new Comparator<MapProjectBean>() {
			@Override
			public int compare(MapProjectBean lhs, MapProjectBean rhs) {
				long project1 = new File(lhs.getParentPath()).lastModified();
				long project2 = new File(rhs.getParentPath()).lastModified();
				if (project1 > project2) {
					return -1;
				} else if (project1 < project2) {
					return 1;
				} else {
					return 0;
				}
			}
		});
		return list;
	}

}
