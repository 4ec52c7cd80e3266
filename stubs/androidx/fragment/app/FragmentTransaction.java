// Stand-in for androidx.fragment.app.FragmentTransaction (AndroidX Fragment library): records
// add, replace, remove, show and hide operations and runs them on commit through its
// FragmentManager. Only the members the program calls.
package androidx.fragment.app;

import java.util.ArrayList;

public class FragmentTransaction {
    private static final int ADD = 1;
    private static final int REPLACE = 2;
    private static final int REMOVE = 3;
    private static final int HIDE = 4;
    private static final int SHOW = 5;

    private static final class Op {
        final int cmd;
        final Fragment fragment;

        Op(int cmd, Fragment fragment) {
            this.cmd = cmd;
            this.fragment = fragment;
        }
    }

    private final FragmentManager mManager;
    private final ArrayList<Op> mOps = new ArrayList<>();
    private boolean mCommitted;

    FragmentTransaction(FragmentManager manager) {
        mManager = manager;
    }

    public FragmentTransaction add(int containerViewId, Fragment fragment) {
        return doAdd(containerViewId, fragment, ADD);
    }

    public FragmentTransaction replace(int containerViewId, Fragment fragment) {
        return doAdd(containerViewId, fragment, REPLACE);
    }

    public FragmentTransaction remove(Fragment fragment) {
        mOps.add(new Op(REMOVE, fragment));
        return this;
    }

    public FragmentTransaction hide(Fragment fragment) {
        mOps.add(new Op(HIDE, fragment));
        return this;
    }

    public FragmentTransaction show(Fragment fragment) {
        mOps.add(new Op(SHOW, fragment));
        return this;
    }

    public int commit() {
        markCommitted();
        mManager.enqueue(this);
        // Always returns 0 here, whereas AndroidX returns a negative number for a transaction not
        // added to the back stack.
        return 0;
    }

    public int commitAllowingStateLoss() {
        return commit();
    }

    public void commitNow() {
        markCommitted();
        // All transactions already committed run first here. AndroidX's commitNow runs only this
        // transaction and leaves the pending ones queued.
        mManager.executePendingTransactions();
        run();
    }

    private FragmentTransaction doAdd(int containerViewId, Fragment fragment, int cmd) {
        if (fragment.mContainerId != 0 && fragment.mContainerId != containerViewId) {
            throw new IllegalStateException("Can't change container ID of fragment " + fragment);
        }
        fragment.mContainerId = containerViewId;
        mOps.add(new Op(cmd, fragment));
        return this;
    }

    private void markCommitted() {
        if (mCommitted) {
            throw new IllegalStateException("commit already called");
        }
        mCommitted = true;
    }

    /** Runs the operations in order. */
    void run() {
        for (Op op : mOps) {
            switch (op.cmd) {
                case ADD:
                    mManager.addFragment(op.fragment);
                    break;
                case REPLACE:
                    for (Fragment old : new ArrayList<>(mManager.mAdded)) {
                        if (old.mContainerId == op.fragment.mContainerId && old != op.fragment) {
                            mManager.removeFragment(old);
                        }
                    }
                    if (!mManager.mAdded.contains(op.fragment)) {
                        mManager.addFragment(op.fragment);
                    }
                    break;
                case REMOVE:
                    mManager.removeFragment(op.fragment);
                    break;
                case HIDE:
                    op.fragment.setHidden(true);
                    break;
                default:
                    op.fragment.setHidden(false);
                    break;
            }
        }
    }
}
