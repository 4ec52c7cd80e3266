/*
 * Shows the records of one table that belong to a parent row, as a list in a details sidebar, and
 * opens the form of a clicked or newly added record in the next sidebar layer. newInstance sets
 * the table, the comma-joined key and the host container before the view exists. createView then
 * builds the column headers, queries the matching rows and sets up the record processors. Item
 * clicks and the add button replace the deeper container with a fragment from FormFragmentFactory2
 * and pass down the key plus PK_UID. goBack and closeChildFragments remove the deeper layers and
 * trim the activity's table meta list back to the entries before this table.
 */
package cn.dradavo.mapzone.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.activity.DetailsActivity;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.bean.ParentTableBean;
import cn.dradavo.mapzone.callback.MapToolCallback;
import cn.dradavo.mapzone.adapter.RecordListAdapter;
import cn.dradavo.mapzone.datacheck.FormFragmentFactory2;

import com.draderio.base.data.config.TableConfig;
import com.draderio.core.data.table.CheckErrorRecord;
import com.draderio.core.data.table.ConfigManager;
import com.draderio.core.data.table.FieldInfo;
import com.draderio.core.data.table.QueryResult;
import com.draderio.core.data.table.TableInfo;
import com.draderio.panel.BackPressRegistry;
import com.calvira.dradavo.base.BaseFragment;
import com.calvira.dradavo.common.RunLogger;
import com.calvira.dradavo.error.StartupTask;
import com.calvira.dradavo.task2.ItemClickListener;
import com.calvira.dradavo.task2.SafeClickListener;

import permission.PermissionChecker;
import engine.map.data.form.edit.rule.row.processor.DefaultValueProcessor;
import engine.map.data.form.edit.rule.row.processor.LinkageProcessor;
import engine.map.data.form.edit.rule.row.processor.ValidationProcessor;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

/**
 * 属性编辑页面侧栏子列表Fragment
 */
public class DetailsSidebarChildListFragment extends BaseFragment implements RecordListAdapter.SidebarCallback
{


    private TextView titleView;


    /**
     * Comma-separated key field names of the parent row. They pair by index with primaryKeyValue,
     * and the list gets PK_UID appended when a deeper layer is opened.
     */
    private String primaryKeyFieldName;

    /**
     * Comma-separated key values, paired by position with primaryKeyFieldName. Splitting on commas
     * has no escaping, so each value must itself be comma-free.
     */
    private String primaryKeyValue;

    /**
     * Container holding this fragment; it decides what a selection opens. The first-layer form
     * opens the child container, the child container opens the third, and any other id opens
     * nothing deeper.
     */
    private int containerId;
    /**
     * The table this fragment lists, queries and writes new records to; the key fields filter its
     * rows.
     */
    private String parentTableName;
    private String title;
    private RecordListAdapter adapter;
    /**
     * Upper-cased names of the fields shown as columns; updateFieldValue refreshes the list only
     * for these names.
     */
    private ArrayList<String> fieldNames;

    private DetailsActivity activity;

    /**
     * Column cap matching the four header views. getDisplayFields lowers it when the table has
     * fewer fields, and it stays lowered for this instance.
     */
    private int maxFieldCount = 4;

    /**
     * Index into the adapter's records for the current row. It stays -1 until a row is clicked,
     * added or set through setPosition, and updateFieldValue uses it directly as an index.
     */
    private int selectedPosition = -1;
    private ListView listView;
    /**
     * These are created in createView, so addRecord can only run once the view exists.
     */
    private DefaultValueProcessor dataPreparer;
    private ValidationProcessor dataValidator;
    private LinkageProcessor dataLinker;


    /**
     * Handles both header buttons; an add first goes through the task manager's check.
     */
    private SafeClickListener clickListener = new SafeClickListener()
    {
        @Override
        public void onClick_try(View v) throws Exception
        {
            int id = v.getId();
            // 返回
            if (id == R.id.fl_button_back_sidebar_form)
            {
                goBack();
            } else if (id == R.id.fl_button_sidebar_add)
            {
                // When a task manager exists and validateTriple returns true for this table and
                // key, the add is stopped and no record is created.
                MapToolCallback callback = MapzoneApplication.getInstance().getTaskManager();
                //工具控制
                if (callback != null && callback.validateTriple(getActivity(), parentTableName, primaryKeyFieldName, primaryKeyValue))
                {
                    return;
                }
                addRecord();
            }
        }
    };


    /**
     * Builds the WHERE text that matches every key field to its value, with single quotes doubled.
     * For example, names "A,B" and values "1,x'y" give A='1' and B='x''y'. The value list needs at
     * least as many entries as the name list.
     */
    private String getQueryFilter()
    {
        RunLogger.log("DeailsSidebarChildListFragment，执行getQueryFilter primaryKeyFieldName ：" + primaryKeyFieldName + " primaryKeyValue: " + primaryKeyValue);

        String queryFilter = "";
        String[] fieldName = primaryKeyFieldName.split(",");
        String[] fieldValue = primaryKeyValue.split(",");
        for (int i = 0; i < fieldName.length; i++)
        {
            // 值中的单引号转义
            String value = fieldValue[i].replace("'", "''");
            // Only the last pair is written without a trailing "and".
            if (i == fieldName.length - 1)
            {
                queryFilter += fieldName[i] + "='" + value + "'";
            } else
            {
                queryFilter += fieldName[i] + "='" + value + "' and ";
            }
        }
        return queryFilter;
    }

    /**
     * Creates, prepares and saves one record under the current parent key, then selects it and
     * opens its form the same way an item click does.
     */
    private void addRecord()
    {

        CheckErrorRecord record = new CheckErrorRecord(parentTableName);
        // Looked up once and reused by fillMaxValue's caller path and the three processors below.
        TableInfo tableInfo = ConfigManager.getInstance().getTable(parentTableName);

        // 新建时为每条记录赋mzguid的唯一值
        if (ConfigManager.getInstance().getTable(parentTableName).getField("mzguid") != null)
            record.setValue("mzguid", UUID.randomUUID().toString());

        // Copying the parent key into the new record makes it match getQueryFilter, so it belongs
        // to the same parent row as the listed records.
        String[] fieldNames = primaryKeyFieldName.split(",");
        String[] fieldValues = primaryKeyValue.split(",");

        for (int i = 0; i < fieldNames.length; i++)
        {
            record.setValue(fieldNames[i], fieldValues[i]);
        }

        // When numbering is enabled, copy fields are first filled from the highest-numbered row,
        // before the task manager and processors see the record.
        TableConfig tableConfig = tableInfo.getTableSettings().getNumberConfig();
        if (!tableConfig.isDisabled())
        {
            fillMaxValue(record, tableConfig);
        }

        // The task manager gets the record before the processors run.
        MapToolCallback callback = MapzoneApplication.getInstance().getTaskManager();
        if(callback != null)
        {
            callback.dispatchCommand(parentTableName, record);
        }

        List<CheckErrorRecord> records = new ArrayList<>();
        records.add(record);

        MapControl mapControl =  MapzoneApplication.getInstance().getMapControl();
        // The three processors run in this fixed order on the same one-element list, and the saved
        // record is the list's element.
        dataPreparer.process(mapControl, tableInfo, records);
        dataValidator.process(mapControl, tableInfo, records);
        dataLinker.process(mapControl, tableInfo, records);


        // The list changes and the detail form opens only after a successful save; on failure
        // nothing visible changes.
        if (records.get(0).save())
        {

            adapter.getRecords().add(records.get(0));
            // The new row is appended last, so its index becomes the selection.
            selectedPosition = adapter.getRecords().size() - 1;
            // The key passed down gains this record's PK_UID. For example, key field KEY with
            // value 7 and a new PK_UID of 12 become names "KEY,PK_UID" and values "7,12". In the
            // third container neither branch matches, so only the list is refreshed.
            if (containerId == R.id.fl_layout_sidebar_form_child)
            {
                FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.fl_layout_sidebar_form_third, createChildFragment(record.getTableName(), primaryKeyValue + "," + record.getPkUid(), primaryKeyFieldName + ",PK_UID", R.id.fl_layout_sidebar_form_third));
                transaction.commit();
            } else if (containerId == R.id.fl_layout_sidebar_form)
            {
                // A third-layer form left from an earlier selection is removed first, so it does
                // not stay shown under a new second layer.
                Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.fl_layout_sidebar_form_third);
                if (fragment != null)
                {
                    FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                    transaction.remove(fragment);
                    transaction.commitAllowingStateLoss();

                }
                FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.fl_layout_sidebar_form_child, createChildFragment(record.getTableName(), primaryKeyValue + "," + record.getPkUid(), primaryKeyFieldName + ",PK_UID", R.id.fl_layout_sidebar_form_child));
                transaction.commit();
            }


            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Closes this list: removes the layers below its container, trims the activity's table meta,
     * resets the back-press registry and finally removes this fragment itself.
     */
    private void goBack()
    {
        List<ParentTableBean> tableMetaList = new ArrayList<>();
        Fragment childFragment = activity.getSupportFragmentManager().findFragmentById(R.id.fl_layout_sidebar_form_child);
        Fragment thirdFragment = activity.getSupportFragmentManager().findFragmentById(R.id.fl_layout_sidebar_form_third);

        if (containerId == R.id.fl_layout_sidebar_form)
        {

            if (childFragment != null)
            {
                FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                transaction.remove(childFragment);
                transaction.commitAllowingStateLoss();

            }

            if (thirdFragment != null)
            {
                FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                transaction.remove(thirdFragment);
                transaction.commitAllowingStateLoss();
            }
        } else if (containerId == R.id.fl_layout_sidebar_form_child)
        {

            if (thirdFragment != null)
            {
                FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                transaction.remove(thirdFragment);
                transaction.commitAllowingStateLoss();

            }

        }


        // Keeps the entries before the first one for this table and drops that entry and
        // everything after it. For example, A,B,C with this table B leaves A. When nothing
        // matches, every entry is kept.
        for (ParentTableBean meta : activity.getTableMeta())
        {
            if (meta.getParentTableName().equals(parentTableName))
            {
                break;
            } else
            {
                tableMetaList.add(meta);
            }

        }

        // The activity's list is rewritten in place from the collected copy, so the activity keeps
        // the same list object.
        activity.getTableMeta().clear();
        activity.getTableMeta().addAll(tableMetaList);

        BackPressRegistry.reset();

        // Removal allows state loss, so it still commits after the activity has saved its state.
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.remove(this);
        transaction.commitAllowingStateLoss();

    }


    /**
     * Reports the current selection back to the adapter through the sidebar callback.
     */
    @Override
    public int getPosition()
    {

        return selectedPosition;
    }

    @Override
    public void onStartBody() throws Exception
    {
        // 注册回调
        MapzoneApplication.getInstance().activateFragment(this);
        // Registers this fragment with the application before the base start logic runs.
        super.onStartBody();
    }


    /**
     * The values go into fields through the setters rather than into arguments, and
     * setParentTableName also sets the title.
     */
    public static DetailsSidebarChildListFragment newInstance(String tableName, String primaryKeyName, String primaryKeyValue, int containerId)
    {

        DetailsSidebarChildListFragment fragment = new DetailsSidebarChildListFragment();

        fragment.setParentTableName(tableName);
        fragment.setPrimaryKeyValue(primaryKeyValue);
        fragment.setPrimaryKeyFieldName(primaryKeyName);
        fragment.setContainerId(containerId);

        return fragment;
    }


    //初始化View
    private void initViews(View view)
    {

        // 标题TextView
        titleView = (TextView) view.findViewById(R.id.tv_title_sidebar_list);
        // 返回按钮
        view.findViewById(R.id.fl_button_back_sidebar_form).setOnClickListener(clickListener);
        // 判断是否可以添加
        if (!canAddRecord(parentTableName))
        {
            //如果判断不可以添加则直接隐藏
            view.findViewById(R.id.fl_button_sidebar_add).setVisibility(View.GONE);
        }
        // 添加记录按钮
        view.findViewById(R.id.fl_button_sidebar_add).setOnClickListener(clickListener);

        // 设置标题
        titleView.setText(title);


        // 获取子表tableinfo用于构造子表列表
        TableInfo tableInfo = ConfigManager.getInstance().getTable(parentTableName);

        // 获取显示列
        List<FieldInfo> displayFields = getDisplayFields(tableInfo);


        // Rebuilt on each view creation, in the same order as the shown columns.
        fieldNames = new ArrayList<>();

        //设置列表标题TextView
        int[] fieldViewIds = {R.id.fl_sidebar_listview_title_v1,
                R.id.fl_sidebar_listview_title_v2,
                R.id.fl_sidebar_listview_title_v3,
                R.id.fl_sidebar_listview_title_v4,};
        // Only as many header views are shown as there are display fields; the others keep the
        // visibility the layout gives them.
        int viewCount = Math.min(maxFieldCount, displayFields.size());
        for (int i = 0; i < viewCount; i++)
        {
            TextView textView = (TextView) view.findViewById(fieldViewIds[i]);
            textView.setVisibility(View.VISIBLE);

            // 字段名转为大写
            fieldNames.add(displayFields.get(i).name.toUpperCase());
            textView.setText(displayFields.get(i).toString());
        }


        // 查询这个子表中属于这个主表的记录
        ArrayList<CheckErrorRecord> records = tableInfo.query("*", getQueryFilter()).getRecords();

        adapter = new RecordListAdapter(getActivity(), records, tableInfo);
        adapter.setDisplayFields(displayFields);
        adapter.setSidebarCallback(this);
        listView = (ListView) view.findViewById(R.id.fl_sidebar_listview);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new ItemClickListener()
        {
            @Override
            public void onItemClick_try(AdapterView<?> adapterView, View view, int position, long id)
            {

                // The position indexes the adapter's own list, which addRecord also appends to.
                CheckErrorRecord record = adapter.getRecords().get(position);
                selectedPosition = position;

                //如果是挂载第二层，那么就会启动第三层
                if (containerId == R.id.fl_layout_sidebar_form_child)
                {

                    FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.fl_layout_sidebar_form_third, createChildFragment(record.getTableName(), primaryKeyValue + "," + record.getPkUid(), primaryKeyFieldName + ",PK_UID", R.id.fl_layout_sidebar_form_third));
                    transaction.commit();
                }
                //如果是挂载第一层，那么就会启动第二层,并且关闭第三层
                else if (containerId == R.id.fl_layout_sidebar_form)
                {
                    Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.fl_layout_sidebar_form_third);
                    if (fragment != null)
                    {
                        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                        transaction.remove(fragment);
                        transaction.commitAllowingStateLoss();

                    }
                    FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.fl_layout_sidebar_form_child, createChildFragment(record.getTableName(), primaryKeyValue + "," + record.getPkUid(), primaryKeyFieldName + ",PK_UID", R.id.fl_layout_sidebar_form_child));
                    transaction.commit();
                }


                // Redraws the list after the selection changed.
                adapter.notifyDataSetChanged();
            }
        });

    }

    /**
     * 判断是否可以添加记录
     *
     * @param tableName
     * @return
     */
    private boolean canAddRecord(String tableName)
    {
        // Without a permission checker, records may be added to any table.
        PermissionChecker checker = MapzoneApplication.getInstance().getPermissionChecker();
        if (checker != null)
        {
            return checker.canAdd(tableName);
        }

        return true;
    }


    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        // The cast below requires the host activity to be a DetailsActivity. initViews runs before
        // the processors are built; they are only needed later, when the add button is pressed.
        View view = inflater.inflate(R.layout.fragment_sidebar_list_layout, container, false);

        activity = (DetailsActivity) getActivity();


        initViews(view);

        MapzoneApplication.getInstance().addToStack(this);

        dataPreparer = new DefaultValueProcessor();
        dataPreparer.setMode(0);
        dataValidator = new ValidationProcessor();
        dataValidator.setMode(0);
        dataLinker = new LinkageProcessor();
        dataLinker.setMode(0);

        RunLogger.log("DeailsSidebarChildListFragment，执行侧栏列表");

        return view;
    }

    public void setPrimaryKeyFieldName(String primaryKeyFieldName)
    {
        this.primaryKeyFieldName = primaryKeyFieldName;
    }

    public void setPrimaryKeyValue(String primaryKeyValue)
    {
        this.primaryKeyValue = primaryKeyValue;
    }

    /**
     * Also sets the title: the table name, or the found table's toString when the configuration
     * knows the table.
     */
    public void setParentTableName(String tableName)
    {
        this.parentTableName = tableName;
        this.title = tableName;
        // 显示表的别名
        TableInfo tmpTableBeen = ConfigManager.getInstance().findTable(tableName);
        if (null != tmpTableBeen)
            this.title = tmpTableBeen.toString();
    }

    public void setContainerId(int containerId)
    {
        this.containerId = containerId;
    }


    /**
     * Builds, for example, SELECT max(CAST(NO AS INTEGER)), * FROM T WHERE G='v'. The WHERE clause
     * limits the query to the new record's group when a group field is configured, with quotes
     * doubled. The aggregate column is read back by the same expression text.
     */
    private void fillMaxValue(CheckErrorRecord record, TableConfig tableConfig)
    {
        String tableName = record.getTableName();

        String funField = "max(CAST(" + tableConfig.getNumberField() + " AS INTEGER))";
        String sql = "SELECT " + funField + ", *  FROM " + tableName;
        String filedNameForGroup = tableConfig.getGroupField();
        if (!TextUtils.isEmpty(filedNameForGroup))
        {
            // 值中的单引号转义
            String groupValue = String.valueOf(record.getValue(filedNameForGroup)).replace("'", "''");
            String whereSql = " WHERE " + filedNameForGroup + "='" + groupValue + "'";
            sql += whereSql;
        }

        TableInfo tableInfo = ConfigManager.getInstance().getTable(tableName);

        QueryResult result = tableInfo.getDataSource().rawQuery(sql);
        // Any row count other than one stops the fill.
        if (result.getCount() != 1)
        {
            return;
        }

        CheckErrorRecord maxNumberRecord = result.getRecord(0);
        String realStartValue = maxNumberRecord.getValue(funField);
        // An empty maximum leaves the record unchanged, for example when no row matches.
        if (TextUtils.isEmpty(realStartValue))
        {
            return;
        }

        // Each configured copy field that the table has takes the value from the highest-numbered
        // row; fields the table lacks are skipped. Only copy fields are written here.
        List<String> fieldNames = tableConfig.getCopyFields();
        for (String fileName : fieldNames)
        {

            if (tableInfo.getField(fileName) == null)
            {
                continue;
            }

            String fieldValue = maxNumberRecord.getValue(fileName);

            record.setValue(fileName, fieldValue);
        }
    }

    /**
     * 更改指定字段的值
     *
     * @param fieldName
     * @param fieldValue
     */
    public void updateFieldValue(String fieldName, String fieldValue)
    {
        // Runs inside a StartupTask. Only when the field, compared upper-cased, is a shown column
        // does it write to the selected record and redraw. This needs a valid selected row index.
        new StartupTask(activity)
        {
            @Override
            public void run_try(Context param) throws Exception
            {
                setActionInfo("更加字段名刷新");

                if(fieldNames.contains(fieldName.toUpperCase()))
                {
                    adapter.getRecords().get(selectedPosition).setValue(fieldName, fieldValue);
                    adapter.notifyDataSetChanged();
                }
            }
        };
    }


    /**
     * Sets the selection from the adapter side without redrawing.
     */
    @Override
    public void setPosition(int row)
    {

        selectedPosition = row;
    }

    /**
     * 主动关闭掉自己显示了的所有Fragment
     */
    @Override
    public void closeChildFragments()
    {
        // Does the same layer removal, meta trimming and back-press reset as goBack, but keeps
        // this fragment shown.
        new StartupTask(activity)
        {
            @Override
            public void run_try(Context param) throws Exception
            {
                setActionInfo("关闭子Fragment");

                List<ParentTableBean> tableMetaList = new ArrayList<>();
                Fragment childFragment = activity.getSupportFragmentManager().findFragmentById(R.id.fl_layout_sidebar_form_child);
                Fragment thirdFragment = activity.getSupportFragmentManager().findFragmentById(R.id.fl_layout_sidebar_form_third);

                if (containerId == R.id.fl_layout_sidebar_form)
                {

                    if (childFragment != null)
                    {
                        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                        transaction.remove(childFragment);
                        transaction.commitAllowingStateLoss();

                    }

                    if (thirdFragment != null)
                    {
                        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                        transaction.remove(thirdFragment);
                        transaction.commitAllowingStateLoss();
                    }
                } else if (containerId == R.id.fl_layout_sidebar_form_child)
                {

                    if (thirdFragment != null)
                    {
                        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                        transaction.remove(thirdFragment);
                        transaction.commitAllowingStateLoss();
                    }
                }


                for (ParentTableBean meta : activity.getTableMeta())
                {
                    if (meta.getParentTableName().equals(parentTableName))
                    {
                        break;
                    } else
                    {
                        tableMetaList.add(meta);
                    }

                }

                activity.getTableMeta().clear();
                activity.getTableMeta().addAll(tableMetaList);

                BackPressRegistry.reset();
            }
        };

    }


    /**
     * Delegates to the factory and passes the table, the extended key and the target container
     * through unchanged.
     */
    private DataFragment createChildFragment(String tableName, String primaryKeyValue, String primaryKeyName, int containerId)
    {
        return FormFragmentFactory2.getInstance().createMapFragment(tableName, primaryKeyValue, primaryKeyName, containerId);
    }


    /**
     * 得到列表中要展示的字段信息列表
     *
     * @param tableInfo
     * @return
     */
    private List<FieldInfo> getDisplayFields(TableInfo tableInfo)
    {
        // Uses the table's configured list fields, upper-cased. Unknown names are skipped, and the
        // list stops at the column cap.
        List<FieldInfo> listValue = new ArrayList<>();

        String defultFields = tableInfo.getTableSettings().getListFieldNames();
        if (!TextUtils.isEmpty(defultFields))
        {
            String[] fieldNameArray = defultFields.toUpperCase().split(",");
            if (fieldNameArray != null && fieldNameArray.length > 0)
            {
                for (String fieldName : fieldNameArray)
                {
                    FieldInfo fieldInfo = tableInfo.getField(fieldName);
                    if (fieldInfo != null)
                    {
                        listValue.add(fieldInfo);
                        if (listValue.size() == maxFieldCount)
                        {
                            break;
                        }
                    }
                }
            }
        }


        // When nothing is configured or nothing matched, the table's first fields are used
        // instead.
        if (listValue.size() <= 0)
        {

            // 未配置时取表的前几个字段
            ArrayList<FieldInfo> fieldInfoArray = tableInfo.getFields();
            // Lowers the shared cap so the loop stays in range. For example, a table with three
            // fields sets the cap to 3 and yields three columns.
            if (fieldInfoArray.size() < maxFieldCount)
            {
                maxFieldCount = fieldInfoArray.size();
            }

            for (int i = 0; i < maxFieldCount; i++)
            {
                listValue.add(fieldInfoArray.get(i));
            }

        }
        return listValue;
    }
}
