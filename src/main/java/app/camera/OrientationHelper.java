/*
 * Turns accelerometer readings into device-orientation and stability events for one
 * OrientationCallback. start registers the sensor listener and sends the current display rotation,
 * in degrees, through onRotationChanged. Each reading is turned into a tilt angle and snapped to
 * 0, 90, 180 or 270 for onOrientationChanged. Motion tracking fires onStable after about 500 ms of
 * stillness, then mutes motion checks for 2 seconds through suppressUntil, a field shared by the
 * outer class and its listener. stop unregisters the listener and drops the display.
 */
package app.camera;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.SparseIntArray;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.WindowManager;

import com.calvira.dradavo.common.RunLogger;

public class OrientationHelper {

    public interface OrientationCallback {

        /**
         * Za každé otočení zařízení
         *
         * @param rotation
         */
        void onRotationChanged(int rotation);

        /**
         * Za každé otočení zařízení o 90
         *
         * @param rotation
         */
        void onOrientationChanged(int rotation);

        /**
         * Když se zařízení stabilizovalo
         */
        void onStable();
    }

    /**
     * Static but rebuilt by every constructor; it maps the Surface.ROTATION_ constants to degrees.
     */
    private static SparseIntArray rotationMap;
    private final SensorManager sensorManager;
    private Sensor sensor;
    private SensorListener sensorListener;
    private Display display;
    private boolean listening = false;
    private OrientationCallback cameraController;
    /**
     * Last snapped orientation reported; ORIENTATION_UNKNOWN forces the next snapped value to be
     * reported.
     */
    private int lastOrientation = OrientationEventListener.ORIENTATION_UNKNOWN;
    /**
     * Wall-clock milliseconds until which motion checks are skipped; 0 means no suppression.
     */
    private long suppressUntil;

    public OrientationHelper(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (sensor != null) {
            sensorListener = new SensorListener();
        } else {
            RunLogger.log("OrientationModel->mSensor == null");
        }
        rotationMap = new SparseIntArray();
        rotationMap.put(Surface.ROTATION_0, 0);
        rotationMap.put(Surface.ROTATION_90, 90);
        rotationMap.put(Surface.ROTATION_180, 180);
        rotationMap.put(Surface.ROTATION_270, 270);
    }

    private void notifyStable() {
        if (cameraController != null) {
            cameraController.onStable();
        }
    }

    /**
     * Clears the reported orientation and suppression; the listener reset marks the device as
     * moving, so the next still period fires onStable again.
     */
    public void reset() {
        lastOrientation = OrientationEventListener.ORIENTATION_UNKNOWN;
        suppressUntil = 0;
        if (sensorListener != null)
            sensorListener.reset();
    }



    public void setCallback(OrientationCallback callback) {
        cameraController = callback;
        // When start has already captured the display, the new callback gets the current rotation
        // at once.
        if (display != null) {
            dispatchOrientation(rotationMap.get(display.getRotation()));
        }
    }

    public void start(Activity activity) {
        // The display is read even when there is no accelerometer, but then the method returns
        // before dispatching the rotation.
        display = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (sensor == null) {
            return;
        }
        // The listening flag prevents registering the same listener twice.
        if (!listening) {
            if (sensorListener != null) {
                sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_UI);
            }
            listening = true;
        }
        dispatchOrientation(rotationMap.get(display.getRotation()));
    }

    public void stop() {
        if (sensor == null) {
            return;
        }
        if (listening) {
            if (sensorListener != null) {
                sensorManager.unregisterListener(sensorListener);
            }
            listening = false;
        }
        // Dropping the display stops setCallback from dispatching until start runs again.
        display = null;
    }

    public void setSuppressUntil(long suppressUntil) {
        this.suppressUntil = suppressUntil;
    }

    void dispatchOrientation(int orientation) {
        if (cameraController != null) {
            cameraController.onRotationChanged(orientation);
        }
    }

    class SensorListener implements SensorEventListener {

        /**
         * 朝向
         */
        private int lastOrientation = OrientationEventListener.ORIENTATION_UNKNOWN;
        /**
         * Previous reading, used to measure the change between samples; threshold is the largest
         * change magnitude still counted as still.
         */
        private float lastX = 0.0f, lastY = 0.0f, lastZ = 0.0f;
        private float threshold = 0.25f;

        /**
         * state: 0=initial, 1=moving, 2=stable
         */
        private int state = 0;

        /**
         * 记录设备进入stable状态的时间点
         */
        private long stateTime = 0;

        /**
         * 是否在移动中
         */
        private boolean moving = false;



        @Override
        public void onAccuracyChanged(Sensor sensor, int i) {

        }

        public void updateOrientation(int orientation) {
            // Snaps to the nearest quarter turn: 50 becomes 95 / 90 * 90 = 90, and 330 becomes 375
            // % 360 = 15, which gives 0.
            orientation = (((orientation + 45) % 360) / 90) * 90;
            if (OrientationHelper.this.lastOrientation != orientation) {
                OrientationHelper.this.lastOrientation = orientation;
                if (cameraController != null) {
                    cameraController.onOrientationChanged(orientation);
                }
            }
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            // Axes are negated so an upright portrait reading near (0, 9.8, 0) gives atan2(9.8, 0)
            // = 90 degrees, and then 90 - 90 = 0.
            float x = -event.values[0];
            float y = -event.values[1];
            float z = -event.values[2];

            // 设备朝向
            {
                // 设备平放（俯仰角过大）时不刷新朝向

                int orientation = OrientationEventListener.ORIENTATION_UNKNOWN;
                float normalize = x * x + y * y;
                // The angle is computed only when the horizontal component squared, times 4, is at
                // least z squared, so a device lying nearly flat keeps the orientation unknown.
                if (normalize * 4 >= z * z) {
                    double angle = (float) Math.atan2(-y, x) * 57.29577957855f; // 弧度换算成角度
                    orientation = Math.round((float) angle);
                    orientation = 90 - orientation;
                    while (orientation >= 360) // 大于等于360的角度换算到0~360
                        orientation -= 360;
                    while (orientation < 0) // 小于0的角度换成正角度
                        orientation += 360;
                }
                if (orientation != OrientationEventListener.ORIENTATION_UNKNOWN
                        && orientation != this.lastOrientation) {
                    this.lastOrientation = orientation;
                    updateOrientation(orientation);
                }
            }

            // During suppression the orientation is still updated, but motion detection and the
            // stored previous reading are skipped.
            if (suppressUntil > 0 && System.currentTimeMillis() < suppressUntil) {
                 return;    //稳定后的一段时间内不检测移动
            } else {
                suppressUntil = 0;
            }

            float deltaX = Math.abs(x - lastX);
            float deltaY = Math.abs(y - lastY);
            float deltaZ = Math.abs(z - lastZ);
            // The Euclidean size of the change between samples decides moving versus still.
            double delta = Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ);
            if (delta > threshold) {
                state = 1;
                moving = true;
            } else {
                if (state != 2) {
                    // stateTime marks the start of the current still stretch.
                    stateTime = System.currentTimeMillis();
                    state = 2;
                }
                // onStable fires once per movement, after more than 500 ms of stillness, then
                // motion checks pause for 2000 ms.
                if (moving && System.currentTimeMillis() - stateTime > 500) {
                    moving = false;
                    notifyStable();
                    setSuppressUntil(System.currentTimeMillis() + 2000);
                }
            }

            lastX = x;
            lastY = y;
            lastZ = z;
        }


        public void reset() {
            lastOrientation = OrientationEventListener.ORIENTATION_UNKNOWN;
            lastX = 0.0f;
            lastY = 0.0f;
            lastZ = 0.0f;

            // Zeroed previous values make the first reading after reset a large change, and moving
            // = true lets a later still stretch report onStable.
            state = 1;
            moving = true;
        }
    }
}
