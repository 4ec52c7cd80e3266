/*
 * Configures a pull-to-refresh and pull-up-to-load layout by handing the base PullRefreshEvent a
 * header layout and a footer layout, each paired with a holder that receives its callbacks. Each
 * holder follows the same cycle: onPullProgress while the user drags, onStartLoading once loading
 * begins, and onReset afterwards. In each step it updates the text, arrow and progress bar of the
 * view passed in. Views are looked up lazily on the first callback, and the outer refreshing and
 * loadMoreRefreshing flags are set to true when the matching loading starts.
 */
package com.zallabex.zmnmodule.refresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zallabex.zmnmodule.R;

/**
 * SKR下拉刷新、上拉加载布局
 */

public class SKRPullRefreshLayout extends PullRefreshEvent {

    /**
     * Set to true by the header holder when refresh loading starts; nothing in this class sets
     * either flag back to false.
     */
    private boolean refreshing;
    private boolean loadMoreRefreshing;

    public SKRPullRefreshLayout(Context context) {
        this(context, null);
    }

    public SKRPullRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Both the two- and three-argument constructors call initLayout after super, and the
        // one-argument constructor reaches it through the two-argument one, so every instance gets
        // the same header and footer.
        initLayout();
    }

    public SKRPullRefreshLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initLayout();
    }

    private void initLayout() {
        setRefreshHeader(R.layout.skr_refresh_pulldowm, new RefreshHeaderHolder());
        setLoardMoreFooter(R.layout.skr_refresh_loadmore, new LoadMoreHolder());
        setAnimationDuration(300);
    }

    private class RefreshHeaderHolder implements com.zallabex.zmnmodule.refresh.OnPullListener {
        /**
         * These two flags remember which side of the threshold the last callback was on, so an
         * animation starts only on a crossing. From the initial state, a first callback with
         * progress 0.5 starts nothing, while one with 1.2 rotates the arrow up.
         */
        private boolean arrowUp = true;
        private boolean thresholdReached = false;
        /**
         * The two rotations mirror each other around the view's centre, and setFillAfter keeps the
         * arrow at its end angle after the 180 ms run, so it stays flipped while the drag
         * continues.
         */
        private Animation rotateUpAnimation = new RotateAnimation(0, -180,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        private Animation rotateDownAnimation;
        private ImageView arrowView;
        private ProgressBar refreshProgress;
        private TextView refreshText;

        private RefreshHeaderHolder() {
            rotateUpAnimation.setDuration(180);
            rotateUpAnimation.setFillAfter(true);

            rotateDownAnimation = new RotateAnimation(-180, 0,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            rotateDownAnimation.setDuration(180);
            rotateDownAnimation.setFillAfter(true);
        }

        private void bindViews(View view) {
            // Children are looked up only while any cached field is still null, so later callbacks
            // reuse the views found first, even if a different header view is passed.
            if (arrowView == null || refreshText == null || refreshProgress == null) {
                arrowView = (ImageView) view.findViewById(R.id.refresh_arrow);
                refreshText = (TextView) view.findViewById(R.id.refresh_textview);
                refreshProgress = (ProgressBar) view.findViewById(R.id.refresh_progressbar);
            }
        }

        // Flips the arrow only when the pull crosses the release threshold
        @Override
        public void onPullProgress(View headerView, float progress) {
            bindViews(headerView);
            // Progress below 1.0 counts as short of the release point; exactly 1.0 already counts
            // as reached.
            if (progress < 1.0f) {
                if (thresholdReached) {
                    refreshText.setText("下拉刷新");
                    arrowView.startAnimation(rotateDownAnimation);
                }
                arrowUp = true;
                thresholdReached = false;
            } else {
                if (arrowUp) {
                    refreshText.setText("松开刷新");
                    arrowView.startAnimation(rotateUpAnimation);
                }
                arrowUp = false;
                thresholdReached = true;
            }
        }

        @Override
        public void onStartLoading(View headerView) {
            bindViews(headerView);
            // clearAnimation drops the filled-after rotation, so the arrow is back at its
            // unrotated angle when it is shown again.
            arrowView.clearAnimation();
            arrowView.setVisibility(View.INVISIBLE);
            refreshProgress.setVisibility(View.VISIBLE);
            refreshText.setText("正在刷新");
            refreshing = true;
        }

        @Override
        public void onReset(View headerView) {
            // onReset leaves arrowUp and thresholdReached unchanged. If the last pull ended past
            // the threshold, the next onPullProgress below 1.0 sets the text again and plays the
            // downward rotation.
            bindViews(headerView);
            arrowView.clearAnimation();
            arrowView.setVisibility(View.VISIBLE);
            refreshProgress.setVisibility(View.INVISIBLE);
            refreshText.setText("下拉刷新");
        }
    }

    private class LoadMoreHolder implements OnLoadMoreListener {

        private TextView loadMoreText;
        private ProgressBar loadMoreProgress;

        private void bindViews(View loadMoreView) {
            if (loadMoreText == null || loadMoreProgress == null) {
                loadMoreText = (TextView) loadMoreView.findViewById(R.id.loadmore_textview);
                loadMoreProgress = (ProgressBar) loadMoreView.findViewById(R.id.loadmore_progressbar);
            }
        }

        @Override
        public void onPullProgress(View loadMoreView, float progress) {
            bindViews(loadMoreView);
            // Unlike the header, the footer sets its text on every callback and keeps no crossing
            // state; the same 1.0 threshold applies.
            if (progress < 1.0f) {
                loadMoreText.setText("上拉加载");
            } else {
                loadMoreText.setText("松开加载");
            }
        }

        @Override
        public void onStartLoading(View loadMoreView) {
            bindViews(loadMoreView);
            loadMoreProgress.setVisibility(View.VISIBLE);
            loadMoreText.setText("正在加载");
            loadMoreRefreshing = true;
        }

        @Override
        public void onReset(View loadMoreView) {
            bindViews(loadMoreView);
            // GONE removes the bar from layout, whereas the header hides its progress bar with
            // INVISIBLE and keeps its space.
            loadMoreProgress.setVisibility(View.GONE);
            loadMoreText.setText("上拉加载");
        }
    }
}
