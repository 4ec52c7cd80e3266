/*
 * Redraws the geo map's debug info every 500 ms once start is called. start makes the view visible
 * and posts refreshTask. The task posts itself again before invalidating, so the loop runs until
 * detaching removes the callbacks, and reattaching restarts it if started is set. Each onDraw
 * hands the canvas and the map's debug info to the map's drawDebug.
 */
package cn.dradavo.mapzone.view;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import cn.dradavo.mapzone.application.MapzoneApplication;
import com.calvira.dradavo.error.ContextTask;

public class DebugView extends View {

	public DebugView(Context context) {
		super(context);

	}

	@Override
	protected void onDraw(Canvas canvas) {

		MapzoneApplication.getInstance().getGeoMap().drawDebug(canvas, MapzoneApplication.getInstance().getGeoMap().getDebugInfo());

		super.onDraw(canvas);
	}

	private int refreshInterval = 500;

	/**
	 * new Handler() binds to the constructing thread's looper, so the view must be built on a
	 * thread that has one.
	 */
	Handler handler = new Handler();

	ContextTask refreshTask =
			new ContextTask(getContext()) {

				@Override
				public void run_try(Context sender) throws Exception {

					try {
						// Posting the next run before invalidating keeps the loop alive even if
						// the redraw request throws.
						handler.postDelayed(this, refreshInterval);
						// 触发重绘
						DebugView.this.invalidate();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};

	private boolean started = false;

	public void start() {
		this.setVisibility(VISIBLE);
		started = true;
		handler.postDelayed(refreshTask, refreshInterval);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (started) {
			// Removing the task first prevents two posted copies when start ran before the view
			// was attached.
			handler.removeCallbacks(refreshTask);
			handler.postDelayed(refreshTask, refreshInterval);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		handler.removeCallbacks(refreshTask);
		super.onDetachedFromWindow();
	}

	public DebugView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DebugView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
}
