/*
 * Exercises the tree-height screen by feeding fake accelerometer and magnetometer readings through
 * Robolectric's sensor shadow. Each test presses the crosshair view to take a base sighting and
 * then a top sighting. A result dialog then offers confirm or remeasure. The returned height
 * string is checked against the camera-height formula within 0.02. The order of presses matters:
 * the first accepted press is the base and the next is the top.
 */
package com.calvira.dradavo.treeheight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.widget.TextView;

import com.calvira.R;
import com.calvira.dradavo.Screens;
import com.calvira.dradavo.activity.UtilApplcation;
import com.calvira.dradavo.treeheight.activity.SGMeasureActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
@Config(application = UtilApplcation.class)
public class TreeHeightScreenTest {
    /**
     * Shadow of the app's sensor manager, shared by setUp and aim so that events reach whatever
     * listeners the screen registered.
     */
    private ShadowSensorManager sensors;
    private Sensor accelerometer;
    private Sensor magnetometer;

    @Before
    public void setUp() throws Exception {
        Screens.freshSettings();
        Screens.addBackCamera();
        SensorManager manager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        sensors = Shadows.shadowOf(manager);
        // Both sensors are added before any screen is built, so they exist by the time the screen
        // registers its listeners.
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        sensors.addSensor(accelerometer);
        sensors.addSensor(magnetometer);
    }

    /** Holds the phone in portrait, its camera tilted by degrees below the horizon (above when negative). */
    private void aim(double degrees) {
        // Gravity of 9.81 is split between y and z. At 30 degrees, y gets 9.81·cos30 ≈ 8.50 and z
        // gets 9.81·sin30 ≈ 4.905. The magnetic reading stays fixed, so only the tilt changes
        // between calls.
        double a = Math.toRadians(degrees);
        // Forty identical pairs are sent, so all of the latest readings the screen has seen carry
        // the new tilt.
        for (int i = 0; i < 40; i++) {
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setValues(new float[]{0f, (float) (9.81 * Math.cos(a)), (float) (9.81 * Math.sin(a))}).build());
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(magnetometer)
                    .setValues(new float[]{0f, 20f, -40f}).build());
        }
    }

    @Test
    public void treeHeightFromBaseAndTopSightings() {
        SGMeasureActivity screen = Robolectric.buildActivity(SGMeasureActivity.class, new Intent()).setup().visible().get();
        ShadowDialog.getLatestDialog().dismiss();
        // The default camera height of 1.7 m is the one the expected-height formulas below use.
        assertEquals("身高 1.7m", ((TextView) screen.findViewById(R.id.ac_camera_height)).getText().toString());

        aim(30);
        screen.findViewById(R.id.ac_cross_view).performClick();
        aim(-45);
        screen.findViewById(R.id.ac_cross_view).performClick();

        // After the top sighting, the latest dialog is the result dialog; its message ends with
        // the same height text that the result intent carries.
        AlertDialog result = (AlertDialog) ShadowDialog.getLatestDialog();
        String text = Shadows.shadowOf(result).getMessage().toString();
        result.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(screen).getResultCode());
        String height = Shadows.shadowOf(screen).getResultIntent().getStringExtra("EXRAL_TREE_HEIGHT");
        assertTrue(text.endsWith("树木高度：" + height + "m"));
        // base 30° below and top 45° above the eye at 1.7 m, less the app's 8% smoothing
        double expected = 1.7 * (1 + Math.tan(Math.toRadians(45)) / Math.tan(Math.toRadians(30))) * 0.92;
        assertEquals(expected, Double.parseDouble(height), 0.02);
    }

    /** A base sighting with the camera above the horizon is refused, so the next press takes the base again. */
    @Test
    public void refusedBaseSightingIsTakenAgain() {
        SGMeasureActivity screen = Robolectric.buildActivity(SGMeasureActivity.class, new Intent()).setup().visible().get();
        ShadowDialog.getLatestDialog().dismiss();

        // A base sighting at -20 puts the camera above the horizon and is refused. The 30-degree
        // press after it becomes the base and -45 becomes the top, which gives the same 4.27 m as
        // the first test.
        aim(-20);
        screen.findViewById(R.id.ac_cross_view).performClick();
        aim(30);
        screen.findViewById(R.id.ac_cross_view).performClick();
        aim(-45);
        screen.findViewById(R.id.ac_cross_view).performClick();

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String height = Shadows.shadowOf(screen).getResultIntent().getStringExtra("EXRAL_TREE_HEIGHT");
        double expected = 1.7 * (1 + Math.tan(Math.toRadians(45)) / Math.tan(Math.toRadians(30))) * 0.92;
        assertEquals(expected, Double.parseDouble(height), 0.02);
    }

    /** After 重测 the prompt asks for the top again, and the next press takes a new top with the same base. */
    @Test
    public void remeasureAsksForTheTopAgain() {
        SGMeasureActivity screen = Robolectric.buildActivity(SGMeasureActivity.class, new Intent()).setup().visible().get();
        ShadowDialog.getLatestDialog().dismiss();

        aim(30);
        screen.findViewById(R.id.ac_cross_view).performClick();
        aim(-45);
        screen.findViewById(R.id.ac_cross_view).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // A prompt containing 顶部 shows the screen is waiting for a top sighting rather than a
        // base.
        assertTrue(((TextView) screen.findViewById(R.id.ac_camera_msg)).getText().toString().contains("顶部"));
        aim(-60);
        screen.findViewById(R.id.ac_cross_view).performClick();

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String height = Shadows.shadowOf(screen).getResultIntent().getStringExtra("EXRAL_TREE_HEIGHT");
        // tan60 / tan30 = 1.732 / 0.5774 = 3, so 1.7 × 4 × 0.92 ≈ 6.26 m; this holds only if the
        // 30-degree base was kept.
        double expected = 1.7 * (1 + Math.tan(Math.toRadians(60)) / Math.tan(Math.toRadians(30))) * 0.92;
        assertEquals(expected, Double.parseDouble(height), 0.02);
    }
}
