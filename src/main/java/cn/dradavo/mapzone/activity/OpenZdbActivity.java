/*
 * Lets the user walk the external storage tree and pick a database file, then acts on the pick
 * according to the "openWith" mode read in onInitialize. showDirectory rebuilds the shared entries
 * list (maps keyed "icon", "name" and "path") and the header views. The list click handler and
 * confirmImport read entries back by position, so the list must stay as displayed between showing
 * and clicking. File copying runs inside LoadingTask callbacks, and the results lead either to
 * ProjectOpener2 or to the import screen. The return label's text doubles as the "below the root"
 * flag for both the label click and the back key.
 */
package cn.dradavo.mapzone.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.adapter.FileListAdapter;
import cn.dradavo.mapzone.common2.AppConfig;
import cn.dradavo.mapzone.project.FileUtils;
import cn.dradavo.mapzone.project.ProjectOpener2;

import com.draderio.base.data.core.DatabaseManager;
import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.common.RunLogger;
import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.task.LoadingTask;
import com.calvira.dradavo.task.TaskCallback;
import com.calvira.dradavo.task2.ItemClickListener;
import com.calvira.dradavo.task2.SafeClickListener;
import com.calvira.dradavo.view.DialogHelper;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * File browser that starts at the external storage root and lists folders and .zdb files, plus
 * dradavo.zmd when openMode is 2. In mode 1 the chosen .zdb is copied into the data directory as
 * a project and opened. In mode 2 it is handed to ImportDictionaryActivity.
 */
public class OpenZdbActivity extends MzTitleBarActivity {
	/**
	 * Header text: at the root it shows a folder icon with the root-list label, otherwise the
	 * shown directory's path.
	 */
	private TextView filePathView;

	/**
	 * Its text is "返回上一级" only below the root and empty at the root; the label's click listener
	 * and isBackIntercepted compare against that exact text to decide whether to go up a level.
	 */
	private TextView returnView;

	private ListView fileListView;

	private View pathDivider;

	private FileListAdapter fileAdapter;

	/**
	 * Set from getParent of the shown directory each time a non-root directory is shown; it keeps
	 * its last value at the root, where the empty return label stops it from being used.
	 */
	private String parentPath = null;

	/**
	 * Replaced by every showDirectory call and handed to the adapter after sorting, so a list
	 * position indexes the same entry in the click handlers.
	 */
	private ArrayList<Map<String, Object>> entries = null;

	// 1:打开zdb文件；2:打开字典
	private int openMode = 1;

	/**
	 * Any mode other than 1 gets the dictionary title.
	 */
	private String getImportTitle() {
		return openMode == 1 ? "导入zdb" : "导入字典";
	}

	/**
	 * 把zdb文件和zmd文件拷贝到临时目录
	 *
	 * @param path zdb文件路径
	 * @return 拷贝后的zdb文件路径
	 */
	private String copyZdbFilesToCache(final String path) {
		// 字典缓存路径
		final String dictionaryPath = getImportCachePath();
		// The cache path ends with a slash, so file names are appended to it directly when
		// building copy targets.
		File dictionary = new File(dictionaryPath);

		// 目录不存在，创建目录
		if (!dictionary.exists()) {
			dictionary.mkdirs();
		}

		// 获取zdb文件路径信息
		final File zdbFile = new File(path);

		// Siblings of the chosen file are copied too: every non-directory ending in .zdb, and
		// dradavo.zmd, matched after trim and case-folding.
		final File[] files = zdbFile.getParentFile().listFiles(new FileFilter() {

			@Override
			public boolean accept(File pathname) {
				if (!pathname.isDirectory()) {
					String name = pathname.getName();
					if (name.trim().toLowerCase().endsWith(".zdb") || name.trim().toLowerCase().equals("dradavo.zmd")) {
						return true;
					}
				}
				return false;
			}
		});
		// Starts empty, so a folder with no .zdb yields an empty path, which the import task turns
		// into code -1. When several .zdb files are copied, the one copied last in listing order
		// is returned.
		String zdb = "";
		for (File item : files) {
			String name = item.getName();
			// 拷贝后的文件路径
			String targetPath = dictionaryPath + item.getName();

			// Uses the same trimmed, lower-cased test as the filter, so "DATA.ZDB " counts as a
			// .zdb here too.
			if (name.trim().toLowerCase().endsWith(".zdb")) {
				zdb = targetPath;
			}
			// 拷贝文件到缓存目录
			FileUtils.copy(item.getAbsolutePath(), targetPath);
		}
		return zdb;
	}

	/**
	 * Returns an empty string instead of a parent path when the file does not exist.
	 */
	private String getParentPath(String fullPath) {
		File file = new File(fullPath);
		if (file.exists()) {
			return file.getParentFile().getAbsolutePath();
		}
		return "";
	}

	private void importZdbFile(final String zdbFilePath) {
		RunLogger.log("zdbFile = " + zdbFilePath);
		// If the manager does not report the chosen file's folder as opened, the original path
		// goes straight to the import screen with no copying. Otherwise the siblings are staged in
		// the cache and the cached copy is opened before forwarding.
		if (!DatabaseManager.getInstance().isOpenedDirectory(getParentPath(zdbFilePath))) {
			openImportDictionary(zdbFilePath);
			return;
		}
		final String zdbPath = copyZdbFilesToCache(zdbFilePath);
		// 加载对话框
		new LoadingTask(context, R.string.load_data, false, new TaskCallback() {

			@Override
			public Object compute() {
				// Runs as the task's background work; an empty staged path skips opening and
				// yields -1.
				if (!TextUtils.isEmpty(zdbPath)) {
					return DatabaseManager.getInstance().openDatabase(zdbPath);
				}
				return -1;
			}

			@Override
			public boolean onResult(Context context, Object value) {
				// Only Integer results are handled; any other result ends the task with no message
				// and no navigation.
				if (value instanceof Integer) {
					int state = Integer.parseInt(value + "");
					// 消息提示
					String message = null;
					// Codes -12, -11, -10, -3, -2 and -1 map to fixed messages or to the manager's
					// last error. Any other code counts as success unless the manager's error list
					// is non-empty. For example, 0 with an empty error list leaves the message
					// empty, so the cached path is forwarded.
					switch (state) {
					case -12:
						message = "整理表 FL_SYS_TABLEMETADATA 时出错，请检查数据后再打开";
						break;
					case -11:
						message = "整理表 FL_SYS_TABLE 时出错，请检查数据后再打开";
						break;
					case -10:
						message = "整理表 FS_DATA_DATAREG 时出错，请检查数据后再打开";
						break;
					case -3:
						message = DatabaseManager.getLastError();
						break;
					case -2:
						message = "当前打开的工程目录内包含两个zdb文件，请处理后再打开";
						break;
					case -1:
						message = "没有找到可用的数据库文件。";
						break;
					default:
						message = DatabaseManager.getInstance().getErrorList().size() > 0 ? "整理数据出现异常，无法导入字典" : "";
						break;
					}
					if (!TextUtils.isEmpty(message)) {
						DialogHelper.getInstance().showCancelableMessage(context, AppConfig.appName, message, true,
								new DialogHelper.SafeClickListener() {

									@Override
									public void onClickListener_try(View v, Dialog dialog) {
										dialog.dismiss();
									}
								});
					} else {
						openImportDictionary(zdbPath);
					}
				}
				return false;
			}

			@Override
			public void onDismissed(Context context) {
			}
		}).execute();
	}

	/**
	 * Lists only folders and .zdb files, plus dradavo.zmd in mode 2. It sorts them by lower-cased
	 * name, so folders and files are interleaved, and it installs a fresh adapter each time.
	 */
	private void showDirectory(String path) {
		Map<String, Object> entry;
		File[] files;
		File dir = new File(path);
		files = dir.listFiles();
		entries = new ArrayList<Map<String, Object>>();
		entry = new HashMap<String, Object>();
		Drawable dr;
		// 判断是否为根目录
		boolean isRoot = path.equals(Environment.getExternalStorageDirectory().getAbsolutePath());
		if (isRoot) {// 根目录
			dr = getResources().getDrawable(R.drawable.icon_dir);
			dr.setBounds(0, 0, dr.getMinimumWidth(), dr.getMinimumHeight());
			filePathView.setCompoundDrawablePadding(10);
			filePathView.setCompoundDrawables(dr, null, null, null);
			filePathView.setText("根目录列表");
			returnView.setText("");
			returnView.setVisibility(View.GONE);
			pathDivider.setVisibility(View.GONE);
		} else {
			dr = getResources().getDrawable(R.drawable.icon_dir);
			dr.setBounds(0, 0, dr.getMinimumWidth(), dr.getMinimumHeight());
			returnView.setCompoundDrawables(dr, null, null, null);
			returnView.setText("返回上一级");
			parentPath = dir.getParent();
			filePathView.setVisibility(View.VISIBLE);
			returnView.setVisibility(View.VISIBLE);
			pathDivider.setVisibility(View.VISIBLE);
			filePathView.setText(dir.getPath());
		}
		// If listFiles returns null for an unreadable or missing folder, files.length throws
		// inside this try, and the list is shown empty.
		try {
			for (int i = 0; i < files.length; i++) {
				entry = new HashMap<String, Object>();
				File file = files[i];
				if (file.isDirectory()) {// 文件夹
					entry.put("icon", R.drawable.icon_dir);
					entry.put("name", file.getName());
					entry.put("path", file.getAbsolutePath());
				} else if (FileUtils.getFileExtension(file.getName()).toLowerCase().equals(".zdb")) {// 工程文件
					entry.put("icon", R.drawable.icon_xml_map);
					entry.put("name", file.getName());
					entry.put("path", file.getAbsolutePath());
				} else {
					if (openMode == 2 && file.getName().toLowerCase().equals("dradavo.zmd")) { // 打开字典时也列出forestar.zmd
						entry.put("icon", R.drawable.icon_xml_map);
						entry.put("name", file.getName());
						entry.put("path", file.getAbsolutePath());
					} else {
						// Any other file is skipped and never enters entries.
						continue;
					}
				}
				entries.add(entry);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Orders by lower-cased name, so "a.zdb" comes before a folder named "B".
		Comparator comparator = new Comparator<Map<String, Object>>() {
			@Override
			public int compare(Map<String, Object> info1, Map<String, Object> info2) {
				String name1 = (String) info1.get("name");
				String name2 = (String) info2.get("name");
				return name1.toLowerCase().compareTo(name2.toLowerCase());
			}

			@Override
			public boolean equals(Object o) {
				return false;
			}
		};
		// Sorting happens before setData so that click positions line up with the entries list.
		Collections.sort(entries, comparator);
		fileAdapter = new FileListAdapter(this);
		fileAdapter.setData(entries);
		this.fileListView.setAdapter(fileAdapter);
	}

	/**
	 * Needs setContentView to have run first because it looks up views; it ends by showing the
	 * storage root.
	 */
	private void initView() {

		filePathView = (TextView) findViewById(R.id.file_path);
		pathDivider = findViewById(R.id.file_path_line);
		returnView = (TextView) findViewById(R.id.file_return);
		fileListView = (ListView) findViewById(R.id.file_list);
		fileListView.setOnItemClickListener(itemClickListener);

		// 返回上一级
		returnView.setOnClickListener(new SafeClickListener() {
			@Override
			public void onClick_try(View v) throws Exception {
				// Going up only happens while the label carries the "up one level" text, that is,
				// below the root.
				if (returnView.getText().toString().equals("返回上一级")) {
					showDirectory(parentPath);
				}
			}
		});

		// 显示根目录
		showDirectory(Environment.getExternalStorageDirectory().getAbsolutePath());
	}

	/**
	 * 打开导入字典前置信息填写页面
	 *
	 * @param zdbFilePath zdb文件路径
	 */
	private void openImportDictionary(String zdbFilePath) {
		// The chosen path travels under the "zdbPath" extra, and finish removes this browser from
		// the back stack.
		Intent intent = new Intent(this, ImportDictionaryActivity.class);
		intent.putExtra("zdbPath", zdbFilePath);
		startActivity(intent);
		finish();
	}

	/**
	 * Base directory plus a fixed folder name with a trailing slash; copyZdbFilesToCache relies on
	 * that slash.
	 */
	public String getImportCachePath() {
		return AppSettings.getInstance().getBaseDir() + "/ImportDictionaryCache/";
	}

	@Override
	protected boolean isBackIntercepted() {
		// Below the root, back goes up one level and is consumed; at the root it falls through to
		// the base handling.
		if (this.returnView.getText().toString().equals("返回上一级")) {
			showDirectory(parentPath);
			return true;
		}
		return false;
	}

	private ItemClickListener itemClickListener = new ItemClickListener() {
		@Override
		public void onItemClick_try(AdapterView<?> parent, View view, int position, long id) {
			// Folders drill down; files go to confirmImport in mode 1 and to importZdbFile in any
			// other mode.
			File file = new File((String) entries.get(position).get("path"));
			if (file.isDirectory()) {
				String path = (String) entries.get(position).get("path");
				showDirectory(path);
			} else if (openMode == 1) {// 打开zdb文件
				confirmImport(position);
			} else {// 打开字典文件
				importZdbFile(file.getAbsolutePath());
			}
		}
	};

	/**
	 * 确认是否把zdb文件导入到数据目录
	 *
	 * @param position 列表中的位置
	 */
	private void confirmImport(final int position) {
		String prompt = "是否把" + (String) entries.get(position).get("name") + "导入到当前数据目录下";
		DialogHelper.getInstance().showCancelableMessage(this, AppConfig.appName, prompt, false, new DialogHelper.SafeClickListener() {
			@Override
			public void onClickListener_try(View v, Dialog dialog) {
				if (v.getId() == R.id.dialog_cancel) {
					dialog.dismiss();
					return;
				}
				String name = (String) entries.get(position).get("name");
				// The project folder name is the file name up to its last dot, e.g.
				// "forest.v2.zdb" gives "forest.v2", placed under the data directory.
				final String planName = name.substring(0, name.lastIndexOf("."));
				String xmlPath = (String) entries.get(position).get("path");
				// Space is checked against the source file before any folder is created.
				if (!FileUtils.hasEnoughSpace(xmlPath)) {// 存储空间不足
					RunLogger.log("存储空间不足");
					Toast.makeText(OpenZdbActivity.this, "存储空间不足", Toast.LENGTH_LONG).show();
					return;
				}
				{
					// 判断是否已经存在
					final File file = new File(AppSettings.getInstance().getDataDir() + "/" + planName);
					if (!file.exists()) {// 不存在
						// The folder is created on the UI thread before the copy task starts, so
						// it exists even if the copy later fails.
						file.mkdirs();
						new LoadingTask(OpenZdbActivity.this, R.string.loading, false, new TaskCallback() {
							@Override
							public Object compute() {
								FileUtils.copy((String) entries.get(position).get("path"),
										file.getAbsolutePath() + "/" + entries.get(position).get("name"));
								// 拷贝zmd文件
								File[] files = new File((String) entries.get(position).get("path")).getParentFile().listFiles(new FilenameFilter() {
									@Override
									public boolean accept(File dir, String filename) {
										String ext = FileUtils.getFileExtension(filename);
										if (ext.toLowerCase().equals(".zmd")) {
											return true;
										}
										return false;
									}
								});
								// Only the first .zmd in the source folder's listing is copied,
								// and the listing order decides which one when there are several.
								if (files != null && files.length > 0) {
									FileUtils.copy(files[0].getAbsolutePath(), file.getAbsolutePath() + "/" + files[0].getName());
								}
								return null;
							}

							@Override
							public boolean onResult(Context context, Object result) {
								// 打开工程
								String projectDir = file.getAbsolutePath();

								RunLogger.log("OpenZdbActivity ：projectDir = " + projectDir);
								// The project opens only after the copy task reports back, so the
								// copied files are in place first.
								ProjectOpener2.openProjectAsync(context, projectDir, 0);
								return false;
							}

							@Override
							public void onDismissed(Context context) {
							}
						}).execute();
					} else {// 已存在
						String msg = (String) entries.get(position).get("name") + "在数据目录已存在，是否覆盖";
						DialogHelper.getInstance().showCancelableMessage(OpenZdbActivity.this, AppConfig.appName, msg, false,
								new DialogHelper.SafeClickListener() {

									@Override
									public void onClickListener_try(View v, Dialog dialog) {
										dialog.dismiss();
										// The dialog closes on either button; only the confirm
										// button proceeds.
										if (v.getId() == R.id.dialog_cancel) {
											return;
										}
										new LoadingTask(OpenZdbActivity.this, R.string.loading, false, new TaskCallback() {
											@Override
											public Object compute() {
												// Overwriting deletes the whole existing project
												// folder, recreates it and repeats the same copy
												// steps as a fresh import.
												FileUtils.deleteFile(file.getAbsolutePath());
												file.mkdirs();
												FileUtils.copy((String) entries.get(position).get("path"),
														file.getAbsolutePath() + "/" + entries.get(position).get("name"));
												// 拷贝zmd文件
												File[] files = new File((String) entries.get(position).get("path")).getParentFile().listFiles(new FilenameFilter() {
													@Override
													public boolean accept(File dir, String filename) {
														String ext = FileUtils.getFileExtension(filename);
														if (ext.toLowerCase().equals(".zmd")) {
															return true;
														}
														return false;
													}
												});
												if (files != null && files.length > 0) {
													FileUtils.copy(files[0].getAbsolutePath(), file.getAbsolutePath() + "/" + files[0].getName());
												}
												return null;
											}

											@Override
											public boolean onResult(Context context, Object result) {
												String projectDir = file.getAbsolutePath();
												RunLogger.log("OpenZdbActivity 覆盖 ：projectDir = " + projectDir);
												ProjectOpener2.openProjectAsync(context, projectDir, 0);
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
			}
		});
	}

	@Override
	protected void onInitialize(Bundle savedInstanceState) {
		super.onInitialize(savedInstanceState);
		setContentView(R.layout.openzdb_list);
		RunLogger.log("OpenZdbActivity，执行导入字典");
		// The mode must be read before setTitle and initView, since the title and the first
		// listing both depend on it; a missing extra means 1.
		openMode = getIntent().getIntExtra("openWith", 1);
		reportMessage("执行导入字典");
		setTitle(getImportTitle());
		initView();
	}

}
