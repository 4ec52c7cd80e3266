/*
 * Measures a tree's height from two camera sightings and the user's camera height. Accelerometer
 * and magnetometer events are low-pass filtered into gravity and geomagnetic, turned into
 * orientation angles, and pushed into the rolling buffer yList. Each press of the measure view
 * averages that buffer, first into the lower angle with the camera pointing down at the base, then
 * into the upper angle with it pointing up at the top. calculateTreeHeight combines both angles
 * with H and an optional slope, shows the result, and on confirm returns the height to the caller.
 * The slope comes from the current tilt or from SGAngleActivity's reply.
 */
package com.calvira.dradavo.treeheight.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.calvira.R;
import com.calvira.dradavo.base.MzTryActivity;
import com.calvira.dradavo.error.StartupTask;
import com.calvira.dradavo.camera.CameraUtil;
import com.calvira.dradavo.tools.camera.DialogManager;
import com.calvira.dradavo.tools.camera.SharedPrefsHelper;
import com.calvira.dradavo.treeheight.view.SGGSensitiveView;
import com.lorvetec.common.view.contacts.PermissionHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class SGMeasureActivity extends MzTryActivity implements SurfaceHolder.Callback, SensorEventListener {
    // 传感器管理器
    private SensorManager sensorManager;
    // 倾斜矩阵
    private float[] tempR = new float[16];
    // 旋转矩阵
    private float[] r = new float[9];
    // 加速度传感器数据
    private float[] gravity = new float[3];
    // 磁场传感器数据
    private float[] geomagnetic = new float[3];
    // 方向角（弧度）
    private float[] values = new float[3];
    /**
     * Filtered gravity y component, rounded; drives the landscape tilt hint and the landscape
     * cross offset.
     */
    private double pitch;
    /**
     * Absolute pitch from getOrientation in degrees with two decimals; drives the portrait cross,
     * the angle dialog and the slope label.
     */
    private double tiltAngle;
    /**
     * Ground slope in degrees, fed into the height formula; 0 means level ground.
     */
    private double slopeAngle = 0;
    /**
     * Filtered gravity z component, which is positive when the screen tilts up, so the rear camera
     * points below horizontal, and negative when it points above. Its sign gates the lower and
     * upper sightings.
     */
    private double yaw;
    // 相机相对于地面的高度
    private double H = 1.7;
    /**
     * 0 while waiting for the base sighting and 1 after it; see touchMethod.
     */
    private int measureStep = 0;
    private SurfaceView _SurfaceView;
    private SurfaceHolder surfaceHolder;
    private Camera _camera;
    private TextView txViewCameraH;
    private TextView txViewSlope;
    private TextView txViewMsg;
    private TextView txViewTopMsg;
    private LinearLayout layoutMsg;
    private RadioGroup radioGroup;
    private SGGSensitiveView crossView;
    private CameraUtil cameraManager;
    private DialogManager dialogManager;
    private Context activityContext;
    /**
     * Only the stored string "1" skips the startup note dialog.
     */
    private String isShowNote = "1";

    // 滤波器系数 alpha 控制平滑的程度
    private float alpha = 0.8f;

    /**
     * Filtered gravity x component; used for the portrait tilt hint, the cross offset and the roll
     * correction in calculateAverageAngle.
     */
    private double roll;
    /**
     * Absolute roll from getOrientation in degrees, used as the landscape angle.
     */
    private double side;
    // 历史角度（弧度）缓存
    private List<Float> yList = new ArrayList<Float>(MAX_BUF_SIZE);
    /**
     * Capacity of yList. calculateAverageAngle drops four entries, so a full buffer of 20 averages
     * 16 values.
     */
    private static final int MAX_BUF_SIZE = 20;  // 可以调整这个值来改变倾斜灵敏度


    protected void initView() {
        radioGroup = findViewById(R.id.ac_main_radio_group);
        txViewCameraH = findViewById(R.id.ac_camera_height);
        _SurfaceView = findViewById(R.id.surfaceView);
        crossView = findViewById(R.id.ac_cross_view);
        TextView acTextView = findViewById(R.id.ac_text_view);
        txViewSlope = findViewById(R.id.ac_camera_slope);
        txViewTopMsg = findViewById(R.id.ac_camera_top_msg);
        txViewMsg = findViewById(R.id.ac_camera_msg);
        layoutMsg = findViewById(R.id.ac_msg_layout);
        surfaceHolder = _SurfaceView.getHolder();
        surfaceHolder.addCallback(this);
    }

    /**
     * 界面内的按钮点击事件
     *
     */
    public void onBack(View v) {
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Hands the outcome of requestCameraPermission to PermissionHelper.
        PermissionHelper.onResult(this, requestCode, permissions, grantResults);
    }

    @Override
    public void onSensorChanged(final SensorEvent event) {
        new StartupTask(context) {
            @Override
            public void run_try(Context ctx) throws Exception {
                // Low-pass filter with alpha 0.8: each value keeps 80% of the old reading and
                // takes 20% of the new one. Starting from 0, two samples of 9.8 give 1.96 and then
                // 3.53.
                if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {

                    // 应用低通滤波器平滑加速度传感器的数据
                    gravity[0] = alpha * gravity[0] + (1 - alpha) * event.values[0];
                    gravity[1] = alpha * gravity[1] + (1 - alpha) * event.values[1];
                    gravity[2] = alpha * gravity[2] + (1 - alpha) * event.values[2];

                    // 处理或使用平滑后的加速度数据
                    updateTilt(gravity);
                }
                if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {

                    // 应用低通滤波器来平滑磁场传感器的数据
                    geomagnetic[0] = alpha * geomagnetic[0] + (1 - alpha) * event.values[0];
                    geomagnetic[1] = alpha * geomagnetic[1] + (1 - alpha) * event.values[1];
                    geomagnetic[2] = alpha * geomagnetic[2] + (1 - alpha) * event.values[2];
                }
                // Runs after either sensor's event, so the orientation always uses the latest
                // values of both filtered arrays.
                updateOrientation();
            }
        };
    }

    /**
     * Averages the buffered radians into degrees rounded to two decimals. The one-element arrays
     * let the anonymous StartupTask write into this method's locals.
     */
    private double calculateAverageAngle() {
        final double[] sum = {0};
        final double[] result = {0};
        new StartupTask(context) {
            @Override
            public void run_try(Context ctx) throws Exception {
                // Four removals trim entries at both ends before averaging. They shrink the shared
                // list itself, and updateOrientation refills it from the front.
                yList.remove(yList.size() - 1);
                yList.remove(yList.size() - 2);
                yList.remove(0);
                yList.remove(1);

                for (Float value : yList) {
                    double radians = value;
                    sum[0] += radians;
                }
                // 计算平均弧度
                double averageRadians = sum[0] / yList.size();

                // 将平均弧度转换为角度
                double averageDegrees = Math.abs(Math.toDegrees(averageRadians));
                // In portrait, twice the absolute roll is added; for example, roll 1.5 adds 3
                // degrees to the average.
                if (isPortrait()) {
                    // 竖屏时加上横滚修正
                    averageDegrees = averageDegrees + Math.abs((roll / 5 * 10));
                }
                result[0] = averageDegrees;
            }
        };
        return roundToTwoDecimals(result[0]);
    }

    /**
     * Rounds half up to two decimals via BigDecimal, so 1.04267 becomes 1.04. NaN or infinite
     * input makes the BigDecimal constructor throw, and the value is then returned unrounded.
     */
    private double roundToTwoDecimals(double value) {
        try {
            BigDecimal bigDecimal = new BigDecimal(value);
            return bigDecimal.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
        } catch (Exception e) {
            Log.e("SKLOG_ERROR", e.getMessage());
        }
        return value;
    }

    //传感器精度改变
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Both sensors report to this activity at the normal delay; the listener is removed only in
     * onSafeDestroy.
     */
    private void registerSensors() {
        // 注册加速度和磁场传感器监听器
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_NORMAL);
    }

    private boolean isPortrait() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }


    /**
     * Puts the two-step sequence back at the base sighting; called on every resume and after the
     * result is confirmed. With yaw at 0, neither sighting is accepted until the next
     * accelerometer event sets it again.
     */
    private void resetMeasure() {
        measureStep = 0;
        treeHeight = 0;
        lowerAngle = 0;
        yaw = 0;
    }

    private void setListeners() {
        // The level option zeroes the slope. Any other option opens a dialog whose actions are
        // answered by helperCallback.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.ac_main_radio_leval) {
                    slopeAngle = 0;
                    txViewSlope.setText("坡度 0°");
                } else {
                    dialogManager.showActionDialog(activityContext, helperCallback);
                }
            }
        });

        txViewCameraH.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogManager.showValueDialog(activityContext, new DialogManager.DialogValueListener() {
                    @Override
                    public void onValueSet(Object... value) {
                        // The typed value is parsed as a double and stored as a string preference,
                        // which initMeasure reads back on the next start. A non-numeric entry
                        // makes Double.valueOf throw NumberFormatException.
                        H = Double.valueOf((String) value[0]);
                        SharedPrefsHelper.putString(activityContext, "SHARE_CAMERA_HEIGHT", H + "");
                        txViewCameraH.setText("身高 " + value[0] + "m");
                    }
                });
            }
        });
    }

    /**
     * 手动获取树高
     *
     */
    public void touchMethod(View v) {
        new StartupTask(context) {
            @Override
            public void run_try(Context ctx) throws Exception {
                layoutMsg.setVisibility(View.GONE);
                layoutMsg.setVisibility(View.VISIBLE);
                // measureStep only returns to 0 through resetMeasure. After one result, further
                // presses go straight to the upper angle and recompute. The step advances only
                // when the lower angle was taken.
                if (measureStep == 0) {
                    measureLowerAngle();
                    if (yaw > 0) {
                        txViewMsg.setText(Html.fromHtml("请将靶心对准物体  <font color='#3C9DFB'>顶部</font>  按下"));
                        measureStep++;
                    }
                } else {
                    measureUpperAngle();
                    // The height is computed only while the camera points above horizontal, the
                    // same condition measureUpperAngle needs.
                    if (yaw < 0) {
                        calculateTreeHeight();
                    }
                }
            }
        };
    }


    protected void initMeasure() {
        // 获取相机工具实例
        cameraManager = CameraUtil.getInstance();
        dialogManager = new DialogManager();
        isShowNote = SharedPrefsHelper.getString(activityContext, "SHARE_ISSHOW_NOTE");
        if (!"1".equals(isShowNote)) {
            dialogManager.showNote(activityContext);
        }
        registerSensors();

        String cameraH = "";
        // Falls back to 1.7 m when no height is stored, so H and the label agree from the start.
        if (TextUtils.isEmpty(SharedPrefsHelper.getString(activityContext, "SHARE_CAMERA_HEIGHT"))) {
            cameraH = "1.7";
        } else {
            cameraH = SharedPrefsHelper.getString(activityContext, "SHARE_CAMERA_HEIGHT") + "";
        }
        H = Double.valueOf(cameraH);
        txViewCameraH.setText("身高 " + cameraH + "m");
        //显示默认提示
        txViewMsg.setText(Html.fromHtml("请将靶心对准物体  <font color='#3C9DFB'>底部</font>  按下"));
    }

    /**
     * getOrientation fills values with azimuth, pitch and roll in radians. Pitch and roll are kept
     * as absolute degrees rounded to two decimals.
     */
    public void updateOrientation() {
        // 根据重力和磁场数据计算旋转矩阵
        SensorManager.getRotationMatrix(r, tempR, gravity, geomagnetic);

        // 由旋转矩阵计算方向角
        SensorManager.getOrientation(r, values);

        Math.abs(roundToTwoDecimals(Math.toDegrees(values[0])));
        tiltAngle = Math.abs(roundToTwoDecimals(Math.toDegrees(values[1])));
        side = Math.abs(roundToTwoDecimals(Math.toDegrees(values[2])));

        // 将倾斜角度添加到列表中
        if (isPortrait()) {
            // The newest sample goes to index 0, and once MAX_BUF_SIZE entries are held the oldest
            // at the end is dropped. The buffer therefore holds the latest readings, newest first.
            if (yList.size() < MAX_BUF_SIZE) {
                yList.add(0, values[1]);
            } else {
                yList.remove(yList.size() - 1);
                yList.add(0, values[1]);
            }
            // With the camera pointing down, the cross uses the tilt angle directly; otherwise it
            // uses the supplement, so 70 becomes 110. The horizontal offset is ten times the
            // negated roll.
            if (yaw > 0) {
                crossView.updateCross(-roll * 10, (int) tiltAngle);
            } else {
                crossView.updateCross(-roll * 10, (int) (180 - tiltAngle));
            }

            // An open angle dialog is fed the same integer angle on every update.
            if (dialogManager.isAngleDialogShowing()) {
                dialogManager.updateAngle((int) tiltAngle);
            }
        } else {
            // Landscape buffers values[2], the roll angle, in place of pitch.
            if (yList.size() < MAX_BUF_SIZE) {
                yList.add(0, values[2]);
            } else {
                yList.remove(yList.size() - 1);
                yList.add(0, values[2]);
            }
            crossView.updateCross(pitch * 10, (int) side);
            if (dialogManager.isAngleDialogShowing()) {
                dialogManager.updateAngle((int) side);
            }
        }
    }

    public void requestCameraPermission() {
        PermissionHelper.requestPermissions(this, new String[]{Manifest.permission.CAMERA});
    }

    public void helpMetod(View view) {
        dialogManager.showNote(activityContext);
    }

    // 加速度数据变化时调用此方法
    private void updateTilt(float[] gravity) {
        // Stores the filtered gravity components in m/s², rounded. A component beyond ±3 on the
        // axis across the screen shows the top hint; for example, roll 3.5 in portrait shows it
        // and 2.9 hides it.
        roll = roundToTwoDecimals(gravity[0]);
        pitch = roundToTwoDecimals(gravity[1]);
        yaw = roundToTwoDecimals(gravity[2]);

        // 根据不同方向执行不同操作
        if (isPortrait()) {
            if (roll < -3 || roll > 3) {
                txViewTopMsg.setVisibility(View.VISIBLE);
            } else {
                txViewTopMsg.setVisibility(View.GONE);
            }
        } else {
            if (pitch < -3 || pitch > 3) {
                txViewTopMsg.setVisibility(View.VISIBLE);
            } else {
                txViewTopMsg.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 获取树木底部的下倾角
     *
     */
    public void measureLowerAngle() {
        new StartupTask(context) {
            @Override
            public void run_try(Context ctx) throws Exception {
                // The average becomes the lower angle only when the camera points below
                // horizontal. Otherwise lowerAngle keeps its earlier value and a toast is shown.
                if (yaw > 0) {
                    lowerAngle = calculateAverageAngle();
                } else {
                    Toast.makeText(activityContext, "请保持相机高度高度树木底部", Toast.LENGTH_SHORT).show();
                }
            }
        };
    }

    public void measureUpperAngle() {
        new StartupTask(context) {
            @Override
            public void run_try(Context ctx) throws Exception {
                if (yaw < 0) {
                    // Landscape stores 180 minus the average, so 60 becomes 120. The result text
                    // prints 180 - upperAngle and so shows 60 again.
                    if (isPortrait()) {
                        upperAngle = calculateAverageAngle();
                    } else {
                        upperAngle = 180 - calculateAverageAngle();
                    }
                } else {
                    Toast.makeText(activityContext, "请保持相机高度低于树木顶部", Toast.LENGTH_SHORT).show();
                }
            }
        };
    }

    /**
     * Sighting angles in degrees, and the last computed height that confirmListener returns as a
     * string.
     */
    private double upperAngle, lowerAngle;
    private double treeHeight;

    /**
     * 计算树木真实高度
     *
     */
    public void calculateTreeHeight() {

        txViewMsg.setText(Html.fromHtml("请将靶心对准物体  <font color='#3C9DFB'>顶部</font>  按下"));

        // measureStep stays on the top sighting, so after 重测 the prompt asks for the top and the
        // next press recomputes with the same lower angle.
        if (H <= 0) {
            Toast.makeText(this, "计算失败，相机高度参数设置错误！", Toast.LENGTH_LONG).show();
            return;
        }
        // Example with H 1.7, slope 0, lowerAngle 30 and upperAngle 120: 1.7 / sin 60 × sin 90 =
        // 1.963, then / sin 120 = 2.267, then × sin 30 = 1.133. Each factor pair has the form of
        // the law of sines: a length divided by one angle's sine, times another angle's sine.
        treeHeight = H / Math.sin(Math.toRadians(90 - lowerAngle + slopeAngle)) * Math.sin(Math.toRadians(90 - slopeAngle))
                / Math.sin(Math.toRadians(upperAngle)) * Math.sin(Math.toRadians(180 - upperAngle - lowerAngle));

        // 对计算结果应用滤波器进行微调
        double finalTreeHeight = treeHeight * (1 - alpha * 0.1);

        // The filter step scales by 1 - 0.8 × 0.1 = 0.92, so 1.133 becomes 1.043, which rounds to
        // 1.04.
        treeHeight = roundToTwoDecimals(finalTreeHeight);
        String content = "上倾角：" + (180 - upperAngle) + "°" + "\n" + "下倾角：" + lowerAngle + "°" + "\n" + "坡度角：" + slopeAngle + "°" + "\n" + "相机高度：" + H + "m" + "\n" + "树木高度：" + treeHeight + "m";
        // The dialog's confirm action runs confirmListener.
        dialogManager.showResultDialog(this, content, confirmListener);
    }

    private View.OnClickListener confirmListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Returns the height as a string extra, then resets the sequence and closes the
            // screen.
            setResult(RESULT_OK, getIntent().putExtra("EXRAL_TREE_HEIGHT", treeHeight + ""));
            resetMeasure();
            finish();
        }
    };

    private DialogManager.DialogActionListener helperCallback = new DialogManager.DialogActionListener() {
        @Override
        public void onOpenAngleTool() {
            Intent it = new Intent(activityContext, SGAngleActivity.class);
            // Request code 8195 opens SGAngleActivity; its reply arrives in onResultReceived.
            startActivityForResult(it, 8195);
        }

        @Override
        public void onShowSlopeDialog() {
            dialogManager.showSlopeDialog(activityContext, setSlopeListener);
        }
    };

    private View.OnClickListener setSlopeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The stored slope is the buffer average, while the label and toast show the current
            // tiltAngle truncated to an integer.
            new StartupTask(context) {
                @Override
                public void run_try(Context ctx) throws Exception {
                    //当前角度
                    slopeAngle = calculateAverageAngle();

                    //设置坡度
                    txViewSlope.setText("坡度 " + (int) tiltAngle + "°");
                    Toast.makeText(activityContext, "已设置坡度值" + (int) tiltAngle + "°", Toast.LENGTH_SHORT).show();
                }
            };
        }
    };

    @Override
    protected void onSafeDestroy() throws Exception {
        // Sensor listeners are removed here and not on pause, so readings keep arriving while the
        // screen is paused.
        if (_camera != null) cameraManager.releaseCamera(_camera);
        _camera = null;
        //注销传感器
        sensorManager.unregisterListener(this);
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
                // Setup is skipped while no camera is open; onSafeResume opens one and does the
                // same setup.
                if (_camera != null) {
                    cameraManager.initParameters(activityContext, _camera, _SurfaceView);
                    cameraManager.startPreview(SGMeasureActivity.this, _camera, holder);
                }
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
                if (_camera != null) {
                    _camera.stopPreview();
                    cameraManager.initParameters(activityContext, _camera, _SurfaceView);
                    cameraManager.startPreview(SGMeasureActivity.this, _camera, holder);
                }
            }
        };
    }

    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        super.onInitialize(savedInstanceState);
        setContentView(R.layout.sg_activity_camera);
        this.activityContext = this;
        // Order matters. initMeasure needs activityContext and the views from initView.
        // setListeners needs the dialogManager created in initMeasure.
        requestCameraPermission();
        initView();
        initMeasure();
        setListeners();
    }

    @Override
    protected void onSafeResume() throws Exception {
        super.onSafeResume();
        // Every resume restarts the sequence at the base sighting.
        resetMeasure();
        if (null == _camera) {
            _camera = cameraManager.openCamera();
            // Preview setup runs only when openCamera gave a camera and the holder from initView
            // exists.
            if (_camera != null && surfaceHolder != null) {
                cameraManager.initParameters(this, _camera, _SurfaceView);
                cameraManager.startPreview(this, _camera, surfaceHolder);
            }
        }
    }

    @Override
    public void onResultReceived(int requestCode, int resultCode, Intent data) throws Exception {
        super.onResultReceived(requestCode, resultCode, data);
        // Any RESULT_OK reply is taken as a slope reading, because the request code is not
        // checked. A cancelled reply leaves the slope unchanged.
        if (resultCode != RESULT_OK) {
            return;
        }
        Bundle bundle = null;
        if (data != null) {
            bundle = data.getExtras();
        }
        if (dialogManager.isDialogShowing()) {
            dialogManager.dismissDialog();
        }
        // Reads the angle as an int with default 0, then shows it on the slope label and in a
        // toast.
        slopeAngle = bundle.getInt("EXRAL_TREE_ANGLE", 0);
        txViewSlope.setText("坡度 " + slopeAngle + "°");
        Toast.makeText(this, "已设置坡度值：" + slopeAngle + "°", Toast.LENGTH_SHORT).show();
    }

}
