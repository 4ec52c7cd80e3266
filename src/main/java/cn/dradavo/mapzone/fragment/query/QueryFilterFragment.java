/*
 * Shows the fields of one layer's table in a list through QueryFieldAdapter, leaving out system
 * fields, and turns the conditions the user enters into a SQL-style where clause when they
 * confirm. The clause, a compact "field:value" record and the selected row indexes are stored in
 * AppSettings under keys prefixed with the layer name, and the record is also added to a
 * '#'-separated history. Clicks swap a settings, history or result fragment into the same content
 * container and report a mode to QueryFragment. setLayerName or newInstance must run before
 * createView, because the table is looked up by layerName and the static excludedFields list is
 * rebuilt there before the list is filled.
 */
package cn.dradavo.mapzone.fragment.query;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.adapter.QueryFieldAdapter;

import com.draderio.core.data.table.ConfigManager;
import com.draderio.core.data.table.FieldInfo;
import com.draderio.core.data.table.TableInfo;
import com.draderio.core.value.format.ValueFormat;
import com.calvira.dradavo.base.BaseFragment;
import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.common.RunLogger;
import com.calvira.dradavo.error.StartupTask;
import com.calvira.dradavo.task2.SafeClickListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

@SuppressLint("ValidFragment")
public class QueryFilterFragment extends BaseFragment {

	//查询条件的缓存
	public static String filterStrKey		=	"CHAXUNFILTERSTR";	//查询字符串
	/**
	 * Each key is used with the layer name in front, so layer ROAD and dateKey give
	 * "ROADCHAXUNDATE"; going by the code, dateKey holds the "field:value" record, clickPointKey
	 * the comma-joined selected indexes and filterStrKey the where clause, while historyKey is
	 * shared by all layers.
	 */
	public static String dateKey			=	"CHAXUNDATE";
	public static String clickPointKey		=	"CHAXUNCLICKPOINT";
	public static String historyKey			= 	"QUERYHISTORY";		//查询历史记录的缓存
	public static String dictionarySelectedKey	= 	"DICTIONARYSELECTED";//字典选中

	/**
	 * Holds upper-case names and is null until initExcludedFields runs, so both fillList and
	 * reloadLayerData need createView to have run first.
	 */
	public static ArrayList<String> excludedFields;	//排除不需要显示的字段
	
	private View rootView;
	private QueryFieldAdapter adapter;
	private Activity activity;

	private ListView listView;
	private TextView resetButton;
	private TextView sureButton;

	/**
	 * Picks the table from ConfigManager and prefixes every per-layer settings key.
	 */
	private String layerName;

	/**
	 * 点击事件
	 */
	SafeClickListener clickListener = new SafeClickListener() {
		@Override
		public void onClick_try(View v) throws Exception {
			final int id = v.getId();
			//重置
			if (id == R.id.query_fragment_reset) {
				// The adapter is null when fillList found no table, and then reset does nothing;
				// only the three per-layer keys are cleared, so the shared history stays.
				if (adapter != null) {
					AppSettings.getInstance().setString(layerName + clickPointKey, "");
					AppSettings.getInstance().setString(layerName + dateKey, "");
					AppSettings.getInstance().setString(layerName + filterStrKey, "");
					adapter.clearSelection();
					adapter.notifyDataSetChanged();
				}
				
			//确定	
			}else if (id == R.id.query_fragment_sure) {
				applyQuery();

			//查询设置
			}else if (id == R.id.query_fragment_setting_ll) {
				// Settings reports mode 7 with empty text, while history and result pass the layer
				// name.
				FragmentTransaction transaction = QueryFilterFragment.this.getActivity().getSupportFragmentManager().beginTransaction();
				QuerySettingFragment settingFragment = new QuerySettingFragment(activity, layerName);
				transaction.replace(R.id.query_fragment_content_fl, settingFragment);
				transaction.commitAllowingStateLoss();
				
				QueryFragment.queryMode = 7;
				QueryFragment.stateListener.onStatus(7, "");

			//历史记录
			}else if (id == R.id.query_fragment_history_ll) {
				//历史记录页面
				QueryHistoryFragment historyFragment = new QueryHistoryFragment(activity, layerName);
				FragmentTransaction transaction = QueryFilterFragment.this.getActivity().getSupportFragmentManager().beginTransaction();
				transaction.replace(R.id.query_fragment_content_fl, historyFragment);
				transaction.commitAllowingStateLoss();
				
				QueryFragment.queryMode = 3;
				QueryFragment.stateListener.onStatus(3, layerName);
			}
		}
	};

	@Override
	public void onCreateBody(Bundle savedInstanceState) {
		super.onCreateBody(savedInstanceState);
		// Cached for building the adapter, the child fragments and the StartupTask.
		activity = getActivity();
	}

	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public void initViews() {
		// Needs rootView to be inflated already, and listView must be found before fillList sets
		// its adapter.
		listView = (ListView) rootView.findViewById(R.id.tool_query_lv);
		resetButton = (TextView) rootView.findViewById(R.id.query_fragment_reset);
		resetButton.setOnClickListener(clickListener);
		sureButton = (TextView) rootView.findViewById(R.id.query_fragment_sure);
		sureButton.setOnClickListener(clickListener);
		LinearLayout historyLayout = (LinearLayout) rootView.findViewById(R.id.query_fragment_history_ll);
		historyLayout.setOnClickListener(clickListener);
		fillList();
	}

	@Override
	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.liebiao_query__filter_fg, container, false);
		RunLogger.log("QueryFilterConditionSelectFragment2，执行查询条件");

		// Must come before initViews, since fillList calls contains on the list.
		initExcludedFields();
		initViews();
		return rootView;
	}

	private void fillList() {

		// With no table no adapter is created, so reset and confirm both do nothing.
		TableInfo tableInfo = ConfigManager.getInstance().getTableInfo(layerName);
		if (tableInfo == null) {
			return;
		}
		ArrayList<FieldInfo> fieldInfos = tableInfo.getFields();
		int fieldSize = fieldInfos.size();
		ArrayList<FieldInfo> tempFieldInfos = new ArrayList<FieldInfo>();
		for (int i = 0; i < fieldSize; i++) {
			FieldInfo fieldInfo = fieldInfos.get(i);
			String fName = fieldInfo.fieldName;
			// 排除字段
			if (excludedFields.contains(fName.toUpperCase())) {
				continue;
			}
			tempFieldInfos.add(fieldInfo);
		}
		// The adapter works only on the filtered field list, not on the table's full list.
		adapter = new QueryFieldAdapter(activity,tempFieldInfos, this);
		adapter.setHostFragment(this);
		listView.setAdapter(adapter);

		Resources resources = activity.getResources();
		resources.getDimension(R.dimen.list_more_size2);

	}

	/**
	 * 确定的时候区分哪些字段用or连接哪些字段用and连接
	 */
	private void applyQuery() {

		// Each condition adds one term to tempStr and terms are joined with " and "; the order
		// follows the HashMap keys, so it is unspecified. A key whose format fits no branch adds
		// no term but still goes into filterStr.
		if (adapter != null) {
			String tempStr = "";
			String filterStr = "";
			HashMap<String,String> hashMap = adapter.getConditions();
			Iterator<String> it = hashMap.keySet().iterator();
			while (it.hasNext()) {
				String str = it.next();
				String value = hashMap.get(str);
				ValueFormat format = ConfigManager.getInstance().getTable(layerName).getField(str).getValueFormat();
				String fName = str;
				if (!TextUtils.isEmpty(fName) && !TextUtils.isEmpty(value)) {

					if (format == ValueFormat.UniValueFormatInt || format == ValueFormat.UniValueFormatDouble) {
						// The literal text "null" becomes a test for an empty string.
						if (value.equals("null")) {
							if (TextUtils.isEmpty(tempStr))
								tempStr = fName + "  =  ''";
							else
								tempStr += " and " + fName + "  =  ''";
						} else {
							// Splitting on '-' covers three shapes: "5-10" gives two parts; "-10"
							// gives ["", "10"] and becomes between 0 and 10; "7" or "7-" gives one
							// part and becomes between 0 and 7. Three or more parts add no term.
							String tempValue[] = value.split("-");
							if (tempValue.length == 2) {
								String v1 = tempValue[0];
								String v2 = tempValue[1];
								if (TextUtils.isEmpty(tempStr)) {
									if (!TextUtils.isEmpty(v1)) {
														// When both sides pass the digit pattern they are
														// parsed as floats and put in order, so "10-5" gives
														// "between 5 and 10" with the original text kept;
														// otherwise each side goes through numericLiteral.
														if (!v1.matches("^[0-9]+(.[0-9]+)?$") || !v2.matches("^[0-9]+(.[0-9]+)?$")) {
															tempStr = fName + " between " + numericLiteral(v1) + " and " + numericLiteral(v2);
														} else {
															float temp1 = Float.parseFloat(v1);
															float temp2 = Float.parseFloat(v2);
															if (temp2 < temp1)
																tempStr = fName + " between " + v2 + " and " + v1;
															else {
																tempStr = fName + " between " + v1 + " and " + v2;
															}
														}
									} else {
										tempStr = fName + " between 0 and " + numericLiteral(v2);
										// The stored value is rewritten so the record shows the
										// lower bound 0 that the clause uses.
										value = "0-" + v2;
									}
								} else {
									// Same logic as the first-term branch, with " and " in front.
									if (!TextUtils.isEmpty(v1)) {
														if (!v1.matches("^[0-9]+(.[0-9]+)?$") || !v2.matches("^[0-9]+(.[0-9]+)?$")) {
															tempStr += " and " + fName + " between " + numericLiteral(v1) + " and " + numericLiteral(v2);
														} else {
															float temp1 = Float.parseFloat(v1);
															float temp2 = Float.parseFloat(v2);
															if (temp2 < temp1)
																tempStr += " and " + fName + " between " + v2 + " and " + v1;
															else {
																tempStr += " and " + fName + " between " + v1 + " and " + v2;
															}
														}

									} else {
										tempStr += " and " + fName + " between 0 and " + numericLiteral(v2) + "";
										value = "0-" + v2;
									}

								}
							} else {
								if (tempValue.length == 1) {
									String maxValue = tempValue[0];
									if (TextUtils.isEmpty(tempStr)) {
										tempStr = fName + " between 0  and  " + numericLiteral(maxValue);
										value = "0-" + maxValue;
									} else {
										tempStr += " and " + fName + " between 0  and " + numericLiteral(maxValue) + "";
										value = "0-" + maxValue;
									}
								}
							}
						}
					} else if (format == ValueFormat.UniValueFormatDate || format == ValueFormat.UniValueFormatTime
							|| format == ValueFormat.UniValueFormatDateAndTime) {
						// Expects "start--end"; both halves get their single quotes doubled and
						// are quoted as strings.
						String time[] = value.split("--");
						String v1 = time[0].replace("'", "''");
						String v2 = time[1].replace("'", "''");
						if (TextUtils.isEmpty(tempStr)) {
							tempStr = fName + " between '" + v1 + "' and '" + v2 + "'";
						} else {
							tempStr += " and " + fName + " between '" + v1 + "' and '" + v2 + "'";
						}
					} else if (format == ValueFormat.UniValueFormatLevelDictionary
							|| format == ValueFormat.UniValueFormatNoLevelDictionary
							|| format == ValueFormat.UniValueFormatLayoutDictionary) {
						String dictCondition = "";
						// Each comma-separated code matches the column exactly or as the first or
						// last item of a comma list: "A" gives f = 'A' or f like 'A,%' or f like
						// '%,A'. The code "0000" tests for empty or null instead.
						String values[] = value.split(",");
						int vSize = values.length;
						for (int i = 0; i < vSize; i++) {
							String temp = values[i].replace("'", "''");
							// Every item except the last ends with " or ", so "A,B" gives the
							// three tests for A, then " or ", then the three for B, with no
							// trailing "or".
							if (vSize == 1) {
								if (temp.equals("0000"))
									dictCondition += fName + "  =  ''  or  " + fName + " is null ";
								else
									dictCondition += fName + " =  '" + temp + "'   or  " + fName + " like  '" + temp + ",%'   or  "
									+ fName + " like  '%," + temp + "'";
							} else {
								if (i == 0) {
									if (temp.equals("0000"))
										dictCondition += fName + "  =  ''  or  " + fName + "  is  null  or  ";
									else
										dictCondition += fName + " =  '" + temp + "'   or  " + fName + " like  '" + temp + ",%'   or  "
										+ fName + " like  '%," + temp + "' or ";
								} else {
									if (i == vSize - 1) {
										if (temp.equals("0000"))
											dictCondition += fName + "  =  ''  or  " + fName + "  is  null ";
										else
											dictCondition += fName + " =  '" + temp + "'   or  " + fName + " like  '" + temp + ",%'   or  "
											+ fName + " like  '%," + temp + "'";
									} else {
										if (temp.equals("0000"))
											dictCondition += fName + "  =  ''  or  " + fName + "  is  null  or  ";
										else
											dictCondition += fName + " =  '" + temp + "'   or  " + fName + " like  '" + temp + ",%'   or  "
											+ fName + " like  '%," + temp + "' or ";
									}
								}
							}
						}
						// The parentheses keep the or-chain as a single term next to the
						// surrounding " and " terms.
						dictCondition = "( " + dictCondition + " )";
						if (!TextUtils.isEmpty(tempStr)) {
							tempStr += " and " + dictCondition + "";
						} else {
							tempStr = dictCondition;
						}
					} else if (format == ValueFormat.UniValueFormatText) {
						// 单引号转义，避免破坏SQL条件
						String escapedValue = value.replace("'", "''");
						// Text matches anywhere in the column, as like '%value%'.
						if (TextUtils.isEmpty(tempStr)) {
							tempStr = fName + " like  '%" + escapedValue + "%' ";
						} else {
							tempStr += " and " + fName + " like  '%" + escapedValue + "%' ";
						}
					}

					// The record uses the value after any rewrite, for example "AGE:0-10;NAME:x".
					if(TextUtils.isEmpty(filterStr)) {
						filterStr = fName + ":" + value;
					} else {
						filterStr = filterStr + ";" + fName + ":" + value;
					}
				}
			}
			// Selected indexes are joined without repeats: ["2","5","2"] becomes "2,5".
			ArrayList<String> positions = adapter.getSelectedIndexes();
			int size = positions.size();
			String string = "";
			for (int i = 0; i < size; i++) {
				String temp = positions.get(i);
				if (TextUtils.isEmpty(string)) {
					string = temp;
				} else {
					String t[] = string.split(",");
					int tSize = t.length;
					boolean exists = false;
					for (int j = 0; j < tSize; j++) {
						if (t[j].equals(temp)) {
							exists = true;
							break;
						}
					}
					if (!exists)
						string = string + "," + temp;
				}
			}
			// History entries take the form "layer=record" joined with '#'; nothing is saved when
			// no condition produced a record.
			String str = AppSettings.getInstance().getPreference(historyKey,"");
			if(!TextUtils.isEmpty(filterStr)) {
				if (!TextUtils.isEmpty(str)) {
					boolean isSame = false;
					String thisInfo = "";
					thisInfo = layerName + "=" + filterStr;
					// 检查查询历史中，是否已经有同一层，同一查询条件的查询记录
					String histories[] = str.split("#");
					// An entry counts as a duplicate if it is the same layer with a record of the
					// same length, and either matches exactly or holds the same conditions in any
					// order. For example "A:1;B:2" matches "B:2;A:1". Once one condition is not
					// found, isEqual stays false for the rest of the loop.
					for (String history : histories) {
						String layerNameTemp = history.split("=")[0];
						String filterStrTemp = history.split("=")[1];
						if (layerNameTemp.equals(layerName) && filterStrTemp.length() == filterStr.length()) {
							if (history.equals(thisInfo)) {
								isSame = true;
								break;
							}
							String conds[] = filterStrTemp.split(";");
							String conds2[] = filterStr.split(";");
							int size1 = conds.length;
							int size2 = conds2.length;
							if (size1 == size2) {
								boolean isEqual = false;
								for (int i = 0; i < size1; i++) {
									if (i == 0 || isEqual) {
										String temp = conds[i];
										for (int j = 0; j < size2; j++) {
											if (temp.equals(conds2[j])) {
												isEqual = true;
												break;
											} else {
												isEqual = false;
											}
										}
									}
								}
								if (isEqual) {
									isSame = true;
									break;
								}
							}

						}
					}
					// Appended only when no duplicate was found; an empty history starts with this
					// entry alone.
					if (!isSame)
						AppSettings.getInstance().setString(historyKey,str + "#" + thisInfo);
				} else
					AppSettings.getInstance().setString(historyKey,layerName + "=" + filterStr);
			}
			// These three keys are the ones reset clears, and reloadLayerData reads clickPointKey.
			AppSettings.getInstance().setString(layerName + dateKey,filterStr);
			AppSettings.getInstance().setString(layerName + clickPointKey,string);
		
			AppSettings.getInstance().setString(layerName + filterStrKey,tempStr);

			// The result fragment replaces the filter in the same container, and mode 4 is
			// reported with the layer name.
			QueryResultFieldFragment queryResultFieldFragment = new QueryResultFieldFragment(activity, layerName);
			FragmentTransaction transaction = getActivity().getSupportFragmentManager()
					.beginTransaction();
			transaction.replace(R.id.query_fragment_content_fl, queryResultFieldFragment);
			transaction.commitAllowingStateLoss();
			
			QueryFragment.queryMode = 4;
			QueryFragment.stateListener.onStatus(4, layerName);
		}

	}

	/**
	 * Digits with an optional decimal part come back bare, so "12.5" stays 12.5, and anything else
	 * is quoted with its quotes doubled, so ab'c becomes 'ab''c'.
	 */
	private static String numericLiteral(String value) {
		if (value.matches("^[0-9]+(\\.[0-9]+)?$")) {
			return value;
		}
		return "'" + value.replace("'", "''") + "'";
	}

	/**
	 * Only stores the layer name; the view and adapter are built later in createView.
	 */
	public static QueryFilterFragment newInstance(String layerName) {

		QueryFilterFragment fragment = new QueryFilterFragment();
		fragment.setLayerName(layerName);
		return fragment;
	}

	public void setLayerName(String layerName) {
		this.layerName = layerName;
	}

	/**
	 * Replaces the static list on every call; the entries are upper-case because callers
	 * upper-case field names before checking.
	 */
	public static void initExcludedFields() {
		//排除字段
		excludedFields = new ArrayList<String>();
		excludedFields.add("PK_UID");
		excludedFields.add("MZLENGTH");
		excludedFields.add("MZAREA");
		excludedFields.add("GEOMETRY");
		excludedFields.add("MZGUID");
		excludedFields.add("EXTBLOB");
		excludedFields.add("OBJECTID");
		excludedFields.add("SHAPE_LENGHT");
		excludedFields.add("SHAPE_AREA");
	}

	/**
	 * 重新加载数据并刷新
	 */
	public void reloadLayerData(final String layerName) {
		// Switches the layer, then builds a StartupTask whose body filters the fields again in the
		// same way as fillList and reloads the existing adapter. That body expects the adapter
		// from fillList and a table for the new layer.
		this.layerName = layerName;
		final StartupTask task = new StartupTask(activity) {
			@Override
			public void run_try(Context context) throws Exception {

				setActionInfo("ListView页面刷新");
				
				ArrayList<FieldInfo> fieldinfos = ConfigManager.getInstance().getTableInfo(layerName).getFields();

				int fieldInfoSize = fieldinfos.size();
				ArrayList<FieldInfo> tempFieldInfos = new ArrayList<FieldInfo>();
				for (int i = 0; i < fieldInfoSize; i++) {
					FieldInfo fieldInfo = fieldinfos.get(i);
					String fName = fieldInfo.fieldName;
					// 排除字段
					if (excludedFields.contains(fName.toUpperCase())) {
						continue;
					}
					tempFieldInfos.add(fieldInfo);
				}

				adapter.setFields(tempFieldInfos);
				adapter.loadFieldNames();
				
				adapter.loadConditions();
				
				adapter.notifyDataSetChanged();

				// Stored indexes are parsed into distinct integers and empty items are skipped, so
				// "2,,5,2" gives [2, 5].
				String temp = AppSettings.getInstance().getPreferenceString(layerName + clickPointKey);

				if (!TextUtils.isEmpty(temp)) {
					ArrayList<Integer> poCrsections = new ArrayList<Integer>();
					String s[] = temp.split(",");
					int size = s.length;
					for (int i = 0; i < size; i++) {
						if (!(TextUtils.isEmpty(s[i]) || poCrsections.contains(Integer.parseInt(s[i])))) {
							poCrsections.add(Integer.parseInt(s[i]));
						}
					}
				}
			}
		};

	}
}
