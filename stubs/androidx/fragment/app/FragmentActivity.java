// Stand-in for androidx.fragment.app.FragmentActivity (AndroidX Fragment library): an Activity
// that hosts fragments through its FragmentManager, moves them with its own lifecycle and hands
// them the results of the activities they start. Only the members the program calls.
package androidx.fragment.app;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.SparseArray;

import androidx.loader.app.LoaderManager;

public class FragmentActivity extends Activity {
    private final FragmentManager mFragments = new FragmentManager();
    private final SparseArray<Fragment> mPendingRequests = new SparseArray<>();
    private int mNextRequestIndex;
    private LoaderManager mLoaderManager;

    public FragmentManager getSupportFragmentManager() {
        return mFragments;
    }

    @Deprecated
    public LoaderManager getSupportLoaderManager() {
        if (mLoaderManager == null) {
            mLoaderManager = new LoaderManager();
        }
        return mLoaderManager;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mFragments.attach(this);
        super.onCreate(savedInstanceState);
        mFragments.moveToState(Fragment.CREATED);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mFragments.moveToState(Fragment.STARTED);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        mFragments.moveToState(Fragment.RESUMED);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mFragments.moveToState(Fragment.STARTED);
    }

    @Override
    protected void onStop() {
        super.onStop();
        mFragments.moveToState(Fragment.CREATED);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mFragments.moveToState(Fragment.INITIALIZING);
    }

    void startActivityFromFragment(Fragment fragment, Intent intent, int requestCode) {
        if (requestCode == -1) {
            startActivityForResult(intent, -1);
            return;
        }
        // A requestCode with bits above the low 16 is silently cut to its low 16 bits here.
        // AndroidX rejects such a code with IllegalArgumentException.
        startActivityForResult(intent, (remember(fragment) << 16) + (requestCode & 0xffff));
    }

    private int remember(Fragment fragment) {
        int index = (mNextRequestIndex++ % 0x7ffe) + 1;
        mPendingRequests.put(index, fragment);
        return index;
    }

    private Fragment takeRequester(int requestCode) {
        int index = requestCode >> 16;
        // An unknown nonzero index goes on to the activity's own onActivityResult here. AndroidX
        // logs a warning and drops that result. This stub also holds the fragment instance, where
        // AndroidX finds the fragment again by its internal id, so a recreated fragment still gets
        // its result there.
        if (index == 0) {
            return null;
        }
        Fragment fragment = mPendingRequests.get(index);
        mPendingRequests.remove(index);
        return fragment;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Fragment fragment = takeRequester(requestCode);
        if (fragment != null) {
            fragment.onActivityResult(requestCode & 0xffff, resultCode, data);
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        for (Fragment fragment : mFragments.mAdded) {
            fragment.onConfigurationChanged(newConfig);
        }
    }
}
