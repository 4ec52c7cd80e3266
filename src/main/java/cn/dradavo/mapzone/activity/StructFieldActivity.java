/*
 * Lets the user create or view the properties of one table field: name, alias, type, length,
 * decimal digits and an optional dictionary (code table) filter. onInitialize reads openStatus and
 * the table and field names from the intent, looks up an existing FieldInfo in the view modes,
 * then binds and fills the views. applyInputsToField copies the inputs into the shared field
 * object, and saveField then uses openStatus to choose one path: alter the live table and the
 * system field table, save the edited field, or append the field to CreateLayerActivity.newFields.
 * chooseDictionary fills the dictionary, filter and relation state that applyInputsToField later
 * copies onto the field, and in mode 2 the arrow buttons reorder fields both in memory and in the
 * system field table.
 */
package cn.dradavo.mapzone.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.common2.AppConfig;
import cn.dradavo.mapzone.dialog.DictionaryPicker;
import cn.dradavo.mapzone.view.PopupSelector;

import com.draderio.base.data.dict.Dictionary2;
import com.draderio.core.data.dictionary.DictionaryItem;
import com.draderio.core.data.sys.SysTables;
import com.draderio.core.data.table.CheckErrorRecord;
import com.draderio.core.data.table.ConfigManager;
import com.draderio.core.data.table.FieldInfo;
import com.draderio.core.data.table.FieldTypes;
import com.draderio.core.data.table.FieldTypes.DbFieldType;
import com.draderio.core.data.table.QueryResult;
import com.draderio.core.data.table.TableInfo;
import cn.dradavo.mapzone.adapter.FieldListAdapter;
import com.draderio.mapzone.data.provider.DataProvider;
import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.error.StartupTask;
import com.calvira.dradavo.task2.CheckChangeListener;
import com.calvira.dradavo.task2.ItemClickListener;
import com.calvira.dradavo.task2.SafeClickListener;
import com.calvira.dradavo.common.RunLogger;
import com.calvira.dradavo.view.DialogHelper;
import app.map.layer.FeatureLayer;
import workspace.mapzone.FieldDefImpl;
import workspace.mapzone.FieldListImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds all editing state for one field. field stays null while a new field is being typed; it is
 * set either by findExistingField or on the first applyInputsToField call.
 */
public class StructFieldActivity extends MzTitleBarActivity {
    /**
     * Both come from the intent. fieldName is used only to find an existing field; the name being
     * edited is always read from fieldNameInput.
     */
    private String tableName, fieldName;
    /**
     * In modes 2 and 4 this is the same object held by the table structure or by
     * CreateLayerActivity.newFields, so writing to it changes that entry directly.
     */
    public FieldInfo field;
    /**
     * The type shown in the UI. It reaches field only through applyInputsToField, and setFieldType
     * keeps it in step with the type label.
     */
    private DbFieldType fieldType;
    /**
     * Once the alias box has had focus, the name box stops copying into it. modified marks changes
     * the user made and is read by confirmExit.
     */
    private boolean aliasFocused, modified;
    /**
     * Display text of the dictionary choice. The toggle listener saves the view's text here when
     * the box is unchecked, so checking it again restores the text.
     */
    public String dictionaryText = "";
    /**
     * Name of the chosen dictionary. It is handed to the picker as the preselection and is also
     * set by buildDictionaryText when an existing field is loaded. It starts as "" because
     * findDictionary calls equals on it.
     */
    private String dictionaryCode = "";
    private Dictionary2 dictionary;
    /**
     * dictionaryFilter is the level clause, such as " AND I_JB=2". relationTableId and
     * relationIndex are the relation group and index; they are filled by the "equals" level choice
     * or by a relation found with findRelation.
     */
    public String dictionaryFilter, relationTableId, relationIndex;
    /**
     * The full where clause that applyInputsToField writes to codeTableWhere, for example
     * "[C_DOMAINNAME]=''ABC'' AND I_JB=2".
     */
    private String domainFilter;
    /**
     * Lists the items of the chosen dictionary under the dictionary view.
     */
    private FieldListAdapter dictionaryListAdapter;
    private TextView addButton, fieldTypeView, digitsView, dictionaryView, serialNoView;
    private EditText fieldNameInput, aliasInput, lengthInput;
    private CheckBox useDictionaryCheck;
    private ListView dictionaryListView;
    private int openStatus;// 1创建默认表属性，2查看默认表属性，3创建用户自定义表的属性，4查看用户自定义表的属性
    /**
     * Only ever sets aliasFocused to true. The add button's reset is the one place that clears it.
     */
    private View.OnFocusChangeListener aliasFocusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                aliasFocused = true;
            }
        }
    };
    /**
     * While the alias box has not had focus, each change to the name is copied into the alias, so
     * typing AREA also gives the alias AREA. That copy fires modifiedWatcher on the alias box,
     * which marks the form as modified.
     */
    private TextWatcher fieldNameWatcher = new TextWatcher() {


        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (!aliasFocused) {
                aliasInput.setText(s);
            }
        }


        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }


        @Override
        public void afterTextChanged(Editable s) {

        }
    };
    /**
     * Fires on every change to the alias or length text, including setText calls made by the code.
     * That is why onInitialize clears modified after the views are filled.
     */
    private TextWatcher modifiedWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            modified = true;
        }


        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }


        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Shows or hides the dictionary area. INVISIBLE keeps the area's layout space. Unchecking does
     * not clear domainFilter, but applyInputsToField ignores domainFilter whenever the box is
     * unchecked.
     */
    private CheckChangeListener dictionaryToggleListener = new CheckChangeListener() {
        @Override
        public void onCheckedChanged_try(CompoundButton buttonView, boolean isChecked) {
            modified = true;
            View dicLayer = findViewById(R.id.templayer_feild_choesedic);
            if (isChecked) {
                // Shows a placeholder label when no dictionary text has been saved yet.
                if (TextUtils.isEmpty(dictionaryText)) {
                    dictionaryView.setText("字典项目列表");
                } else {
                    dictionaryView.setText(dictionaryText);
                }
                dictionaryListView.setVisibility(View.VISIBLE);
                dicLayer.setVisibility(View.VISIBLE);
                dictionaryView.setVisibility(View.VISIBLE);
            } else {
                // Stores the current text before blanking the view, so the next check brings it
                // back.
                dictionaryText = dictionaryView.getText().toString();
                dictionaryView.setText("");
                dicLayer.setVisibility(View.INVISIBLE);
                dictionaryView.setVisibility(View.INVISIBLE);
                dictionaryListView.setVisibility(View.INVISIBLE);
            }
        }
    };

    /**
     * Handles the add button and the two order arrows. bindViews wires the arrows only in mode 2,
     * and initViewState wires the add button only in the create modes.
     */
    SafeClickListener clickListener = new SafeClickListener() {

        @Override
        public void onClick_try(View v) throws Exception {
            int id = v.getId();
            if (id == R.id.templayer_feild_add) {
                if (saveField()) {
                    Toast.makeText(context, "增加字段成功", Toast.LENGTH_SHORT).show();
                    // Reset so the next add builds a new FieldInfo in applyInputsToField instead of
                    // changing the one just saved. The length box is not cleared, so the previous
                    // length carries over.
                    field = null;
                    // Clears the dictionary and relation state as well, so the next field does not
                    // inherit the previous field's code table.
                    dictionary = null;
                    dictionaryCode = "";
                    dictionaryText = "";
                    dictionaryFilter = "";
                    relationTableId = "";
                    relationIndex = "";
                    domainFilter = "";
                    aliasFocused = false;
                    // Sets the type back to string. The length box still holds a value, so
                    // setFieldType leaves that value in place.
                    setFieldType(DbFieldType.DB_FIELDTYPE_STRING);
                    fieldNameInput.setText("");
                    aliasInput.setText("");
                    dictionaryView.setText("");
                    fieldNameInput.requestFocus();
                    useDictionaryCheck.setChecked(false);
                    // Replaces the adapter's items with an empty list, clearing the shown
                    // dictionary items.
                    ArrayList<DictionaryItem> list = new ArrayList<>();// 清空列表
                    dictionaryListAdapter.resetItems(list);
                }
            } else if (id == R.id.reduce_arrow_iv) {
                // Moves the field one place left. For example, a field at index 3 swaps with the
                // field at index 2 in the structure list. The SQL then gives the neighbour
                // I_FIELDID 3 and this field I_FIELDID 2; the ELSE branch keeps every other row's
                // value. At index 0 nothing happens.
                TableInfo ti = ConfigManager.getInstance().getTable(tableName);
                int index = ti.getStructure().getFieldList().indexOf(field);
                // 减小序号的就往左边移，序号越靠左
                if (index > 0) {
                    ArrayList<FieldInfo> fields = ti.getStructure().getFieldList();
                    // The neighbour's name is upper-cased, because both WHEN branches compare
                    // S_FIELDNAME with upper-cased names.
                    String fieldName = fields.get(index - 1).name.toUpperCase();
                    ti.getStructure().getFieldList().remove(field);
                    ti.getStructure().getFieldList().add(index - 1, field);
                    // Shows the new zero-based position.
                    serialNoView.setText((index - 1) + "");
                    String sql = "UPDATE " + SysTables.FIELD_TABLE + "  SET  I_FIELDID  =  CASE  ";
                    sql += " WHEN S_FIELDNAME = '" + escapeLiteral(fieldName) + "' THEN  '" + (index) + "'";// 后面的向前挪一个
                    sql += " WHEN S_FIELDNAME = '" + escapeLiteral(field.name.toUpperCase()) + "' THEN  '" + (index - 1) + "'";
                    // Limits the update to the rows of this table's registered id.
                    sql += "  ELSE  I_FIELDID END WHERE S_TABLEID =  '" + escapeLiteral(ti.getTableId()) + "'";
                    ti.getDataProvider().execute(sql);
                }
            } else if (id == R.id.add_arrow_iv) {
                // Moves the field one place right. For example, a field at index 1 of 4 moves to
                // index 2, and the field it passes takes index 1, both in the list and in
                // I_FIELDID. The last field gets a toast instead.
                TableInfo ti = ConfigManager.getInstance().getTable(tableName);
                int index = ti.getStructure().getFieldList().indexOf(field);
                // 增加序号的就往右边移，序号越往右越大
                if (index == ti.getStructure().getFieldList().size() - 1) {
                    Toast.makeText(StructFieldActivity.this, "已经是最后一个序号", Toast.LENGTH_LONG).show();
                    return;
                }
                ArrayList<FieldInfo> fields = ti.getStructure().getFieldList();
                String fieldName = fields.get(index + 1).name.toUpperCase();
                ti.getStructure().getFieldList().remove(field);
                ti.getStructure().getFieldList().add(index + 1, field);
                serialNoView.setText((index + 1) + "");

                // Same swap statement as the left move, with the two positions reversed.
                String sql = "UPDATE " + SysTables.FIELD_TABLE + "  SET  I_FIELDID  =  CASE  ";
                sql += " WHEN S_FIELDNAME = '" + escapeLiteral(fieldName) + "' THEN  '" + (index) + "'";// 前面的向后面挪一个
                sql += " WHEN S_FIELDNAME = '" + escapeLiteral(field.name.toUpperCase()) + "' THEN  '" + (index + 1) + "'";
                sql += "  ELSE  I_FIELDID END WHERE S_TABLEID =  '" + escapeLiteral(ti.getTableId()) + "'";
                ti.getDataProvider().execute(sql);
            }
        }
    };

    /**
     * Validates in this order: name, alias, then a length made only of digits. It toasts the first
     * failure and returns false. The digits check rejects "-5" and "1.5". A digit string beyond
     * the int range makes parseInt throw NumberFormatException. A FieldInfo is created only when
     * field is null, so in the view modes the existing object is changed in place.
     */
    private boolean applyInputsToField() {
        String fieldNameStr = fieldNameInput.getText().toString().trim();
        String fieldAliasStr = aliasInput.getText().toString().trim();
        String lengthStr = lengthInput.getText().toString().trim();

        if (TextUtils.isEmpty(fieldNameStr)) {
            DialogHelper.getInstance();
            DialogHelper.showShortToast(StructFieldActivity.this, "字段名不可以为空");
            return false;
        }
        if (TextUtils.isEmpty(fieldAliasStr)) {
            DialogHelper.getInstance();
            DialogHelper.showShortToast(StructFieldActivity.this, "字段别名不可以为空");
            return false;
        }
        if (TextUtils.isEmpty(lengthStr) || !TextUtils.isDigitsOnly(lengthStr)) {
            DialogHelper.getInstance();
            DialogHelper.showShortToast(StructFieldActivity.this, "字段长度只可为数字");
            return false;
        }
        if (field == null) {
            field = new FieldInfo();
            field.tableName = tableName;
            // In modes 1 and 2 this is the registered table id. In modes 3 and 4 the table name is
            // used unchanged.
            field.tableId = resolveTableName(field.tableName);
        }

        field.name = fieldNameStr;
        field.alias = fieldAliasStr;
        field.dataType = fieldType;
        // Derived from dataType on every call, so the two always match after a save.
        field.columnType = toColumnType(field.dataType);
        field.length = Integer.parseInt(lengthStr);
        // Read even when the digits row is hidden for non-double types. An empty or non-numeric
        // value gives 0.
        field.digits = getNumberDigits();
        // The code table is linked only when the box is checked and a filter exists. domainFilter
        // comes from chooseDictionary or loadDictionaryState.
        if (useDictionaryCheck.isChecked() && !TextUtils.isEmpty(domainFilter)) {
            field.allowCustomValue = false;
            field.codeTable = dictionary.getTableName();
            field.codeTableWhere = domainFilter;
            // The relation is set only when both the group and the index are non-empty. That
            // happens after an "equals" level choice, or when findRelation found an existing
            // group.
            if (!TextUtils.isEmpty(relationIndex) && !TextUtils.isEmpty(relationTableId)) {
                field.setRelationGroup(relationTableId);
                field.setRelationIndex(Integer.valueOf(relationIndex));
            }
        } else {
            // An unchecked box, or one with no filter, removes every dictionary and relation link
            // from the field.
            field.dictionaryFormat = "";
            field.codeTable = "";
            field.codeTableWhere = "";
            field.setRelationGroup("");
            field.setRelationIndex(0);
        }

        return true;
    }

    /**
     * Asks for confirmation only when the field is new or modified and the name or alias box holds
     * text; otherwise it finishes at once. The dialog's cancel button only closes the dialog and
     * keeps the screen open.
     */
    private void confirmExit() {
        if (field == null || modified) {
            String fieldNameStr = fieldNameInput.getText().toString().trim();
            String fieldAliasStr = aliasInput.getText().toString().trim();
            if (!TextUtils.isEmpty(fieldNameStr) || !TextUtils.isEmpty(fieldAliasStr)) {
                DialogHelper.getInstance();
                DialogHelper.showCancelableMessage(StructFieldActivity.this, AppConfig.appName, "字段编辑中，确认要返回吗？", false, new DialogHelper.SafeClickListener() {
                    @Override
                    public void onClickListener_try(View v, Dialog alertDialog) {
                        alertDialog.dismiss();
                        if (v.getId() == R.id.dialog_cancel) {
                            return;
                        }
                        finish();
                    }
                });
            } else {
                finish();
            }
        } else {
            finish();
        }
    }


    /**
     * The order here is the order of the popup labels, so a picked position indexes this list
     * directly.
     */
    private ArrayList<DbFieldType> getFieldTypes() {
        ArrayList<DbFieldType> types = new ArrayList<DbFieldType>();
        types.add(DbFieldType.DB_FIELDTYPE_STRING);
        types.add(DbFieldType.DB_FIELDTYPE_INTEGER);
        types.add(DbFieldType.DB_FIELDTYPE_DOUBLE);
        types.add(DbFieldType.DB_FIELDTYPE_DATE);
        types.add(DbFieldType.DB_FIELDTYPE_DATETIME);
        return types;
    }

    /**
     * Returns 0 for an empty value or one that is not a number, for example "" or "x".
     */
    private int getNumberDigits() {
        String number = digitsView.getText().toString().trim();
        if (!TextUtils.isEmpty(number)) {
            try {
                return Integer.parseInt(number);
            } catch (Exception e) {
                e.getStackTrace();
            }
        }
        return 0;
    }

    /**
     * Mode 2 reads the field from the registered table's structure, and returns null if the table
     * is not found. Mode 4 searches CreateLayerActivity.newFields, ignoring case. Create modes
     * always return null, so saving builds a new FieldInfo.
     */
    private FieldInfo findExistingField() {
        if (isViewMode()) {
            if (openStatus == 2) {
                TableInfo ti = ConfigManager.getInstance().findTable(tableName);
                if (ti != null) {
                    return ti.getStructure().getField(fieldName);
                }
            } else if (openStatus == 4) {//显示 用户自定义字段的属性
                for (FieldInfo fi : CreateLayerActivity.newFields) {
                    if (fi.name.equalsIgnoreCase(fieldName)) {
                        return fi;
                    }
                }
            }

        }
        return null;
    }

    private void readIntent() {
        Intent intent = getIntent();
        // A missing extra gives mode 1, which creates a field in a registered table.
        openStatus = intent.getIntExtra("openStatus", 1);
        tableName = intent.getStringExtra("tableName");
        fieldName = intent.getStringExtra("fieldName");

        // Must run before bindViews, because bindViews, initViewState and populateFields all read
        // openStatus, field and fieldType.
        field = findExistingField();
        if (field != null) {
            fieldType = field.dataType;
        } else {
            fieldType = DbFieldType.DB_FIELDTYPE_STRING;
        }
    }

    /**
     * Runs only for an existing field. Checking the box fires the toggle listener first, which
     * shows the placeholder while dictionaryText is still empty; the setText that follows replaces
     * it.
     */
    private void loadDictionaryState() {
        boolean useDic = field.usesDictionary();
        useDictionaryCheck.setChecked(useDic);
        if (useDic) {
            domainFilter = field.codeTableWhere;
            // Must run before findDictionary, because buildDictionaryText is what sets
            // dictionaryCode from the stored filter.
            dictionaryText = buildDictionaryText(field);
            dictionaryView.setText(dictionaryText);
            Dictionary2 dic = findDictionary(dictionaryCode);
            // If no dictionary has that name, the text and filter are still shown, but the item
            // list stays empty.
            if (dic != null) {
                dictionary = dic;
                applyDictionary(dictionary);
            }
        }
    }

    /**
     * 初始化view状态
     */
    private void initViewState() {
        // The add button appears only when creating. Viewing locks the name, type and digits
        // views, while the alias and length stay editable.
        if (isCreateMode()) {
            addButton.setVisibility(View.VISIBLE);
            addButton.setOnClickListener(clickListener);
        }
        if (isViewMode()) {
            fieldNameInput.setFocusable(false);
            fieldNameInput.setClickable(false);
            fieldTypeView.setFocusable(false);
            fieldTypeView.setClickable(false);
            digitsView.setFocusable(false);
            digitsView.setClickable(false);
        }
    }

    /**
     * Back runs confirmExit. The confirm menu item saves and closes the screen only when saveField
     * succeeds.
     */
    private void initTitleBar() {
        // 设置左上角Back键监听
        setBackClickListener(new SafeClickListener() {
            @Override
            public void onClick_try(View v) throws Exception {
                confirmExit();
            }
        });
        setTitle("字段属性");
        addTextMenuItem("确定", new SafeClickListener() {
            @Override
            public void onClick_try(View v) throws Exception {
                if (saveField()) {
                    finish();
                }
            }
        });
    }

    /**
     * Expects openStatus and field to be set already. The watchers and the toggle listener are
     * registered before populateFields, so filling the views fires them.
     */
    private void bindViews() {
        addButton = findViewById(R.id.templayer_feild_add);
        fieldNameInput = findViewById(R.id.templayer_feildname);
        aliasInput = findViewById(R.id.templayer_feildalias);
        fieldTypeView = findViewById(R.id.templayer_feildtype);
        lengthInput = findViewById(R.id.templayer_feildlength);
        digitsView = findViewById(R.id.templayer_feildnumberdigits);
        useDictionaryCheck = findViewById(R.id.templayer_usedictionary);
        dictionaryView = findViewById(R.id.templayer_feilddictionary);
        useDictionaryCheck.setOnCheckedChangeListener(dictionaryToggleListener);
        dictionaryListView = findViewById(R.id.templayer_feild_showdiclist);

        fieldNameInput.addTextChangedListener(fieldNameWatcher);
        aliasInput.addTextChangedListener(modifiedWatcher);
        lengthInput.addTextChangedListener(modifiedWatcher);
        aliasInput.setOnFocusChangeListener(aliasFocusListener);

        ImageView reduceView = findViewById(R.id.reduce_arrow_iv);
        ImageView addView = findViewById(R.id.add_arrow_iv);
        serialNoView = findViewById(R.id.xuhao_tv);
        // Only mode 2 has a registered table whose field order can change, so only that mode gets
        // the arrows and the zero-based position.
        if (openStatus == 2) {
            reduceView.setOnClickListener(clickListener);
            addView.setOnClickListener(clickListener);
            TableInfo ti = ConfigManager.getInstance().getTable(tableName);
            int index = ti.getStructure().getFieldList().indexOf(field);
            serialNoView.setText(index + "");
        }
        // Created before populateFields, because loadDictionaryState may fill it straight away.
        dictionaryListAdapter = new FieldListAdapter(getBaseContext(), null, 48, false, 24);
        dictionaryListView.setAdapter(dictionaryListAdapter);

        initViewState();
        populateFields();
    }

    /**
     * Modes 1 and 3 create a field.
     */
    private boolean isCreateMode() {
        return openStatus == 1 || openStatus == 3;
    }

    /**
     * Modes 2 and 4 show an existing field.
     */
    private boolean isViewMode() {
        return openStatus == 2 || openStatus == 4;
    }

    private void populateFields() {
        // Runs before the field's own values are set. For a new string field the length box is
        // empty, so it gets the default 150. For an existing field that default, and the "2" given
        // to doubles, are then overwritten by the stored length and digits.
        setFieldType(fieldType);
        if (field != null) {
            fieldNameInput.setText(field.name);
            // Places the cursor after the last character of the name.
            fieldNameInput.setSelection(Math.max(0, field.name.length()));
            aliasInput.setText(field.alias);
            lengthInput.setText(Integer.toString(field.length));
            digitsView.setText(Integer.toString(field.digits));
            loadDictionaryState();
        }
    }

    /**
     * Mode 1 checks for duplicates in the live table, adds the column and registers it. Mode 2
     * persists the edited field. Mode 3 only adds the field to the in-memory list. Mode 4 saves
     * nothing beyond applyInputsToField, which edits the list element in place because findExistingField
     * returned that same object.
     */
    private boolean saveField() {
        // applyInputsToField writes into field before the duplicate checks run. If a check fails,
        // field keeps the new object, and the next attempt reuses it.
        reportMessage("设置字段属性保存");
        if (!applyInputsToField()) {
            return false;
        }
        switch (openStatus) {
            case 1:
                // The name is checked against the registered table's structure. The alias check in
                // hasFieldAlias compares with exact case.
                if (hasFieldName(field.name)) {
                    Toast.makeText(this, "字段名已存在，请修改后再保存。", Toast.LENGTH_SHORT).show();
                    return false;
                }

                if (hasFieldAlias(field.alias)) {
                    Toast.makeText(this, "字段别名已存在，请修改后再保存。", Toast.LENGTH_SHORT).show();
                    return false;
                }
                addFieldToTable(field);

                // For a spatial table, the map layer's field list also gets a definition, so the
                // open layer knows the new column. The layer definition takes its name, alias,
                // length and digits from the saved field and its code from getFieldTypeCode.
                if (ConfigManager.getInstance().getTable(tableName).isSpatial()) {
                    // This local shadows the member field, which is why the values below are read
                    // through this.field.
                    FieldListImpl field = (FieldListImpl) ((FeatureLayer) MapzoneApplication.getInstance().getGeoMap()
                            .findLayer(tableName)).getSource().getFieldList();
                    FieldDefImpl fdl = new FieldDefImpl();
                    String name = this.field.name;
                    String alias = this.field.alias;
                    int fieldType = getFieldTypeCode(this.field.dataType);
                    int fieldLength = this.field.length;
                    int num = this.field.digits;
                    fdl.setAlias(alias);
                    fdl.setName(name);
                    fdl.setPrecision(fieldType);
                    fdl.setLength(fieldLength);
                    fdl.setDigits(num);
                    field.addField(fdl);
                }

                break;
            case 2:
                // The edited object is saved through the configuration data provider. Its position
                // was already written by the arrow buttons.
                field.save(ConfigManager.getInstance().getDataProvider());
                break;
            case 3:// 字段信息保存到内存暂存
                // Both checks ignore case against the fields already staged in memory.
                if (containsFieldName(CreateLayerActivity.newFields, field.name)) {
                    Toast.makeText(this, "字段名已存在，请修改后再保存。", Toast.LENGTH_SHORT).show();
                    return false;
                }
                if (containsAlias(CreateLayerActivity.newFields, field.alias)) {
                    Toast.makeText(this, "字段别名已存在，请修改后再保存。", Toast.LENGTH_SHORT).show();
                    return false;
                }
                CreateLayerActivity.newFields.add(field);
        }
        return true;
    }

    /**
     * Ignores case. For example, "Area" matches "AREA".
     */
    private boolean containsAlias(List<FieldInfo> fields, String alias) {
        for (FieldInfo fieldInfo : fields) {
            if (fieldInfo.alias.equalsIgnoreCase(alias)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Exact match on the dictionary name. Returns null when no dictionary matches; code must not
     * be null.
     */
    private Dictionary2 findDictionary(String code) {
        for (Dictionary2 dic : ConfigManager.getInstance().getDictionaryManager().getDictionaries()) {
            if (code.equals(dic.getName())) {
                return dic;
            }
        }
        return null;
    }

    /**
     * Finds a row in the system field table whose where clause contains the code and whose
     * relation group is not blank, and uses only the first such row. The group is passed through
     * resolveRelationIndex, so this table gets a group name that is not yet taken at that index.
     */
    private RelationInfo findRelation(String domainCode) {
        DataProvider dp = ConfigManager.getInstance().getDataProvider();
        QueryResult relationInfo = dp.query("SELECT S_RELATIONGROUP,I_RELATIONINDEX FROM "
                + SysTables.FIELD_TABLE + " where S_CODETABLEWHERE like '%" + escapeLiteral(domainCode) + "%' and S_RELATIONGROUP is not null and trim(S_RELATIONGROUP)<>''");
        if (relationInfo != null && relationInfo.getRowCount() > 0) {
            String group = relationInfo.getRow(0).getString("S_RELATIONGROUP");
            String index = relationInfo.getRow(0).getString("I_RELATIONINDEX");
            RelationInfo relation = new RelationInfo();
            relation.group = resolveRelationIndex(dp, group, index);
            relation.index = index;
            return relation;
        }
        return null;
    }

    /**
     * Pairs a relation group with its index, both as text, as read from the system field table.
     */
    public class RelationInfo {
        public String group;
        public String index;
    }

    /**
     * In the registered-table modes 1 and 2 the name is looked up as a table id. In modes 3 and 4
     * the name is kept as it is.
     */
    private String resolveTableName(String tableNameOrId) {
        if (openStatus == 1 || openStatus == 2) {
            TableInfo ti = ConfigManager.getInstance().getTable(tableNameOrId);
            return ti.getTableId();
        } else {
            return tableNameOrId;
        }
    }

    /**
     * Returns false when the table is not registered.
     */
    private boolean hasFieldName(String fieldName) {
        TableInfo tableInfo = ConfigManager.getInstance().findTable(tableName);
        return tableInfo != null && tableInfo.getStructure().getField(fieldName) != null;
    }

    /**
     * Scans getAllFields and compares aliases with exact case, so "Area" and "AREA" count as
     * different.
     */
    private boolean hasFieldAlias(String alias) {
        TableInfo ti = ConfigManager.getInstance().findTable(tableName);
        for (FieldInfo fi : ti.getAllFields()) {
            if (fi.alias.equals(alias)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Ignores case, like containsAlias.
     */
    private boolean containsFieldName(List<FieldInfo> fields, String fieldName) {
        for (FieldInfo fieldInfo : fields) {
            if (fieldInfo.name.equalsIgnoreCase(fieldName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the table's own provider when the table is registered, otherwise the configuration
     * provider. Returns 0 when the query gives no row, so the first id becomes 1. The table name
     * is bracketed, and fieldName is placed in the SQL as it is.
     */
    private int queryMaxValue(String tableName, String fieldName) {
        TableInfo ti = ConfigManager.getInstance().findTable(tableName);
        DataProvider dp = ti != null ? ti.getDataProvider() : ConfigManager.getInstance().getDataProvider();
        QueryResult qr = dp.query("SELECT MAX(" + fieldName + ") FROM [" + tableName + "]");
        if (qr != null && qr.getRowCount() > 0) {
            return qr.getRow(0).getIntAt(0);
        }
        return 0;
    }

    /**
     * A string uses the entered length, so a length of 150 gives VARCHAR(150). Date and datetime
     * values are stored as VARCHAR(50). Unlisted types fall back to VARCHAR of the length.
     */
    private String getSqlType(FieldInfo info) {
        String sqlType;
        switch (info.dataType) {
            case DB_FIELDTYPE_INTEGER:
                sqlType = "INTEGER";
                break;
            case DB_FIELDTYPE_DOUBLE:
                sqlType = "DOUBLE";
                break;
            case DB_FIELDTYPE_STRING:
                sqlType = "VARCHAR(" + info.length + ")";
                break;
            case DB_FIELDTYPE_DATE:
            case DB_FIELDTYPE_DATETIME:
                sqlType = "VARCHAR(50)";
                break;
            default:
                sqlType = "VARCHAR(" + info.length + ")";
        }
        return sqlType;
    }

    /**
     * Parses a filter in the form chooseDictionary writes. For "[C_DOMAINNAME]=''ABC'' AND I_JB=2"
     * it splits at the AND before I_JB, keeping the code's case, takes "ABC" as dictionaryCode and
     * returns "ABC级别=2". An empty filter gives "" and leaves dictionaryCode unchanged.
     */
    private String buildDictionaryText(FieldInfo fi) {
        String text = "";
        String filter = fi.codeTableWhere;
        if (!TextUtils.isEmpty(filter)) {
            // The split is case-insensitive and happens only at an AND followed by I_JB, so a
            // filter without a level stays in one piece.
            String[] array = filter.split("(?i)\\s+AND\\s+(?=I_JB)");
            if (array.length > 0) {
                // The first part must contain "=". The text after it, with every quote removed,
                // becomes the code.
                dictionaryCode = array[0].trim().split("=")[1].replace("'", "");
                text = dictionaryCode;
            }
            if (array.length > 1) {
                // Appends the level clause with I_JB replaced by its display label.
                text += array[1].trim().replace("I_JB", "级别");
            }
        }
        return text;
    }

    private String getTypeLabel(FieldTypes.DbFieldType type) {
        return FieldInfo.getTypeDisplayName(type);
    }

    /**
     * A non-string type unchecks the dictionary box, and that fires the toggle listener. The
     * length default is applied only when the box is empty: 150 for strings and 50 for other
     * types, so switching type keeps a length the user entered. The digits row is shown only for
     * doubles, and is set to "2" each time double is chosen.
     */
    private void setFieldType(FieldTypes.DbFieldType type) {
        this.fieldType = type;
        //修改字段类型以后，把字典项去掉选择
        if (type != FieldTypes.DbFieldType.DB_FIELDTYPE_STRING) {
            useDictionaryCheck.setChecked(false);
        }
        fieldTypeView.setText(getTypeLabel(type));
        if (TextUtils.isEmpty(lengthInput.getText().toString())) {
            if (type == FieldTypes.DbFieldType.DB_FIELDTYPE_STRING) {
                lengthInput.setText(String.valueOf(150));
            } else {
                lengthInput.setText(String.valueOf(50));
            }
        }
        if (type != FieldTypes.DbFieldType.DB_FIELDTYPE_DOUBLE) {
            findViewById(R.id.templayer_numberdigits_ll).setVisibility(View.GONE);
        } else {
            findViewById(R.id.templayer_numberdigits_ll).setVisibility(View.VISIBLE);
            digitsView.setText("2");
        }
    }

    /**
     * Maps each type to the code set on the map layer's field definition. Date, datetime and
     * string return the same value, and unlisted types return 0.
     */
    private static int getFieldTypeCode(FieldTypes.DbFieldType type) {
        switch (type) {
            case DB_FIELDTYPE_BLOB:
                return 9;
            case DB_FIELDTYPE_DATE:
            case DB_FIELDTYPE_DATETIME:
                return 10;
            case DB_FIELDTYPE_DOUBLE:
                return 7;
            case DB_FIELDTYPE_INTEGER:
                return 4;
            case DB_FIELDTYPE_STRING:
                return 10;
            default:
                return 0;
        }
    }

    /**
     * Returns false without changes when the table is not registered; saveField does not check
     * this result. Otherwise it adds the column with its quoted name and SQL type, and registers
     * the field in the system field table. Finally it adds the field to the in-memory structure so
     * that later hasFieldName calls see it.
     */
    private boolean addFieldToTable(FieldInfo field) {
        String tableId = field.tableName;
        String fieldName = field.name;
        String type = getSqlType(field);
        DataProvider dp;
        TableInfo ti = ConfigManager.getInstance().findTable(tableId);
        if (ti == null) {
            return false;
        }
        dp = ti.getDataProvider();
        dp.execute("ALTER TABLE '" + escapeLiteral(tableId) + "' ADD COLUMN " + quoteIdentifier(fieldName) + " " + type);
        // Maps the table name to its registered id, and falls back to the name itself.
        String sysTableId = resolveSysTableId(dp, tableId);
        String sysType = field.getDataTypeName();
        // The new OBJECTID and I_FIELDID are each one more than the current maximum over the whole
        // field table. For example, a highest OBJECTID of 41 gives 42.
        String objectId = Integer.toString(queryMaxValue(SysTables.FIELD_TABLE, "OBJECTID") + 1, 10);
        String id = Integer.toString(queryMaxValue(SysTables.FIELD_TABLE, "I_FIELDID") + 1, 10);
        // The fixed flags record: not auto, not a key, nulls allowed, not read-only, shown.
        dp.execute("INSERT INTO "
                + SysTables.FIELD_TABLE
                + " (OBJECTID,I_VERSION,S_TABLEID,S_FIELDNAME,I_FIELDID,S_FIELDALIASNAME,S_DATATYPE,S_ISAUTO,S_ISKEY,S_ALLOWNULL,S_READONLY,S_CANSHOW)"
                + "  VALUES (" + objectId + ",1,'" + escapeLiteral(sysTableId) + "','" + escapeLiteral(fieldName) + "'," + id + ",'" + field.alias.replace("'", "''") + "','" + escapeLiteral(sysType)
                + "','否','否','是','否','是')");
        field.save(dp);
        ti.getStructure().addField(field);
        return true;
    }

    /**
     * Doubles each single quote, so O'Neil becomes O''Neil. null stays null.
     */
    private static String escapeLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Wraps the name in double quotes and doubles any quote inside it, so a"b becomes "a""b".
     */
    private static String quoteIdentifier(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }


    /**
     * Hides the keyboard first. With no dictionaries it offers to open dictionary management
     * instead of the picker. Otherwise the picker's choice is applied inside a StartupTask, and
     * the picker dialog is closed at the end even when no dictionary was picked.
     */
    public void chooseDictionary(View v) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(fieldNameInput.getWindowToken(), 0);
        List<Dictionary2> dicList = ConfigManager.getInstance().getDictionaryManager().getDictionaries();
        if (dicList.size() <= 0) { // 当前没有字典跳入字典管理界面
            DialogHelper.getInstance();
            DialogHelper.showCancelableMessage(v.getContext(), AppConfig.appName, "当前数据中没有字典！是否进入字典管理页面", false, new DialogHelper.SafeClickListener() {
                @Override
                public void onClickListener_try(View v, Dialog alertDialog) {
                    if (v.getId() == R.id.dialog_sure) {
                        openActivity(DictionaryManagerActivity.class);
                    }
                    alertDialog.dismiss();
                }
            });
            return;
        }
        DictionaryPicker dicPicker = new DictionaryPicker();
        dicPicker.setOnPickListener(new DictionaryPicker.OnPickListener() {
            @Override
            public void onPick(final DialogInterface dialog, final Dictionary2 dic, final String operator, final String level) {
                new StartupTask(StructFieldActivity.this) {
                    @Override
                    public void run_try(Context actContext) throws Exception {
                        setActionInfo("选择字典级别");
                        modified = true;
                        if (dic != null) {
                            dictionary = dic;
                            dictionaryCode = dic.getName();
                            String text = dictionaryCode;
                            // Each pick clears the old level filter and relation before the
                            // operator sets new ones.
                            dictionaryFilter = "";
                            relationTableId = "";
                            relationIndex = "";
                            // An empty operator or level means no level filter; only an existing
                            // relation for this code is reused.
                            if ("空".equals(operator) || "空".equals(level)) {
                                RelationInfo relation = findRelation(dictionaryCode);
                                if (relation != null) {
                                    relationTableId = relation.group;
                                    relationIndex = relation.index;
                                }
                            } else if (operator.equals("等于")) {
                                text += " 第" + level + "级";
                                relationTableId = resolveRelationIndex(ConfigManager.getInstance().getDataProvider(), dic.getName(), level);
                                relationIndex = level;
                                dictionaryFilter = " AND I_JB=" + level;
                            } else if (operator.equals("大于")) {
                                text += " 级别>" + level;
                                dictionaryFilter = " AND I_JB>" + level;
                            } else {
                                text += " 级别>=" + level;
                                dictionaryFilter = " AND I_JB>=" + level;
                            }
                            // The doubled quotes around the code are written as they are.
                            // buildDictionaryText removes them again when the field is reloaded.
                            domainFilter = "[C_DOMAINNAME]=''" + dictionaryCode + "''" + dictionaryFilter;
                            dictionaryText = text;
                            dictionaryView.setText(text);
                            applyDictionary(dictionary);
                        }
                        dialog.dismiss();
                    }
                };
            }
        });
        dicPicker.show(this, dictionaryCode);
    }

    /**
     * Shows every item of the dictionary, whatever level filter was chosen.
     */
    private void applyDictionary(Dictionary2 dic) {
        dictionaryListAdapter.setItems(dic.getItems(), true);
    }

    /**
     * Returns the input unchanged when field is null. Otherwise it tries the input, then adds A, B
     * and so on until no row has this table id, group and index. For example, ABC already taken at
     * index 2 gives ABCA.
     */
    private String resolveRelationIndex(DataProvider dp, String inputGroup, String index) {
        String group = inputGroup;
        if (field != null) {
            String table = field.tableId;
            int letter = 65;
            // 关系组已存在时依次追加 A、B、C…… 后缀
            while (relationExists(dp, table, group, index)) {
                group = inputGroup + (char) letter++;
            }
        }
        return group;
    }

    /**
     * The index is placed in the SQL unquoted, so it must be numeric text.
     */
    private boolean relationExists(DataProvider dp, String table, String group, String index) {
        QueryResult qr = dp.query("SELECT * FROM " + SysTables.FIELD_TABLE + " where S_TABLEID='" + escapeLiteral(table)
                + "' and S_RELATIONGROUP='" + escapeLiteral(group) + "' and I_RELATIONINDEX=" + index);
        return qr != null && qr.getRowCount() > 0;
    }

    /**
     * Looks the table name up in the data registration table. Returns the name unchanged when no
     * row is found.
     */
    private String resolveSysTableId(DataProvider dp, String tableNameOrId) {
        QueryResult qr = dp.query("SELECT S_TABLEID FROM FL_SYS_DATAREG WHERE S_TABLENAME='" + escapeLiteral(tableNameOrId) + "'");
        if (qr != null && qr.getRowCount() > 0) {
            CheckErrorRecord records = qr.getRow(0);
            if (records != null) {
                return records.getStringAt(0);
            }
        }
        return tableNameOrId;
    }

    /**
     * Keeps the input order, so each label position matches its type.
     */
    private ArrayList<String> toTypeLabels(ArrayList<DbFieldType> types) {
        ArrayList<String> list = new ArrayList<String>();
        for (FieldTypes.DbFieldType type : types) {
            list.add(getTypeLabel(type));
        }
        return list;
    }

    /**
     * The popup's position indexes types, because the labels were built from that same list.
     */
    public void chooseFieldType(View v) {
        final ArrayList<DbFieldType> types = getFieldTypes();
        ArrayList<String> lables = toTypeLabels(types);
        PopupSelector popup = new PopupSelector(this, 5, v, lables, null, new ItemClickListener() {
            @Override
            public void onItemClick_try(AdapterView<?> parent, View view, int position, long id) {
                modified = true;
                setFieldType(types.get(position));
            }
        });
        popup.show();
    }

    /**
     * Offers 1 to 8 decimal digits; the choice is stored as text in digitsView.
     */
    public void chooseFieldNumberdigits(View v) {
        final ArrayList<String> digits = new ArrayList<>();
        for (int i = 1; i < 9; i++) {
            digits.add(i + "");
        }
        PopupSelector popup = new PopupSelector(this, 5, v, digits, null, new ItemClickListener() {
            @Override
            public void onItemClick_try(AdapterView<?> parent, View view, int position, long id) {
                modified = true;
                digitsView.setText(digits.get(position));
            }
        });
        popup.show();
    }

    /**
     * Unlisted types map to the string column type.
     */
    public FieldTypes.ColumnType toColumnType(DbFieldType type) {
        FieldTypes.ColumnType cfield_type;
        switch (type) {
            case DB_FIELDTYPE_INTEGER: {
                cfield_type = FieldTypes.ColumnType.FIELD_TYPE_INTEGER;
                break;
            }
            case DB_FIELDTYPE_DOUBLE: {
                cfield_type = FieldTypes.ColumnType.FIELD_TYPE_DOUBLE;
                break;
            }
            case DB_FIELDTYPE_STRING: {
                cfield_type = FieldTypes.ColumnType.FIELD_TYPE_STRING;
                break;
            }
            case DB_FIELDTYPE_DATE: {
                cfield_type = FieldTypes.ColumnType.FIELD_TYPE_DATE;
                break;
            }
            case DB_FIELDTYPE_TIME: {
                cfield_type = FieldTypes.ColumnType.FIELD_TYPE_TIME;
                break;
            }
            case DB_FIELDTYPE_DATETIME: {
                cfield_type = FieldTypes.ColumnType.FIELD_TYPE_DATE_AND_TIME;
                break;
            }
            case DB_FIELDTYPE_BLOB: {
                cfield_type = FieldTypes.ColumnType.FIELD_TYPE_BLOB;
                break;
            }
            default: {
                cfield_type = FieldTypes.ColumnType.FIELD_TYPE_STRING;
            }
        }
        return cfield_type;
    }


    // 重写返回键事件
    @Override
    protected boolean isBackIntercepted() {
        confirmExit();
        return false;
    }

    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        super.onInitialize(savedInstanceState);
        setContentView(R.layout.activity_structfield_content);
        reportMessage("执行字段属性");
        readIntent();
        initTitleBar();
        bindViews();
        modified = false;
        RunLogger.log("StructFieldActivity，执行字段属性");
    }


    @Override
    protected void onSafeDestroy() throws Exception {
        super.onSafeDestroy();
    }

    public void chooseFieldNumberDigits(View v) {
    }
}
