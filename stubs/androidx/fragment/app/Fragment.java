// Stand-in for androidx.fragment.app.Fragment (AndroidX Fragment library, not served here as a jar):
// a piece of a screen with its own view and lifecycle, driven by its FragmentManager over the
// Android framework. Only the members the program calls or overrides.
package androidx.fragment.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Fragment {
    static final int INITIALIZING = 0;
    static final int CREATED = 1;
    static final int VIEW_CREATED = 2;
    static final int STARTED = 3;
    static final int RESUMED = 4;

    int mState = INITIALIZING;
    FragmentActivity mHost;
    FragmentManager mFragmentManager;
    Bundle mArguments;
    View mView;
    ViewGroup mContainer;
    int mContainerId;
    boolean mHidden;
    boolean mAdded;

    public Fragment() {
    }

    public final FragmentActivity getActivity() {
        return mHost;
    }

    public final FragmentActivity requireActivity() {
        if (mHost == null) {
            throw new IllegalStateException("Fragment " + this + " not attached to an activity.");
        }
        return mHost;
    }

    public Context getContext() {
        return mHost;
    }

    public final Context requireContext() {
        return requireActivity();
    }

    public final Resources getResources() {
        return requireContext().getResources();
    }

    public final String getString(int resId) {
        return getResources().getString(resId);
    }

    public final String getString(int resId, Object... formatArgs) {
        return getResources().getString(resId, formatArgs);
    }

    /**
     * The fragment throws here as soon as it is attached and past INITIALIZING, even if no state
     * has been saved, unlike AndroidX, which throws only once its FragmentManager has saved state.
     */
    public void setArguments(Bundle args) {
        if (mFragmentManager != null && mState > INITIALIZING) {
            throw new IllegalStateException("Fragment already added and state has been saved");
        }
        mArguments = args;
    }

    public final Bundle getArguments() {
        return mArguments;
    }

    public View getView() {
        return mView;
    }

    public final int getId() {
        return mContainerId;
    }


    public final boolean isAdded() {
        return mHost != null && mAdded;
    }

    public final boolean isHidden() {
        return mHidden;
    }


    public final boolean isVisible() {
        return isAdded() && !isHidden() && mView != null && mView.getWindowToken() != null
                && mView.getVisibility() == View.VISIBLE;
    }

    public final FragmentManager getFragmentManager() {
        return mFragmentManager;
    }

    public LayoutInflater getLayoutInflater() {
        return LayoutInflater.from(requireContext());
    }

    public void startActivity(Intent intent) {
        requireActivity().startActivity(intent);
    }

    public void startActivityForResult(Intent intent, int requestCode) {
        requireActivity().startActivityFromFragment(this, intent, requestCode);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onAttach(Context context) {
        if (mHost != null) {
            onAttach((Activity) mHost);
        }
    }

    @Deprecated
    public void onAttach(Activity activity) {
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onActivityCreated(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroyView() {
    }

    public void onDestroy() {
    }

    public void onDetach() {
    }

    /** Moves this fragment up or down its lifecycle, one step at a time, to the given state. */
    void moveToState(int newState) {
        // Every callback gets a null saved state, and onSaveInstanceState is never called here.
        // AndroidX saves fragment state and hands it back when the fragment is recreated.
        while (mState < newState) {
            switch (mState) {
                case INITIALIZING:
                    onAttach((Context) mHost);
                    onCreate(null);
                    break;
                case CREATED:
                    createView();
                    onActivityCreated(null);
                    break;
                case VIEW_CREATED:
                    onStart();
                    break;
                case STARTED:
                    onResume();
                    break;
                default:
                    break;
            }
            mState++;
        }
        while (mState > newState) {
            switch (mState) {
                case RESUMED:
                    onPause();
                    break;
                case STARTED:
                    onStop();
                    break;
                case VIEW_CREATED:
                    onDestroyView();
                    if (mContainer != null && mView != null) {
                        mContainer.removeView(mView);
                    }
                    mView = null;
                    mContainer = null;
                    break;
                case CREATED:
                    onDestroy();
                    onDetach();
                    break;
                default:
                    break;
            }
            mState--;
        }
    }

    private void createView() {
        if (mContainerId != 0) {
            mContainer = mFragmentManager.findContainer(mContainerId);
            if (mContainer == null) {
                throw new IllegalArgumentException("No view found for id 0x"
                        + Integer.toHexString(mContainerId) + " for fragment " + this);
            }
        }
        mView = onCreateView(getLayoutInflater(), mContainer, null);
        if (mView != null) {
            if (mContainer != null) {
                mContainer.addView(mView);
            }
            if (mHidden) {
                mView.setVisibility(View.GONE);
            }
            onViewCreated(mView, null);
        }
    }

    /**
     * Hiding or showing only changes the view's visibility here and calls no onHiddenChanged,
     * unlike AndroidX, which calls it on each change.
     */
    void setHidden(boolean hidden) {
        if (mHidden == hidden) {
            return;
        }
        mHidden = hidden;
        if (mView != null) {
            mView.setVisibility(hidden ? View.GONE : View.VISIBLE);
        }
    }
}
