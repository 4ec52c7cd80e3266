// Stand-in for androidx.loader.app.LoaderManager (AndroidX Loader library): keeps an activity's
// loaders by id, makes each through its callbacks once, starts it, and hands each result to the
// callbacks. Only the members the program calls.
package androidx.loader.app;

import android.os.Bundle;
import android.util.SparseArray;

import androidx.loader.content.Loader;

public class LoaderManager {
    public interface LoaderCallbacks<D> {
        Loader<D> onCreateLoader(int id, Bundle args);

        void onLoadFinished(Loader<D> loader, D data);

        void onLoaderReset(Loader<D> loader);
    }

    private final SparseArray<Loader<?>> mLoaders = new SparseArray<>();

    @SuppressWarnings("unchecked")
    public <D> Loader<D> initLoader(int id, Bundle args, LoaderCallbacks<D> callback) {
        Loader<D> loader = (Loader<D>) mLoaders.get(id);
        if (loader == null) {
            loader = callback.onCreateLoader(id, args);
            mLoaders.put(id, loader);
            final Loader<D> started = loader;
            loader.startLoading(data -> callback.onLoadFinished(started, data));
        } else if (loader.hasResult()) {
            callback.onLoadFinished(loader, loader.getResult());
        }
        return loader;
    }
}
