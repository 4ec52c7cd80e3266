// Stand-in for androidx.fragment.app.FragmentManager (AndroidX Fragment library): keeps the
// fragments of an activity, runs their transactions (posted to the main thread on commit, at once
// on commitNow), and moves them with its host's lifecycle. Only the members the program calls.
package androidx.fragment.app;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class FragmentManager {
    FragmentActivity mHost;
    int mState = Fragment.INITIALIZING;
    final ArrayList<Fragment> mAdded = new ArrayList<>();
    private final ArrayList<FragmentTransaction> mPending = new ArrayList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mExecCommit = this::executePendingTransactions;

    void attach(FragmentActivity host) {
        mHost = host;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(this);
    }

    public Fragment findFragmentById(int id) {
        for (int i = mAdded.size() - 1; i >= 0; i--) {
            Fragment f = mAdded.get(i);
            if (f.mContainerId == id) {
                return f;
            }
        }
        return null;
    }

    public boolean executePendingTransactions() {
        mHandler.removeCallbacks(mExecCommit);
        boolean any = false;
        while (!mPending.isEmpty()) {
            mPending.remove(0).run();
            any = true;
        }
        return any;
    }

    /**
     * A commit is accepted at any time here. In AndroidX, commit throws IllegalStateException
     * after the host has saved its state, and only commitAllowingStateLoss goes through.
     */
    void enqueue(FragmentTransaction transaction) {
        mPending.add(transaction);
        mHandler.removeCallbacks(mExecCommit);
        mHandler.post(mExecCommit);
    }

    ViewGroup findContainer(int id) {
        View found = mHost.findViewById(id);
        return found instanceof ViewGroup ? (ViewGroup) found : null;
    }

    void addFragment(Fragment f) {
        if (mAdded.contains(f)) {
            throw new IllegalStateException("Fragment already added: " + f);
        }
        mAdded.add(f);
        f.mAdded = true;
        f.mHost = mHost;
        f.mFragmentManager = this;
        f.moveToState(mState);
    }

    void removeFragment(Fragment f) {
        if (mAdded.remove(f)) {
            f.moveToState(Fragment.INITIALIZING);
            f.mAdded = false;
            f.mHost = null;
            f.mFragmentManager = null;
        }
    }

    /** Moves every fragment to the host's new state. */
    void moveToState(int state) {
        mState = state;
        for (Fragment f : new ArrayList<>(mAdded)) {
            f.moveToState(state);
        }
    }
}
