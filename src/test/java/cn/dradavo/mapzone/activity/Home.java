package cn.dradavo.mapzone.activity;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import cn.dradavo.mapzone.ServerSetup;
import cn.dradavo.mapzone.StartApp;

import app.transfer.DownloadDialog;

/**
 * Test set-up: the program's start as StartApp runs it (permissions allowed, services bound, the start's folders and
 * assets), then the map home (the patrol main page's map after sign-in), opened as the start opens its page.
 */
public final class Home {
    private Home() {
    }

    public static MainActivity open() throws Exception {
        Intent home = new Intent(start(), MainActivity.class);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, home).setup().visible().get();
        idle();
        return main;
    }

    /** The program's start as the launcher runs it: it reads the shipped configuration (app_config.conf, app_settings.conf). */
    public static StartActivity start() throws Exception {
        prepare();
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        idle();
        // the settings files leave the server addresses empty: the run points them at the stand-ins again
        ServerSetup.start();
        return start;
    }

    /**
     * What the start leaves for the home: the server stand-ins running with the settings pointed at them, the
     * manifest's permissions allowed, its services bound, a fresh GPS
     * helper (a process-wide singleton) for this test's LocationManager, and the page-state keeper that an earlier
     * test's home left on the process-wide event bus and the download dialog that an earlier test's download left let go.
     */
    public static void prepare() throws Exception {
        ServerSetup.start();
        android.app.Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        java.lang.reflect.Field gps = app.gps.GpsHelper.class.getDeclaredField("instance");
        gps.setAccessible(true);
        gps.set(null, null);
        Object state = cn.dradavo.mapzone.mainpage.MainPageStateBiz.getInstance();
        if (org.greenrobot.eventbus.EventBus.getDefault().isRegistered(state)) {
            org.greenrobot.eventbus.EventBus.getDefault().unregister(state);
        }
        // a download that an earlier test's sign-in left running keeps the process-wide download dialog, which refuses 下载
        DownloadDialog.getInstance().reset();
        StartApp.bindServices();
    }

    /** A project still loading, or a transfer still running, on its own thread would hand its last step to the next test's main looper: it ends here. */
    public static void settle() {
        for (int i = 0; i < 200 && Thread.getAllStackTraces().values().stream().anyMatch(stack -> java.util.Arrays.stream(stack)
                .anyMatch(frame -> frame.getClassName().startsWith("cn.dradavo.mapzone.project.ProjectOpener")
                        || frame.getClassName().startsWith("app.transfer."))); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** The first view of the type in the tree. */
    public static <T extends android.view.View> T find(android.view.View view, Class<T> type) {
        return find(view, type, found -> true);
    }

    /** The first text view in the tree that shows the text. */
    public static android.widget.TextView find(android.view.View view, String text) {
        return find(view, android.widget.TextView.class, found -> text.contentEquals(found.getText()));
    }

    /** The first view of the type in the tree that matches. */
    public static <T extends android.view.View> T find(android.view.View view, Class<T> type, java.util.function.Predicate<T> match) {
        if (type.isInstance(view) && match.test(type.cast(view))) return type.cast(view);
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                T found = find(((android.view.ViewGroup) view).getChildAt(i), type, match);
                if (found != null) return found;
            }
        }
        return null;
    }
}
