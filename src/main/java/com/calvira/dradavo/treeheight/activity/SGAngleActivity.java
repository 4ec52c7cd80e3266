/*
 * Shows a landscape camera preview behind a circular ruler view so the user can read an angle.
 * Tapping the confirm view returns the ruler value to the caller under the extra key
 * "EXRAL_TREE_ANGLE". The camera is opened in onSafeResume and released in onSafePause and
 * onSafeDestroy, and _camera is cleared each time so the next resume opens it again. The
 * SurfaceHolder callbacks configure parameters and start the preview once the surface exists or
 * changes size.
 */
package com.calvira.dradavo.treeheight.activity;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.calvira.R;
import com.calvira.dradavo.base.MzTryActivity;
import com.calvira.dradavo.error.StartupTask;
import com.calvira.dradavo.camera.CameraUtil;
import com.calvira.dradavo.tools.camera.DialogManager;
import com.calvira.dradavo.tools.camera.SharedPrefsHelper;
import com.calvira.dradavo.treeheight.view.SGCycleRulerView;

public class SGAngleActivity extends MzTryActivity implements SurfaceHolder.Callback {

    private SurfaceView _SurfaceView;
    private SurfaceHolder surfaceHolder;
    private Camera _camera;
    private CameraUtil cameraManager;
    private DialogManager dialogManager;
    private Context activityContext;
    private SGCycleRulerView cycleRulerView;
    /**
     * Preference flag read in onInitialize; only the string "1" suppresses the startup annotation.
     */
    private String isShowAnnot = "1";


    /**
     * Registers this activity as the surface callback, so surfaceCreated and surfaceChanged can
     * redo preview setup once the surface exists.
     */
    private void initView() {
        cycleRulerView = findViewById(R.id.ac_angle_view);
        _SurfaceView = findViewById(R.id.ac_angle_surfaceView);
        surfaceHolder = _SurfaceView.getHolder();
        //设置surfaceHolder的回调函数
        surfaceHolder.addCallback(this);
        cameraManager = CameraUtil.getInstance();
    }

    /**
     * 界面内的按钮点击事件
     */
    public void mOnClick(final View v) {
        // Dispatches by view id; any other id does nothing.
        new StartupTask(context) {
            @Override
            public void run_try(Context ctx) throws Exception {

                int id = v.getId();
                if (id == R.id.ac_angle_back) {
                    finish();
                } else if (id == R.id.ac_angle_help) {
                    dialogManager.showAnnotation(activityContext);
                } else if (id == R.id.ac_angle_sure) {
                    //倾斜角度
                    setResult(RESULT_OK, getIntent().putExtra("EXRAL_TREE_ANGLE", cycleRulerView.getKedu()));
                    // The result is set before finish, so the caller receives RESULT_OK with the
                    // ruler reading inside the returned intent.
                    finish();
                }
            }
        };
    }

    @Override
    protected void onSafeDestroy() throws Exception {
        // Clearing the field marks the camera as closed, which is the condition onSafeResume
        // checks before opening it again.
        if (_camera != null) cameraManager.releaseCamera(_camera);
        _camera = null;

        super.onSafeDestroy();
    }

    @Override
    protected void onSafePause() throws Exception {
        if (_camera != null) cameraManager.releaseCamera(_camera);
        _camera = null;
        super.onSafePause();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        new StartupTask(context) {
            @Override
            public void run_try(Context ctx) throws Exception {
                cameraManager.initParameters(activityContext, _camera, _SurfaceView);
                cameraManager.startPreview(SGAngleActivity.this, _camera, holder);
            }
        };
    }


    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        cameraManager.releaseCamera(_camera);
    }

    @Override
    public void surfaceChanged(final SurfaceHolder holder, final int format, final int width, final int height) {
        new StartupTask(context) {
            @Override
            public void run_try(Context ctx) throws Exception {
                // The preview is stopped before the parameters are reapplied for the new surface
                // size, and then it is restarted.
                _camera.stopPreview();
                cameraManager.initParameters(activityContext, _camera, _SurfaceView);
                cameraManager.startPreview(SGAngleActivity.this, _camera, holder);
            }
        };
    }

    @Override
    protected void onSafeResume() throws Exception {
        super.onSafeResume();

        // Opens a camera only when none is held, which is the state after first start or after a
        // pause released it.
        if (null == _camera) {
            _camera = cameraManager.openCamera();
            if (surfaceHolder != null) {
                cameraManager.initParameters(this, _camera, _SurfaceView);
                cameraManager.startPreview(this, _camera, surfaceHolder);
            }
        }

    }

    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        super.onInitialize(savedInstanceState);
        setContentView(R.layout.sg_activity_angle);
        activityContext = this;
        initView();
        dialogManager = new DialogManager();
        isShowAnnot = SharedPrefsHelper.getString(this, "SHARE_ISSHOW_ANNOTE");
        //设置横屏显示
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // Any value other than "1", including a missing preference, shows the annotation dialog at
        // startup.
        if (!"1".equals(isShowAnnot)) {
            dialogManager.showAnnotation(this);
        }
    }
}
