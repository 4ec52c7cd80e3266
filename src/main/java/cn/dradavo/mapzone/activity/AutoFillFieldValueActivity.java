/*
 * Edits one auto-fill rule for a field of a layer: the rule bean comes from the intent or is
 * created new, one spinner picks the target field, another picks the fill method, and a fragment
 * for that method is swapped into the content area. Both spinners share one listener that writes
 * into fillBean and calls applyFillType, which shows the matching fragment only after a field name
 * is set. On save, the visible fragment's config is copied into the bean, checked, then added to
 * or replaced in the layer's auto-fill list. loadIntentExtras must run before initView, because
 * initView reads layerName, fillBean and isNewBean.
 */
package cn.dradavo.mapzone.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.map.layer.FeatureLayer;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.common2.AppConfig;
import cn.dradavo.mapzone.fragment.AutoFillConstFragment;
import cn.dradavo.mapzone.fragment.CrossLayerFillFragment;
import cn.dradavo.mapzone.fragment.PresetValueFragment;
import cn.dradavo.mapzone.fragment.query.QueryFilterFragment;

import com.draderio.data.core.bean.AutoFillBean;
import com.draderio.core.config.bean.CrossLayerConfig;
import com.draderio.core.config.bean.FillConfig;
import com.draderio.core.config.bean.FixedValueConfig;
import com.draderio.core.config.bean.PresetValueConfig;
import com.draderio.core.data.autofill.AutoFillContent;
import com.draderio.core.data.table.ConfigManager;
import com.draderio.core.data.table.FieldInfo;
import com.draderio.base.data.table.LayerFieldInfo;
import com.draderio.base.data.table.LayerFieldSet;
import com.draderio.core.data.table.TableInfo;
import com.draderio.core.data.type.CONST_MzFieldType;
import com.draderio.data.structure.fill.CrossLayerFill;
import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.common.RunLogger;
import com.calvira.dradavo.task2.SafeClickListener;
import com.calvira.dradavo.task2.SafeItemSelectedListener;
import com.calvira.dradavo.view.DialogHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Holds the rule being edited in fillBean and tracks the displayed method fragment in
 * currentFragment, so the save and back paths can read its config.
 */
public class AutoFillFieldValueActivity extends MzTitleBarActivity {
    private String layerName;
    private String layerAlias;
    private Spinner spinnerField;
    /**
     * The fragment now in the content container, or null when fill type 0 is chosen or no field is
     * set yet; getCurrentFragmentConfig and isFragmentModified read it.
     */
    private Fragment currentFragment;
    /**
     * Cached per field; the field listener sets it to null because it is built with the selected
     * field name.
     */
    private AutoFillConstFragment fixedValueFragment;
    private CrossLayerFillFragment crossLayerFragment;
    private PresetValueFragment presetValueFragment;
    /**
     * True when the intent carried no bean; this makes persistFillBean append instead of replace,
     * and makes buildFieldList hide every field that already has a rule.
     */
    private boolean isNewBean = false;
    /**
     * Sticky: once set by a field or type change or by a fragment's change flag, it stays true for
     * the life of the activity.
     */
    private boolean modified = false;

    /**
     * Shared by the field spinner and the type spinner; the class of the selected item tells which
     * spinner fired.
     */
    private SafeItemSelectedListener itemSelectedListener = new SafeItemSelectedListener() {
        @Override
        public void onItemSelected_try(AdapterView<?> parent, View view, int position, long id) {
            Object item = parent.getAdapter().getItem(position);
            if (item instanceof FieldItem) {
                setActionInfo("属性自动填写设置字段");
                FieldItem fieldItem = (FieldItem) item;
                applyFieldName(fieldItem.name);
                // Drops the field-bound fragments so the applyFillType call below rebuilds them
                // for the new field; the preset fragment is kept.
                fixedValueFragment = null;
                crossLayerFragment = null;
                // Re-applies the current type so the content area matches the new field, or shows
                // the first fragment once a field is chosen.
                applyFillType(fillBean.getFillType());
            } else if (item instanceof FillTypeItem) {
                setActionInfo("属性自动填写设置填写方式");
                FillTypeItem typeItem = (FillTypeItem) item;
                applyFillType(typeItem.type);
                // The type is stored even without a field, but applyFillType shows no fragment
                // until a field exists, so the user is told why nothing appeared.
                if (TextUtils.isEmpty(fillBean.getFieldName())) {
                    Toast.makeText(view.getContext(), "请先选择一个自动填写字段", Toast.LENGTH_LONG)
                            .show();
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    /**
     * Index of the edited bean in the layer's auto-fill list; -1 when the intent carried none.
     */
    private int position;

	/**
	 * Whether this layer offers the cross-layer method; it changes both the type spinner's items
	 * and the index mapping in getFillTypeIndex.
	 */
	private boolean crossLayerAllowed;

	private AutoFillBean fillBean;

	/**
	 * Used as a set of field names that already have an auto-fill rule on this layer; an empty map
	 * when the layer has no field info.
	 */
	private HashMap<String, Boolean> getUsedFields() {
        RunLogger.log("");
        HashMap<String, Boolean> usedFields = new HashMap<String, Boolean>();
        LayerFieldSet layerFieldInfo = findLayerConfig(layerName);
        if (layerFieldInfo != null) {
            List<AutoFillBean> fillItems = layerFieldInfo.getAutoFillBeans();
            for (AutoFillBean item : fillItems) {
                usedFields.put(item.getFieldName(), true);
            }
        }
        return usedFields;
    }

    /**
     * Asks the visible fragment for its edited config; null when no fragment is shown, which
     * validation later reports as a missing fill method.
     */
    private FillConfig getCurrentFragmentConfig() {
        RunLogger.log("");
        if (currentFragment != null) {
            if (currentFragment instanceof AutoFillConstFragment) {
                return ((AutoFillConstFragment) currentFragment).getFillContent();
            } else if (currentFragment instanceof CrossLayerFillFragment) {
                return ((CrossLayerFillFragment) currentFragment).saveSelection();
			} else if (currentFragment instanceof PresetValueFragment) {
				return ((PresetValueFragment) currentFragment).getPresetConfig();
			}
		}
        return null;
    }

	/**
	 * Lists the layer's fields as spinner items, skipping names in
	 * QueryFilterFragment.excludedFields by upper-case match, and puts a placeholder with an empty
	 * name first.
	 */
	private ArrayList<FieldItem> buildFieldOptions() {
        RunLogger.log("");
        ArrayList<FieldItem> fieldOptions = new ArrayList<>();
        TableInfo layerPropertyInfo = ConfigManager.getInstance().getTableInfo(layerName);
        if (layerPropertyInfo != null) {
			for (FieldInfo item : layerPropertyInfo.getFields()) {
				// 过滤某些特殊字段
				String name = item.name.toUpperCase();
				ArrayList<String> filterNames = QueryFilterFragment.excludedFields;
				if (filterNames != null) {
					if (filterNames.contains(name.toUpperCase())) {
						continue;
					}
				}
                fieldOptions.add(new FieldItem(item.name, item.toString()));
            }
        }
        // The placeholder sits at index 0, which indexOfField falls back to, and its empty name
        // makes getSelectedFieldName and applyFillType treat the field as unset.
        fieldOptions.add(0, new FieldItem("", "选择字段"));
        return fieldOptions;
    }

    /**
     * Maps the stored type code to its spinner position, which shifts when the cross-layer item is
     * absent; e.g. with crossLayerAllowed false the items are select, fixed, preset, so type 4
     * gives index 2 instead of 3. Unknown codes give 0.
     */
    private int getFillTypeIndex() {
        int index = 0;
        switch (fillBean.getFillType()) {
            case 0:// 默认待选中
                index = 0;
                break;
            case 1:// 跨图层获取
                if (crossLayerAllowed) {
                    index = 1;
                } else {
                    index = 0;
				}
                break;
            case 2:// 固定值
                if (crossLayerAllowed) {
                    index = 2;
                } else {
                    index = 1;
				}
                break;
            case 4:// 预设值
                if (crossLayerAllowed) {
                    index = 3;
                } else {
                    index = 2;
				}
				break;
        }
        return index;
    }

    /**
     * Passes the stored config on only when it is an AutoFillContent, so a config of another
     * method is not shown in this fragment.
     */
    private AutoFillConstFragment getFixedValueFragment() {
        if (fixedValueFragment == null) {
            FillConfig fillConfig = fillBean.getFillConfig();
            AutoFillContent bean = null;
            if (fillConfig != null) {
                if (fillConfig instanceof AutoFillContent) {
                    bean = (AutoFillContent) fillConfig;
                }
            }
            fixedValueFragment = AutoFillConstFragment.newInstance(layerName, getSelectedFieldName(), bean);
        }
        return fixedValueFragment;
    }

    /**
     * Created once; reuses the stored config only when it is a CrossLayerFill.
     */
    private CrossLayerFillFragment getCrossLayerFragment() {
        RunLogger.log("");
        if (crossLayerFragment == null) {
            FillConfig fillConfig = fillBean.getFillConfig();
            CrossLayerFill bean = null;
            if (fillConfig != null) {
                if (fillConfig instanceof CrossLayerFill) {
					bean = (CrossLayerFill) fillConfig;
				}
            }
            crossLayerFragment = CrossLayerFillFragment.newInstance(bean, layerName);
        }
        return crossLayerFragment;
    }

    /**
     * Built from the stored config when it is a PresetValueConfig, otherwise with null; it does
     * not depend on the selected field.
     */
    private Fragment getPresetValueFragment() {
		if (presetValueFragment == null) {
			PresetValueConfig bean = null;
			if (fillBean.getFillConfig() instanceof PresetValueConfig) {
				bean = (PresetValueConfig) fillBean.getFillConfig();
			}
			presetValueFragment = PresetValueFragment.newInstance(bean);
		}
		return presetValueFragment;
	}
	
    /**
     * Returns the empty string when nothing or a non-field item is selected.
     */
    private String getSelectedFieldName() {
        RunLogger.log("");
        Object selectedItem = spinnerField.getSelectedItem();
        return selectedItem != null && selectedItem instanceof FieldItem ? ((FieldItem) selectedItem).name : "";
    }

	/**
	 * Fills layerName, position and fillBean from the intent, then works out a display alias from
	 * the map layer, or from the layer config when the map has no such layer.
	 */
	private String loadIntentExtras() {
		Intent intent = getIntent();
		layerName = intent.getStringExtra("layerName");
		// 获取intent中的”position”的数据，若没有，赋予-1
		position = intent.getIntExtra("position", -1);
		Serializable serializable = intent.getSerializableExtra("fillBean");
		if (serializable != null) {
			fillBean = (AutoFillBean) serializable;
		} else {
			// 新建
			isNewBean = true;
			fillBean = new AutoFillBean();
		}
		// Stays equal to layerName when the name is empty, so the title still has a value.
		layerAlias = layerName;
		if (!TextUtils.isEmpty(layerAlias)) {
            FeatureLayer featureLayer = MapzoneApplication.getInstance().getGeoMap().getLayer(layerName);
			if (featureLayer != null) {
				layerAlias = featureLayer.getLayerName();
			} else {
				layerAlias = ConfigManager.getInstance().getLayerProperty(layerName).getAlias();
			}
		}
		return layerName;
	}

	/**
	 * Asks the fixed-value and cross-layer fragments for their own change flags; the preset
	 * fragment is not consulted here.
	 */
	private boolean isFragmentModified() {
        if (!modified && currentFragment != null) {
            if (currentFragment instanceof AutoFillConstFragment) {
                if (((AutoFillConstFragment) currentFragment).isChanged()) {
                    modified = true;
                }
            } else if (currentFragment instanceof CrossLayerFillFragment) {
                if (((CrossLayerFillFragment) currentFragment).hasChanges()) {
                    modified = true;
                }
            }
        }
        return modified;
	}

	/**
	 * 执行保存，前提条件，界面数据完整且没有歧义
	 */
	private boolean trySave() {
        // The fragment config replaces any config the bean already held, even with null when no
        // fragment is shown.
        FillConfig fillConfig = getCurrentFragmentConfig();
        // 设置属性自动填写的值
        fillBean.setFillConfig(fillConfig);
        if (fillBean.hasError()) {
			String error = validateFillBean(fillBean);
			Toast.makeText(getBaseContext(), "保存失败！" + error, Toast.LENGTH_LONG).show();
			return false;
		} else {
			// A type mismatch does not block saving: it returns false at once and the dialog's
			// confirm button saves and finishes on its own.
			if (checkCrossLayerConsistency(fillBean) < 0) {
				String title = AppSettings.getInstance().getCurrentProject();
				DialogHelper.getInstance();
				DialogHelper.showCancelableMessage(this, title, "跨图层获取目标字段和源字段的类型不一致，有可能会导致保存和显示出错，是否继续保存？", false, new DialogHelper.SafeClickListener() {

					@Override
					public void onClickListener_try(View v, Dialog dlg) {
						if (v.getId() == R.id.dialog_sure) {
							setActionInfo("跨图层字段值保存");
							persistFillBean(fillBean);
							finish();
						}
						dlg.dismiss();
					}
				});
				// False here stops the caller's finish; the dialog handles finishing if the user
				// confirms.
				return false;
			}
			persistFillBean(fillBean);
		}
		return true;
	}

	/**
	 * Returns null when the config manager knows no table by this name.
	 */
	private LayerFieldInfo findLayerConfig(String layerName) {
        RunLogger.log("");
        TableInfo layerProInfo = ConfigManager.getInstance().getTableInfo(layerName);
        if (layerProInfo != null) {
            return layerProInfo.getLayerFieldInfo();
        }
        return null;
    }

	/**
	 * Compares ignoring case, so changing only the case of the name does not mark the rule
	 * modified, but the new spelling is still stored.
	 */
	private void applyFieldName(String fieldName) {
        RunLogger.log("");
        if (!fieldName.equalsIgnoreCase(fillBean.getFieldName())) {
            modified = true;
        }
        fillBean.setFieldName(fieldName);
    }

    /**
     * Listeners are attached only after both initial selections are set, then applyFillType shows
     * the fragment for the loaded rule.
     */
    private void initView() {
        spinnerField = (Spinner) findViewById(R.id.sp_field_list_auto_fill_field);
		ArrayList<FieldItem> fieldItems = buildFieldList(isNewBean);
        ArrayAdapter<FieldItem> adapterField = new ArrayAdapter<FieldItem>(context, R.layout.item_spinner_query, fieldItems);
        adapterField.setDropDownViewResource(R.layout.item_spinner_query);
        spinnerField.setAdapter(adapterField);

        List<FillTypeItem> fillTypeItems = new ArrayList<FillTypeItem>();
        fillTypeItems.add(new FillTypeItem("选择填写方式", 0));
		// Read before the type list is built, so the list and getFillTypeIndex agree on whether
		// the cross-layer item exists.
		crossLayerAllowed = ConfigManager.getInstance().getLayerProperty(layerName).isCrossLayerEnabled();
		if (crossLayerAllowed) {
			fillTypeItems.add(new FillTypeItem("跨图层获取", 1));
        }
        fillTypeItems.add(new FillTypeItem("固定值", 2));
        fillTypeItems.add(new FillTypeItem("预设值", 4));

        Spinner spinnerType = (Spinner) findViewById(R.id.sp_fill_type_auto_fill_field);
        ArrayAdapter<FillTypeItem> adapterType = new ArrayAdapter<FillTypeItem>(context, R.layout.item_spinner_query, fillTypeItems);
        adapterType.setDropDownViewResource(R.layout.item_spinner_query);
        spinnerType.setAdapter(adapterType);
        // For a new bean the field name is unset, so the placeholder at 0 is selected.
        int itemIndex = indexOfField(fieldItems, fillBean.getFieldName());
        spinnerField.setSelection(itemIndex, true);
        spinnerType.setSelection(getFillTypeIndex(), true);
        spinnerType.setOnItemSelectedListener(itemSelectedListener);
        spinnerField.setOnItemSelectedListener(itemSelectedListener);
        applyFillType(fillBean.getFillType());
		}

	/**
	 * Returns true to consume the back press only when something changed; the dialog then saves
	 * and finishes on confirm, or finishes without saving on cancel.
	 */
	@Override
	protected boolean isBackIntercepted() {
		Log.i("TAG", "keycodeBack");
		boolean pass = isFragmentModified() ? true : false;
        if (pass) {

            DialogHelper.getInstance();
            DialogHelper.showCancelableMessage(this, AppConfig.appName
                    , "是否保存当前修改的内容？", false, new DialogHelper.SafeClickListener() {

						@Override
						public void onClickListener_try(View v, Dialog dlg) {
							if (v.getId() == R.id.dialog_sure) {
								// If saving fails, the dialog stays open so the user can fix the
								// input or cancel.
								if (trySave()) {
									Toast.makeText(v.getContext(), "保存成功", Toast.LENGTH_LONG).show();
									dlg.dismiss();
									finish();
								}
							} else if (v.getId() == R.id.dialog_cancel) {
								dlg.dismiss();
								finish();
                    }
                }
            });
        }
		return pass;
	}

	/**
	 * commitNow attaches the fragment before returning, so a later getCurrentFragmentConfig call
	 * sees it in place.
	 */
	private void showFragment2(Fragment fragment) {
        currentFragment = fragment;
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fl_content_auto_fill_field_value, fragment);
        fragmentTransaction.commitNow();
    }

	/**
	 * Appends for a new rule; otherwise replaces the entry at position only when the list is
	 * longer than position. With no layer field info nothing is stored and no toast appears.
	 */
	private void persistFillBean(AutoFillBean fillBean) {
        RunLogger.log("");
        LayerFieldSet layerFieldInfo = findLayerConfig(layerName);
        if (layerFieldInfo != null) {
            if (isNewBean) {
                layerFieldInfo.addAutoFillBean(fillBean);
            } else {
                List<AutoFillBean> fillItems = layerFieldInfo.getAutoFillBeans();
                if (fillItems.size() > position) {
                    fillItems.set(position, fillBean);
                }
            }
            Toast.makeText(getBaseContext(), "保存成功", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Always stores the type, but shows or removes a fragment only when a field name is set.
	 */
	private void applyFillType(int fillType) {
		RunLogger.log("");
		if (fillType != fillBean.getFillType())
			modified = true;
		fillBean.setFillType(fillType);
		if (TextUtils.isEmpty(fillBean.getFieldName()))
			return;
		
		switch (fillType) {
			case 0:// 默认待选中
				// Uses an asynchronous commit, unlike showFragment2, and clears currentFragment so
				// saving reads a null config.
				if (currentFragment != null) {
					FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
					fragmentTransaction.remove(currentFragment);
					fragmentTransaction.commit();
					currentFragment = null;
				}
				break;
			case 1:// 跨图层获取
				showFragment2(getCrossLayerFragment());
				break;
			case 2:// 固定值
				showFragment2(getFixedValueFragment());
				break;
			case 4:// 预设值
				showFragment2(getPresetValueFragment());
				break;
		}
	}

	/**
	 * Drops fields that already have a rule; when editing, the bean's own field stays so it can
	 * remain selected. Walking from the end keeps the indexes of unvisited items valid after each
	 * removal.
	 */
	private ArrayList<FieldItem> buildFieldList(boolean isNew) {
        ArrayList<FieldItem> fieldItems = buildFieldOptions();
        HashMap<String, Boolean> usedFields = getUsedFields();

		for (int i = fieldItems.size() - 1; i >= 0; i--) {
			FieldItem item = fieldItems.get(i);
			if (usedFields.containsKey(item.name)) {
				if (isNew || !fillBean.getFieldName().equalsIgnoreCase(item.name)) {
					fieldItems.remove(i);
                }
			}
        }
        return fieldItems;
    }

    /**
     * The layout is set before loadIntentExtras and initView, which look up views and read the
     * intent fields.
     */
    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        super.onInitialize(savedInstanceState);
        setContentView(R.layout.activity_auto_fill_field_value);
        reportMessage("属性自动填写（" + layerAlias + ")界面初始化");
		loadIntentExtras();
		setTitle("属性自动填写（" + layerAlias + ")");
		addTextMenuItem("确定", new SafeClickListener() {
			@Override
			public void onClick_try(View v) throws Exception {
				if (trySave()) {
					finish();
				}
        	}
    	});
        initView();
    }

	/**
	 * Builds the message shown when the bean reports an error, checking the field, then the type,
	 * then the config; it returns the empty string when none of these checks finds a problem.
	 */
	private String validateFillBean(AutoFillBean fillBean) {
		RunLogger.log("");
		String textError = "";
		// 检查一下数据完整性
		if (TextUtils.isEmpty(fillBean.getFieldName())) {// 检查字段名称
			textError = "请选择自动填写的字段";
		} else if (fillBean.getFillType() == 0) {// 检查填写方式
			textError = "请选择一种填写方式";
		} else {
			FillConfig config = fillBean.getFillConfig();
			if (config == null) {
				textError = "请选择一种填写方式";
			} else {
				if (config instanceof FixedValueConfig) {// 检查固定值
					FixedValueConfig constBean = (FixedValueConfig) config;
					if (TextUtils.isEmpty(constBean.getValue()))
						textError = "请填写固定值的值";
				} else if (config instanceof CrossLayerConfig) {// 检查跨图层获取bean
					CrossLayerConfig crossBean = (CrossLayerConfig) config;
					if (TextUtils.isEmpty(crossBean.getLayerName())) {
						textError = "请选择跨图层获取的图层";
					} else if (TextUtils.isEmpty(crossBean.getFieldName())) {
						textError = "请选择跨图层获取的字段";
					}
				}
			}
		}
		return textError;
	}

	/**
	 * Case-insensitive search; e.g. items ["", "A", "B"] with name "b" stop at i = 2. An empty
	 * name, or no match, gives 0, the placeholder.
	 */
	public int indexOfField(ArrayList<FieldItem> fieldItems, String fieldName) {
		RunLogger.log("");
		int i = 0;
		if (!TextUtils.isEmpty(fieldName)) {
			// 从开始算
			for (FieldItem item : fieldItems) {
				if (item.name.equalsIgnoreCase(fieldName)) {
					break;
				}
				++i;
			}
			// 超过了最大值，就选择0为默认值
			if (i >= fieldItems.size()) {
				// The loop ran past the end without a match, so i equals the list size here.
				i = 0;
			}
		}
		return i;
	}

	/**
	 * Returns -1 when a cross-layer rule copies from a source field whose type differs from the
	 * target field's type, and 0 for every other rule.
	 */
	private int checkCrossLayerConsistency(AutoFillBean item) {
		RunLogger.log("");
		if (item.getFillType() == 1) {
			LayerFieldInfo layerFieldInfo = findLayerConfig(layerName);
			CONST_MzFieldType targetFieldType = layerFieldInfo.getField(item.getFieldName()).getFieldType();
			FillConfig fillConfig = item.getFillConfig();
			if (fillConfig instanceof CrossLayerConfig) {
				CrossLayerConfig crossLayer = (CrossLayerConfig) fillConfig;
				LayerFieldInfo sourceLayerInfo = findLayerConfig(crossLayer.getLayerName());
				CONST_MzFieldType sourceFieldType = sourceLayerInfo.getField(crossLayer.getFieldName()).getFieldType();
				if (targetFieldType != sourceFieldType)
					return -1;
			}
		}
		return 0;
	}

	/**
	 * Spinner item for a fill method; the adapter shows the label through toString, and type is
	 * the code stored in the bean (0, 1, 2 or 4).
	 */
	static class FillTypeItem {
		public FillTypeItem(String label, int type) {
			this.label = label;
			this.type = type;
		}

		public String label;
		public int type = 0;

		@Override
		public String toString() {
			return label;
		}
	}
	
	/**
	 * Spinner item for a field: name is what the bean stores, alias is what the spinner shows.
	 */
	static class FieldItem {
		public String name;
		public String alias;

		public FieldItem(String name, String alias) {
			this.name = name;
			this.alias = alias;
		}

		@Override
		public String toString() {
        // Falls back to the name when no alias was given.
        return alias == null ? name : alias;
    }
}
}
