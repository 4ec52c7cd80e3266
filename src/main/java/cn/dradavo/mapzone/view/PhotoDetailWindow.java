/*
 * Shows a list of photo attachments one at a time in a full-screen popup, with previous, next,
 * rotate, details and back buttons. setPhotoList must be called before show3, because createView
 * shows the item at the chosen position straight away. showPhoto decodes the photo from local
 * storage when the file exists; otherwise it starts a download. The download listeners report
 * progress and, on success, put the downloaded item into the list and show it. The isDowdOk flag
 * is shared by these paths, and onClick ignores every button while it is false.
 */
package cn.dradavo.mapzone.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.fragment.AdjunctFragment;

import com.lorvetec.common.util.DensityUtils;
import com.calvira.dradavo.common.AppSettings;

import app.settings.PreferenceKeys;
import app.map.overlay.PhotoWall.PhotoItem;

import java.io.File;
import java.util.List;

import main.com.mapzone_utils_camera.download.ImageDownloader;
import main.com.mapzone_utils_camera.photo.activity.MPhotoShowActivity;
import main.com.mapzone_utils_camera.wiget.RotateButton;
import main.java.com.mz_map_adjunct.AdjunctItem;

/**
 * One instance is the click listener for all five buttons, and onClick tells them apart by view
 * id.
 */
@SuppressLint("InflateParams")
public class PhotoDetailWindow implements OnClickListener {

    // 屏幕大小
    private final DisplayMetrics dm;

    // PopupWindow对象
    private PopupWindow popupWindow;
    // PopupWindow全屏图片对象
    private MyDetailsImgView fullImageView;
    // PopupWindow布局
    private View view;
    // 菜单布局
    private ScrollView layout_photo_wall_detail;
    // 标题
    private TextView tv_title_show_adjunct;
    // 旋转
    private RotateButton adjunct_rotate_show_adjunct;
    // 下载进度
    private CircleProgressBar progress_pro_item;

    /**
     * Host activity taken from the fragment, used for inflating, toasts, preferences and posting
     * work to the UI thread.
     */
    private Activity activity;
    // 点开图片Position
    private int click_item_position = -1;
    // 附件列表
    private List<PhotoItem> my_photo_item_list;
    /**
     * Receives refreshItem calls after a download and on dismiss, plus reloadAdjuncts on dismiss.
     */
    private AdjunctFragment fragment;
    // 判断是否下载完成
    private boolean isDowdOk = true;

    /**
     * Caches the display metrics once, because the details panel sizing reads the screen height
     * from them.
     */
    public PhotoDetailWindow(AdjunctFragment fragment) {
        this.activity = fragment.getHostActivity();
        this.fragment = fragment;
        this.dm = activity.getResources().getDisplayMetrics();
    }

    // 刷新下载进度
    private final ImageDownloader.ProgressListener2 down_progressListener = new ImageDownloader.ProgressListener2() {

        // Reports the download's progress, which is drawn on the UI thread; a call where total or
        // current is zero or less changes nothing.
        @Override
        public void onProgress(final float total, final float current) {
            Log.e("refreshProgress", total + "   " + current);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (total > 0 && current > 0) {
                        if(progress_pro_item.getVisibility() != View.VISIBLE) {
                            progress_pro_item.setVisibility(View.VISIBLE);
                        }
                        // For example, total 200 and current 198 give 99, and the bar is set to
                        // 99.
                        int progress = (int) ((current / total) * 100);
                        progress_pro_item.setmProgress(progress);
                        // A computed 99 is shown as the text "100" on the bar, while the bar value
                        // itself stays at 99.
                        if(progress == 99){
                            progress = 100;
                        }
                        progress_pro_item.setmText(progress + "");
                        // Reaching the total clears the busy flag and hides the bar with its value
                        // reset to 0, so the next download starts from an empty bar.
                        if (current >= total) {
                            isDowdOk = true;
                            progress_pro_item.setmProgress(0);
                            progress_pro_item.setVisibility(View.GONE);
                        }
                    }
                }
            });
        }

        @Override
        public void onError(final String error) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    isDowdOk = true;
                    Toast.makeText(activity, "下载失败：" + error, Toast.LENGTH_LONG).show();
                }
            });
        }
    };

    // 下载监听
    private final ImageDownloader.MapDownloadListener downloadListener = new ImageDownloader.MapDownloadListener() {
        @Override
        public void onSuccess(AdjunctItem item) {

            PhotoItem new_PhotoItem = new PhotoItem(item);
            my_photo_item_list.remove(click_item_position);
            my_photo_item_list.add(click_item_position, new_PhotoItem);
            // 刷新列表
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Both the fragment's row and the popup are refreshed, and showPhoto now finds
                    // the file on disk.
                    isDowdOk = true;
                    {
                        // 在UI线程操作View
                        fragment.refreshItem(click_item_position);
                        showPhoto(new_PhotoItem);
                    }
                }
            });

        }
    };

    @Override
    public void onClick(View v) {
        // 如果图片下载完成
        if (!isDowdOk) {
            return;
        }
        int view_id = v.getId();
        if (view_id == R.id.full_screen_back) {// 返回
            this.popupWindow.dismiss();
        } else if (view_id == R.id.full_screen_up) {// 上一张
            // For example, pressing up at position 0 gives -1, which is clamped back to 0 with a
            // toast, and the first photo is shown again.
            click_item_position--;
            if (click_item_position < 0) {
                click_item_position = 0;
                Toast.makeText(activity, "已经是第一张", Toast.LENGTH_LONG).show();
            }
            showPhoto(my_photo_item_list.get(click_item_position));
            // The details panel is hidden after moving because its text belongs to the previous
            // photo.
            layout_photo_wall_detail.setVisibility(View.GONE);
        } else if (view_id == R.id.full_screen_next) {// 下一张
            // Pressing next on the last item clamps to size minus one, shows a toast and redraws
            // the same photo.
            click_item_position++;
            if (click_item_position >= my_photo_item_list.size()) {
                click_item_position = my_photo_item_list.size() - 1;
                Toast.makeText(activity, "已经是最后一张", Toast.LENGTH_LONG).show();
            }
            showPhoto(my_photo_item_list.get(click_item_position));
            layout_photo_wall_detail.setVisibility(View.GONE);
        } else if (view_id == R.id.adjunct_details_show_adjunct) {// 显示照片详细
            if (layout_photo_wall_detail.getVisibility() != View.VISIBLE) {
                // The detail text is rebuilt each time the panel opens, from the current item and
                // its folder.
                LinearLayout ll = layout_photo_wall_detail.findViewById(R.id.extra_direction);
                ll.removeAllViews();
                TextView details = new TextView(activity);
                details.setText(MPhotoShowActivity.getAdjunctDetails(activity, my_photo_item_list.get(click_item_position).adjunct, getPhotoDirectory(my_photo_item_list.get(click_item_position).adjunct)));
                ll.addView(details);
                layout_photo_wall_detail.setVisibility(View.VISIBLE);
                // The sizing is posted so it runs after the panel has been made visible.
                layout_photo_wall_detail.post(new Runnable() {

                    @Override
                    public void run() {
                        // For example, with a screen 1920 px high and a density of 3, 60 dp is 180
                        // px, so maxHeight is 1920 − 180 − 60 = 1680.
                        int maxHeight = dm.heightPixels - DensityUtils.dip2px(activity, 60) - 60;
                        int width = DensityUtils.dip2px(activity, 300);

// 获取第一个子视图
                        LinearLayout firstChild = (LinearLayout) layout_photo_wall_detail.getChildAt(0);

// 测量第一个子视图
                        firstChild.measure(0, 0);

// 获取第一个子视图的高度，如果为0则使用测量过的高度
                        int firstChildHeight = firstChild.getHeight();
                        // getHeight is 0 before the first layout pass, so the height from
                        // measure(0, 0) is used instead; 0 is the UNSPECIFIED measure spec.
                        if (firstChildHeight == 0) {
                            firstChildHeight = firstChild.getMeasuredHeight();
                        }
                        // 检查第一个子视图的高度是否超过可用空间，并相应地调整
                        if (firstChildHeight > maxHeight) {
                            // In the same example a child taller than 1680 is cut to 1620, and the
                            // panel becomes 1620 + 60 = 1680 high and 300 dp wide.
                            firstChildHeight = dm.heightPixels - DensityUtils.dip2px(activity, 60) - 120;
                        }

// 根据第一个子视图的高度和其他视图的高度设置layout_photo_wall_detail的布局参数
                        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                                width, firstChildHeight + 60);
                        layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                        layoutParams.topMargin = 10;
                        layoutParams.bottomMargin = 10;

                        layout_photo_wall_detail.setLayoutParams(layoutParams);
                    }
                });
            } else {
                layout_photo_wall_detail.setVisibility(View.GONE);
            }
        } else if (view_id == R.id.adjunct_rotate_show_adjunct) {// 旋转
            // 得到当前matrix用于保存图片缩放尺寸和位置
            Matrix matrix = new Matrix(fullImageView.getImageMatrix());
            // 顺时针旋转90度, 中心点是旋转view的中心点
            matrix.postRotate(90f, fullImageView.getWidth() / 2, fullImageView.getHeight() / 2);
            // The copied matrix keeps the current scale and offset, and each press adds another
            // 90° on top.
            fullImageView.setImageMatrix(matrix);
        }
    }

    /**
     * 创建PopupWindow并设置属性
     */
    private View createView() {
        // The image view and the title must be found before showPhoto runs at the end of this
        // method.
        view = View.inflate(activity, R.layout.photo_wall_full_screen2, null);
        View btn_back = view.findViewById(R.id.full_screen_back);
        View btn_next = view.findViewById(R.id.full_screen_next);
        View show_adjunct = view.findViewById(R.id.adjunct_details_show_adjunct);
        fullImageView = view.findViewById(R.id.full_screen_pho);
        tv_title_show_adjunct = view.findViewById(R.id.tv_title_show_adjunct);
        this.layout_photo_wall_detail = view.findViewById(R.id.sv_photo_wall_detail);
        adjunct_rotate_show_adjunct = view.findViewById(R.id.adjunct_rotate_show_adjunct);
        progress_pro_item = view.findViewById(R.id.photo_wall_progress_pro_item);
        View btn_up = view.findViewById(R.id.full_screen_up);

        {// 绑定事件
            show_adjunct.setOnClickListener(this);
            btn_back.setOnClickListener(this);
            btn_next.setOnClickListener(this);
            btn_up.setOnClickListener(this);
            adjunct_rotate_show_adjunct.setOnClickListener(this);

        }
        // click_item_position must already be a valid index into the list given to setPhotoList.
        showPhoto(my_photo_item_list.get(click_item_position));

        return view;
    }

    // 设置附件存放路径，基础路径放在系统参数里
    private String setAdjunctSavePath() {
        // Returns the relative attachment folder stored in the MAPZONE_3_SETTING preferences, or
        // an empty string when it is not set.
        SharedPreferences sp = activity.getSharedPreferences("MAPZONE_3_SETTING",
                Context.MODE_PRIVATE);
        if (null != sp) {
            return sp.getString(PreferenceKeys.ADJUNCT_PATH_KEY, "");
        }

        return "";
    }

    public void setPhotoList(List<PhotoItem> photoList, int clickPosition) {
        // The caller's list object is kept, so the download listener's replacements show up in
        // that same list.
        this.my_photo_item_list = photoList;
        this.click_item_position = clickPosition;

    }

    // 设置弹窗的属性并显示
    public void show3() {
        // 加载布局
        View contentView = createView();

        // The popup fills the screen, and the focus, background and outside-touch settings let the
        // popup be dismissed.
        popupWindow = new PopupWindow(contentView, WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.FILL_PARENT);

        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow.setFocusable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setOutsideTouchable(true);

        popupWindow.setAnimationStyle(R.style.PopupAnimation2);
        popupWindow.setOnDismissListener(new OnDismissListener() {

            @Override
            public void onDismiss() {
                // On dismiss the fragment refreshes the row of the last photo viewed and then
                // reloads all attachments.
                fragment.refreshItem(click_item_position);
                fragment.reloadAdjuncts();
            }
        });

        View rootView = activity.getWindow().getDecorView();

        popupWindow.showAtLocation(rootView, Gravity.TOP | Gravity.RIGHT, 0, 0);
    }

    public void showPhoto(PhotoItem adjunct) {
        // 判断文件是否存在
        tv_title_show_adjunct.setText(adjunct.adjunct.getFileName());
        // The full path is the folder from getPhotoDirectory plus the file name; an existing file
        // is decoded at full size with default options.
        String path = getPhotoDirectory(adjunct.adjunct) + File.separator + adjunct.adjunct.getFileName();
        File photo = new File(path);
        if (photo.exists()) {
            // 放大处理，这里有内存溢出的风险，需要在改善
            BitmapFactory.Options opt = new BitmapFactory.Options();
            Bitmap bitmap = BitmapFactory.decodeFile(path, opt);
            fullImageView.setImageBitmap(bitmap);
        } else {
            // The busy flag is cleared again only by the progress or download listeners.
            isDowdOk = false;
            String savePath = getPhotoDirectory(adjunct.adjunct) + "/" + adjunct.adjunct.getFileName();
            ImageDownloader.fetchMapImage(activity, adjunct.adjunct, savePath, downloadListener, down_progressListener);
        }
    }

    // 附件存放路径
    public String getPhotoDirectory(AdjunctItem item) {
        // Picks the photo folder in order. A configured preference path gives
        // workspace/path/folderName. With no preference and no login name, the base directory plus
        // "/照片/" is used. Otherwise the folder is workspace/附件/folderName.
        AppSettings mSettings = AppSettings.getInstance();
        String photoPath = "";
        String adjunctPath = setAdjunctSavePath();
        if (!TextUtils.isEmpty(adjunctPath)) {
            String adjunctDir = mSettings.getWorkspaceDir() + File.separator + adjunctPath;
            photoPath = adjunctDir + File.separator + item.getFolderName();
            return photoPath;
        }

        String userName = mSettings.getLoginName();
        if (TextUtils.isEmpty(userName)) {
            photoPath = mSettings.getBaseDir() + "/照片/";
        } else {
            photoPath = mSettings.getWorkspaceDir() + File.separator + "附件" + File.separator + item.getFolderName();
        }
        return photoPath;
    }

}
