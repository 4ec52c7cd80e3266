// Stand-in for rx.android.schedulers.AndroidSchedulers (RxAndroid 1, an Android archive not served
// as a jar): the RxJava 1 scheduler that runs work on the Android main thread through its Looper.
// Only the members the program calls.
package rx.android.schedulers;

import android.os.Handler;
import android.os.Looper;

import rx.Scheduler;
import rx.schedulers.Schedulers;

public final class AndroidSchedulers {
    private static final Scheduler MAIN_THREAD =
            Schedulers.from(command -> new Handler(Looper.getMainLooper()).post(command));

    private AndroidSchedulers() {
    }

    public static Scheduler mainThread() {
        return MAIN_THREAD;
    }
}
