/*
 * Starts the stubs through ServerSetup, resolves the package's MAIN/LAUNCHER activity and walks
 * through up to 20 screens. For each screen it builds the activity, lets the main looper run for
 * two seconds, prints the visible texts and saves a PNG, then moves on to whichever activity that
 * screen started. Before the first screen it grants every permission the manifest requests and
 * registers the binder of each declared service that returns one, so later permission checks and
 * bindService calls succeed.
 */
package cn.dradavo.mapzone;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The start: Robolectric is the program's host. It starts the server and mail stand-ins, launches the manifest's launcher activity by its
 * MAIN/LAUNCHER intent, follows each activity the program starts, prints the visible texts of each
 * screen and writes its PNG to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        ServerSetup.start();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0);
        // When no launcher activity resolves, the test prints a note and returns without failing.
        if (found.isEmpty()) {
            System.out.println("start: waiting for the launcher activity, which does not compile yet");
            return;
        }
        // The user has allowed what the manifest asks for (the start's permission dialog asks once).
        grantAll();
        // Binders are registered before the first activity is built, so bind calls made during its
        // start-up find them.
        bindServices();
        // The implicit launcher intent becomes explicit for the first match, since its component
        // name is used to load the class.
        Intent next = launcher.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
        // The walk ends when a screen starts no activity or after the 20th screen.
        for (int screen = 1; next != null && screen <= 20; screen++) {
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, next).setup().visible().get();
            // Idling the main looper for two seconds runs posted work and delays up to that long
            // before the screen is read.
            Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
            System.out.println("screen " + screen + ": " + type.getName());
            printTexts(activity.getWindow().getDecorView());
            shoot(activity.getWindow().getDecorView(), screen + "-" + type.getSimpleName());
            // Returns the next intent the application started, or null, which ends the loop.
            next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
    }

    /** The user has allowed what the manifest asks for. */
    public static void grantAll() throws Exception {
        android.content.pm.PackageInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), android.content.pm.PackageManager.GET_PERMISSIONS);
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(info.requestedPermissions);
    }

    /** As the system does, a bound service of the manifest hands its binder to whoever binds it. */
    public static void bindServices() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        for (android.content.pm.ServiceInfo info : app.getPackageManager()
                .getPackageInfo(app.getPackageName(), android.content.pm.PackageManager.GET_SERVICES).services) {
            Class<? extends android.app.Service> type = Class.forName(info.name).asSubclass(android.app.Service.class);
            Intent intent = new Intent(app, type);
            // Each service is created and its onBind is called directly, just as the system would
            // on a bind.
            android.os.IBinder binder = Robolectric.buildService(type, intent).create().get().onBind(intent);
            // A null binder means the service is not bindable, so nothing is registered for it.
            if (binder != null) {
                Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
            }
        }
    }

    private static void printTexts(View view) {
        // A view that is not visible is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }

    private static void shoot(View view, String name) throws Exception {
        // Both sizes are raised to at least 1 because createBitmap rejects a zero width or height,
        // which an unlaid-out view reports.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The folder is resolved against the working directory and created if it is missing.
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
