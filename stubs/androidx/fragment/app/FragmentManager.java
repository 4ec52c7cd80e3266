// Stand-in for androidx.fragment.app.FragmentManager (AndroidX Fragment library): keeps the
// fragments of an activity or of a parent fragment, runs their transactions (posted to the main
// thread on commit, at once on commitNow) and its back stack, and moves them with its host's
// lifecycle. Only the members the program calls.
package androidx.fragment.app;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class FragmentManager {
    final Fragment mParent;
    FragmentActivity mHost;
    int mState = Fragment.INITIALIZING;
    final ArrayList<Fragment> mAdded = new ArrayList<>();
    final ArrayList<FragmentTransaction> mBackStack = new ArrayList<>();
    private final ArrayList<FragmentTransaction> mPending = new ArrayList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mExecCommit = this::executePendingTransactions;

    FragmentManager(Fragment parent) {
        mParent = parent;
    }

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

    public Fragment findFragmentByTag(String tag) {
        for (int i = mAdded.size() - 1; i >= 0; i--) {
            Fragment f = mAdded.get(i);
            if (tag != null && tag.equals(f.mTag)) {
                return f;
            }
        }
        return null;
    }

    public List<Fragment> getFragments() {
        return new ArrayList<>(mAdded);
    }

    public int getBackStackEntryCount() {
        return mBackStack.size();
    }

    public boolean executePendingTransactions() {
        mHandler.removeCallbacks(mExecCommit);
        boolean any = false;
        while (!mPending.isEmpty()) {
            mPending.remove(0).run(false);
            any = true;
        }
        return any;
    }

    public void popBackStack() {
        mHandler.post(this::popBackStackImmediate);
    }

    public boolean popBackStackImmediate() {
        executePendingTransactions();
        if (mBackStack.isEmpty()) {
            return false;
        }
        mBackStack.remove(mBackStack.size() - 1).run(true);
        return true;
    }

    void enqueue(FragmentTransaction transaction) {
        mPending.add(transaction);
        mHandler.removeCallbacks(mExecCommit);
        mHandler.post(mExecCommit);
    }

    ViewGroup findContainer(int id) {
        View root = mParent != null ? mParent.getView() : null;
        View found = root != null ? root.findViewById(id) : mHost.findViewById(id);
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
        f.mParentFragment = mParent;
        f.moveToState(mState);
    }

    void removeFragment(Fragment f) {
        if (mAdded.remove(f)) {
            f.moveToState(Fragment.INITIALIZING);
            f.mAdded = false;
            f.mHost = null;
            f.mFragmentManager = null;
            f.mChildFragmentManager = null;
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
