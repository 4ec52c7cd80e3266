/*
 * Shows one fragment at a time in a fixed container view and remembers which fragment is current.
 * show replaces the container's content and makes the container visible; hide removes the current
 * fragment and sets the container to GONE. clearCurrent only forgets the tracked fragment, without
 * touching the view or the FragmentManager.
 */
package cn.dradavo.mapzone.mainpage;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class FragmentSwitcher {
    private int containerId;

    /**
     * 当前显示的fragment
     */
    private Fragment currentFragment;

    public FragmentSwitcher(int containerId) {
        this.containerId = containerId;
    }

    public void show(Fragment f, FragmentActivity activity) {
        // The check compares classes, not instances, so a new fragment of the same class as the
        // current one is ignored even if its arguments differ.
        if (currentFragment != null && currentFragment.getClass().equals(f.getClass())) {
            return;
        }

        View containerView = activity.findViewById(containerId);
        containerView.setVisibility(View.VISIBLE);
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        transaction.replace(containerId, f);
        // Allows committing after the activity has saved its state; the change may then be lost if
        // the activity is restored.
        transaction.commitAllowingStateLoss();

        currentFragment = f;
    }

    /****
     * 清空当前fragment
     */
    public void clearCurrent() {
        // Only forgets the fragment and leaves it attached. Afterwards hide does nothing, and the
        // next show of any class replaces it.
        if (currentFragment != null) {
            currentFragment = null;
        }
    }

    /**
     * Does nothing when no fragment is tracked, so the container keeps its current visibility.
     */
    public void hide(FragmentActivity activity) {
        if (currentFragment != null) {
            FragmentManager fragmentManager = activity.getSupportFragmentManager();

            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.remove(currentFragment);
            transaction.commitAllowingStateLoss();

            View containerView = activity.findViewById(containerId);
            containerView.setVisibility(View.GONE);

            currentFragment = null;
        }
    }

    public Fragment getCurrentFragment() {
        return currentFragment;
    }
}
