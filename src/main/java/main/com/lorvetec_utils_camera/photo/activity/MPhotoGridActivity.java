/*
 * Shows a feature's attached photos inside one swappable content fragment. onInitialize sets the
 * layout, reads the intent extras and registers a delete receiver, then applies defaultShowMode to
 * choose a list or grid fragment. The sort menu runs later options through the same
 * applySortOption path. openPhotoEditor gives photos to a listener from the current selection, the
 * preloaded list, or an asynchronous load, in that order. Broadcasts on "groupListen" remove
 * deleted items from both the current fragment and the cached photoList. When the table config has
 * photo key fields, a static groupKeyProvider derives group keys from file names until
 * onSafeDestroy clears it.
 */
package main.com.mapzone_utils_camera.photo.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.FragmentTransaction;

import com.lorvetec_utils_camera.R;
import com.draderio.core.data.table.ConfigManager;
import com.draderio.base.data.table.LayerFieldInfo;
import com.draderio.base.util.AppFlags;
import com.calvira.dradavo.task2.SafeClickListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import main.com.mapzone_utils_camera.adapter.MediaAdapter;
import main.com.mapzone_utils_camera.model.MediaItem;
import main.com.mapzone_utils_camera.download.AdjunctConstants;
import main.com.mapzone_utils_camera.download.DeviceUtil;
import main.com.mapzone_utils_camera.photo.SelectionHolder;
import main.com.mapzone_utils_camera.gallery.loader.PhotoDataSource;
import main.com.mapzone_utils_camera.fragment.BaseMediaFragment;
import main.com.mapzone_utils_camera.fragment.PhotoGridFragment;
import main.com.mapzone_utils_camera.fragment.PhotoListFragment;
import main.com.mapzone_utils_camera.gallery.selection.MediaSelection;
import main.com.mapzone_utils_camera.photo.view.SortPopupMenu;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 属性附件编辑窗体
 * 支持多种排序模式
 */

public class MPhotoGridActivity extends CameraBaseActivity {

    /**
     * 显示照片样式可配置
     * 默认 "按时间分组显示"
     */
    public static String defaultShowMode = "\u6309\u65f6\u95f4\u5206\u7ec4\u663e\u793a";
    /**
     * Static, so it applies to every instance, and initView reads it only once. When false, the
     * sort button gets no listener and its visibility is left as the layout sets it.
     */
    public static boolean showSortButton = true;

    /**
     * Defaults to "" when the extra is absent, and is only used for asynchronous loading when no
     * list was preloaded.
     */
    private String photoDir;
    /**
     * An empty value skips building groupKeyProvider in onInitialize. It is also passed to both
     * loaders.
     */
    private String tableName;
    private String mzguid;
    /**
     * Set by setupColumns before any fragment or data source is created. It is 6 or 4.
     */
    private int columnCount;

    /**
     * Assigned in replaceFragment as soon as the transaction is committed. The receiver and
     * showGridFragment act on whatever it holds.
     */
    private BaseMediaFragment currentFragment;
    /**
     * Created lazily by getPhotoManager and released in onSafeDestroy.
     */
    private PhotoDataSource photoDataSource;
    /**
     * 照片列表
     */
    private ArrayList<MediaItem> photoList = null;


    /**
     * Read from the intent and only forwarded to the sort menu to configure it.
     */
    private boolean albumMode = false;

    // 点击监听器
    private SafeClickListener clickListener = new SafeClickListener() {

        @Override
        public void onClick_try(View v) {
            // Routes by view id: the back button closes the activity and the sort button opens the
            // menu. Other ids are ignored.
            if (v.getId() == R.id.photo_activity_back) {
                finish();
            } else if (v.getId() == R.id.im_sort_camera_photo) {
                showSortMenu();
            }
        }
    };

    // 广播监听器 - 用于照片删除和刷新
    private BroadcastReceiver groupReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The action extra selects a bulk delete by list positions or a single delete by item
            // id. Any other value does nothing.
            int flag = intent.getIntExtra(AdjunctConstants.KEY_ACTION, -1);
            if (AdjunctConstants.ACTION_DELETE_POSITIONS == flag) {
                Bundle b = intent.getExtras();
                if (b != null) {
                    // Unchecked cast of the serialized positions. An empty or missing list returns
                    // before anything is changed.
                    ArrayList<Integer> imps = (ArrayList<Integer>)
                            b.getSerializable("feature_photo_list");

                    if (imps == null || imps.isEmpty()) {
                        return;
                    }

                    // Wraps each position in an ItemTag so the fragment can update by position.
                    List<MediaAdapter.ItemTag> tags = new ArrayList<>();
                    for (Integer id : imps) {
                        MediaAdapter.ItemTag tag = new MediaAdapter.ItemTag();
                        tag.position = id;
                        tags.add(tag);
                    }

                    // The raw list of deleted attachments goes to the fragment unchanged.
                    ArrayList deleteList = (ArrayList) b
                            .getSerializable("delete_adjunct_list");

                    currentFragment.deleteItems(deleteList);
                    currentFragment.updateItems(tags);

                    // Only runs when the intent preloaded a list. Otherwise the fragment's own
                    // data is the only copy.
                    if (photoList != null) {
                        int i = 0;
                        for (MediaAdapter.ItemTag tag : tags) {
                            // Each removal shifts later items left by one, so the count already
                            // removed is subtracted. For ascending positions [2,5], index 2 is
                            // removed, then index 4, which originally held position 5.
                            photoList.remove(tag.position - i);
                            i++;
                        }
                    }
                }
            } else if (AdjunctConstants.ACTION_DELETE_ID == flag) {
                // A missing id yields -1, which is skipped.
                int imp = intent.getIntExtra(AdjunctConstants.KEY_ITEM_ID, -1);
                if (imp != -1) {
                    currentFragment.removeItem(imp);
                    if (photoList != null) {
                        // Scans from the end and removes only the first match found, so at most
                        // one item leaves the cached list.
                        for (int i = photoList.size() - 1; i >= 0; i--) {
                            if (photoList.get(i).getId() == imp) {
                                photoList.remove(i);
                                break;
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * 设置分组显示的列数
     */
    private void setupColumns() {
        // App type 2 gets 6 columns; every other type gets 4.
        if (AppFlags.getAppType() == 2) {
            columnCount = 6;
        } else {
            columnCount = 4;
        }

        // The shared column count is seeded only while it is still -1, so a value stored earlier
        // wins over this default.
        if (DeviceUtil.getColumnCount() == -1) {
            DeviceUtil.setColumnCount(columnCount);
        }
    }

    /**
     * 读取Intent传递的参数
     */
    private void readIntentExtras2() {
        // Runs before anything loads, so the loader's extension setup is in place first.
        PhotoFileLoader.initExtensions();

        // 设置分组显示列数
        setupColumns();

        // 读取Intent参数
        Bundle b = getIntent().getExtras();
        photoDir = b.getString(AdjunctConstants.KEY_PHOTO_DIR, "");
        tableName = b.getString("tableName", "");
        mzguid = b.getString("mzguid", "");
        albumMode = b.getBoolean(AdjunctConstants.KEY_ALBUM_MODE, false);
        // Stays null when the extra is absent. That null makes openPhotoEditor load asynchronously
        // instead of returning this list.
        photoList = (ArrayList<MediaItem>) b.getSerializable("feature_photo_list");

        // 注册广播接收器
        registerGroupReceiver();
    }

    private void registerGroupReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("groupListen");
        // From API 33, the receiver is registered as not exported, so only broadcasts from this
        // app reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(groupReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(groupReceiver, intentFilter);
        }
    }

    /**
     * 显示排序菜单
     */
    private void showSortMenu() {
        // Maps each menu item id to one of the option strings that applySortOption switches on.
        // Unknown ids do nothing.
        SortPopupMenu.SortSelectListener listener = new SortPopupMenu.SortSelectListener() {
            @Override
            public void onSortSelected(int id) {
                if (id == R.id.ll_show_photo_group) {
                    // 按时间分组显示
                    applySortOption("\u6309\u65f6\u95f4\u5206\u7ec4\u663e\u793a");
                } else if (id == R.id.ll_show_photo_group_custom) {
                    // 自定义分组显示
                    applySortOption("\u81ea\u5b9a\u4e49\u5206\u7ec4\u663e\u793a");
                } else if (id == R.id.above_for_time) {
                    // 时间升序
                    applySortOption("\u6309\u65f6\u95f4\u5347\u5e8f");
                } else if (id == R.id.behind_for_time) {
                    // 时间降序
                    applySortOption("\u6309\u65f6\u95f4\u964d\u5e8f");
                } else if (id == R.id.above_for_name) {
                    // 名称升序
                    applySortOption("\u6309\u540d\u79f0\u5347\u5e8f");
                } else if (id == R.id.behind_for_name) {
                    // 名称降序
                    applySortOption("\u6309\u540d\u79f0\u964d\u5e8f");
                }
            }
        };

        // Album mode is set before show so the menu is configured when it appears.
        SortPopupMenu menu = new SortPopupMenu(listener);
        // 设置菜单配置
        menu.setAlbumMode(albumMode);
        // 显示菜单
        menu.show(this);
    }

    /**
     * 应用排序选项
     */
    private void applySortOption(String option) {
        // Runs in two steps: the option string becomes a mode number, then the mode picks a
        // fragment. An unrecognised string becomes -1 and leaves the current fragment as is.
        int mode;
        switch (option) {
            case "\u6309\u65f6\u95f4\u5347\u5e8f":
                mode = 1;
                break;
            case "\u6309\u65f6\u95f4\u964d\u5e8f":
                mode = 2;
                break;
            case "\u6309\u540d\u79f0\u5347\u5e8f":
                mode = 3;
                break;
            case "\u6309\u540d\u79f0\u964d\u5e8f":
                mode = 4;
                break;
            case "\u6309\u65f6\u95f4\u5206\u7ec4\u663e\u793a":
                mode = 0;
                break;
            case "\u81ea\u5b9a\u4e49\u5206\u7ec4\u663e\u793a":
                mode = 5;
                break;
            default:
                mode = -1;
                break;
        }

        // Modes 0 and 5 each build a new PhotoListFragment, with showAll false and true
        // respectively. Modes 1 to 4 map to grid sort modes 0 to 3.
        switch (mode) {
            case 0: // 按时间分组显示
                PhotoListFragment listFragment = new PhotoListFragment();
                listFragment.setShowAll(false);
                replaceFragment(listFragment);
                break;

            case 1: // 时间升序
                showGridFragment(0);
                break;

            case 2: // 时间降序
                showGridFragment(1);
                break;

            case 3: // 名称正序
                showGridFragment(2);
                break;

            case 4: // 名称倒序
                showGridFragment(3);
                break;

            case 5: // 自定义分组显示
                PhotoListFragment fragment = new PhotoListFragment();
                fragment.setShowAll(true);
                replaceFragment(fragment);
                break;

            default:
                break;
        }

    }

    /**
     * 初始化视图
     */
    private void initView() {
        // 返回按钮
        findViewById(R.id.photo_activity_back).setOnClickListener(clickListener);

        // 排序按钮
        if (showSortButton) {
            // Made visible here, so when showSortButton is false the button keeps its layout
            // visibility.
            View sortBtn = findViewById(R.id.im_sort_camera_photo);
            sortBtn.setVisibility(View.VISIBLE);
            sortBtn.setOnClickListener(clickListener);
        }

        // 应用默认排序
        applySortOption(defaultShowMode);
    }

    /**
     * Static, so other code can read it without a reference to the activity. It stays null when
     * tableName or the key fields are empty, and onSafeDestroy resets it.
     */
    public static PhotoKeyProvider groupKeyProvider;

    /**
     * Uses columnCount, so it must be called after setupColumns has run. Later calls return the
     * same instance.
     */
    public PhotoDataSource getPhotoManager() {
        if (photoDataSource == null) {
            photoDataSource = PhotoFileLoader.createGridDialog(this, columnCount);
        }
        return photoDataSource;
    }

    @Override
    protected void onSafeDestroy() {
        // Undoes what initialization set up. The receiver was registered in readIntentExtras2, so
        // it is always registered when this runs.
        if (photoDataSource != null) {
            photoDataSource.release();
        }
        unregisterReceiver(groupReceiver);
        groupKeyProvider = null;
    }

    /**
     * 显示网格Fragment
     */
    private void showGridFragment(int mode) {
        // An existing grid fragment is reused and only its sort mode changes. Its column count is
        // not set again.
        if (currentFragment != null && currentFragment instanceof PhotoGridFragment) {
            // 如果当前已经是网格Fragment，只更新排序模式
            ((PhotoGridFragment) currentFragment).setSortMode(mode);
        } else {
            // 创建新的网格Fragment
            PhotoGridFragment fragment = new PhotoGridFragment();
            fragment.setSortMode(mode);
            fragment.setColumnCount(columnCount); // 使用分组显示的列数
            replaceFragment(fragment);
        }
    }

    /**
     * 替换当前内容Fragment
     */
    private void replaceFragment(BaseMediaFragment fragment) {
        // commitAllowingStateLoss lets the replace go through even after state has been saved,
        // instead of throwing. currentFragment is updated right away, before the transaction
        // executes.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fl_content_photo_grid_activity, fragment);
        transaction.commitAllowingStateLoss();
        currentFragment = fragment;
    }

    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        // The layout must be set before initView looks up views. readIntentExtras2 must run before
        // initView so columnCount and albumMode are ready for the first fragment.
        super.onInitialize(savedInstanceState);

        // 设置布局
        setContentView(R.layout.activity_photo_list);

        // 读取参数
        readIntentExtras2();

        // 初始化视图
        initView();

        if (!TextUtils.isEmpty(tableName)) {
            final LayerFieldInfo info = ConfigManager.getInstance().getTable(tableName).getLayerFieldInfo();
            // Expected to be a JSON array of field names whose values can appear in photo file
            // names.
            final String idsJson = info.getPhotoKeyFields();
            final boolean isShowAlias = info.isShowAlias();
            if (!TextUtils.isEmpty(idsJson)) {
                // Captures info, idsJson and isShowAlias, so the provider keeps using this table's
                // config after onInitialize returns.
                groupKeyProvider = new PhotoKeyProvider() {

                    @Override
                    public String getGroupKey(MediaItem item) {
                        try {
                            String name = item.getName();
                            // The JSON is parsed again on every call. The first key field that
                            // matches decides the result, so the order of the array matters.
                            JSONArray ids = new JSONArray(idsJson);
                            String result = "";

                            for (int i = 0; i < ids.length(); i++) {
                                String id = (String) ids.get(i);
                                // With aliases enabled, a field's alias replaces its name whenever
                                // the field is known.
                                if (isShowAlias && info.getField(id) != null) {
                                    id = info.getField(id).alias;
                                }
                                // Names with underscores are checked for an exact token first,
                                // then for a substring. For the name "A_B12_C" and ids
                                // ["B1","B12"], "B1" matches no token but is a substring, so the
                                // result is "B1".
                                if (name.contains("_")) {
                                    String[] keys = name.split("_");
                                    boolean isMatch = false;
                                    for (String key : keys) {
                                        if (key.equals(id)) {
                                            isMatch = true;
                                            result = id;
                                            break;
                                        }
                                    }
                                    if (isMatch) {
                                        break;
                                    }
                                    if (name.contains(id)) {
                                        result = id;
                                        break;
                                    }
                                } else if (name.contains(id)) {
                                    result = id;
                                    break;
                                }
                            }

                            // An empty result becomes null, meaning the item has no group key.
                            return !TextUtils.isEmpty(result) ? result : null;

                        } catch (JSONException e) {
                            // Unparseable JSON is logged and the item gets no group key.
                            e.printStackTrace();
                        }
                        return null;
                    }

                };
            }
        }

    }

    /**
     * 加载照片数据
     *
     * @param listener 加载监听器
     */
    public void openPhotoEditor(final PhotoFileLoader.PhotoLoadListener listener) {
        // If the current selection handles the load and returns true, nothing else runs.
        MediaSelection selection = SelectionHolder.getInstance().getCurrent();
        if (selection != null) {
            boolean can = selection.handleLoad(context, tableName, mzguid, listener);
            if (can) {
                return;
            }
        }

        if (photoList == null) {
            PhotoFileLoader.loadPhotosAsync(context, photoDir, tableName, mzguid, listener);
        } else {
            // Hands back the same list object that the receiver edits on delete, and calls the
            // listener synchronously.
            listener.onPhotosLoaded(photoList);
        }
    }

    /**
     * 根据照片取分组关键字
     */
    public interface PhotoKeyProvider extends Serializable {
        /**
         * Returns null when the item belongs to no group.
         */
        String getGroupKey(MediaItem item);
    }
}
