// Stand-in for androidx.loader.content.Loader (AndroidX Loader library): loads its data off the
// main thread and delivers the result on the main thread. Only the members the program calls.
package androidx.loader.content;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.function.Consumer;

public abstract class Loader<D> {
    private final Context mContext;
    private D mResult;
    private boolean mHasResult;

    protected Loader(Context context) {
        mContext = context.getApplicationContext();
    }

    public Context getContext() {
        return mContext;
    }

    /** Loads the data; runs on a worker thread. */
    protected abstract D loadInBackground();

    public boolean hasResult() {
        return mHasResult;
    }

    public D getResult() {
        return mResult;
    }

    public void startLoading(Consumer<D> deliver) {
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            D data = loadInBackground();
            main.post(() -> {
                mResult = data;
                mHasResult = true;
                deliver.accept(data);
            });
        }, "Loader").start();
    }
}
