/*
 * Fills the view with a hatch pattern chosen by a style value from 0 to 5: horizontal, vertical,
 * two diagonal directions, a square grid or a diagonal grid. Line width is 1 dp and the default
 * gap is 4 dp, both scaled by display density. setColor, setSpacing and setValue store the new
 * value and invalidate. Sizes come from onSizeChanged, and any value outside 0 to 5 draws nothing.
 */
package cn.dradavo.mapzone.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class InvertStyleView extends View {
	private Paint paint;
	private float density;
	private float spacing;
	private int color = Color.BLACK;
	private int viewWidth;
	private int viewHeight;
	private int styleIndex = 0;

	public InvertStyleView(Context context) {
		this(context, null);
	}

	public InvertStyleView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public InvertStyleView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		density = getContext().getResources().getDisplayMetrics().density;
		paint = new Paint(this.color);
		paint.setAntiAlias(true);
		paint.setStrokeWidth(1.0f * density);
		// The default gap is 4 dp; for example, 8 px at density 2.
		spacing = 1.0f * 4.0f * density;
	}

	public void setColor(int color) {
		this.color = color;
		paint.setColor(this.color);
		invalidate();
	}

	public void setSpacing(float spacing) {
		// Takes the gap in dp and converts it to pixels.
		this.spacing = spacing * density;
		invalidate();
	}

	public void setValue(int styleIndex) {
		this.styleIndex = styleIndex;
		invalidate();
	}

	public int getColor() {
		return color;
	}

	public int getValue() {
		return styleIndex;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		switch (styleIndex) {
			case 0:
				drawHorizontalLines(canvas);
				break;
			case 1:
				drawVerticalLines(canvas);
				break;
			case 2:
				drawReverseDiagonalLines(canvas);
				break;
			case 3:
				drawDiagonalLines(canvas);
				break;
			case 4:
				drawGrid(canvas);
				break;
			case 5:
				drawDiagonalGrid(canvas);
				break;
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		viewWidth = w;
		viewHeight = h;

		invalidate();
	}

	private void drawHorizontalLines(Canvas canvas) {
		// Fits as many lines as the height holds and centres them. Example: height 64 and spacing
		// 8 give 8 lines, starting at (64 - 64 + 8) / 2 = 4, so the rows fall at 4, 12, up to 60.
		int number = (int) (viewHeight / spacing);
		float start = (viewHeight - number * spacing + spacing) / 2.0f;
		for (int i = 0; i < number; ++i) {
			canvas.drawLine(0, start, viewWidth, start, paint);
			start += spacing;
		}
	}

	private void drawVerticalLines(Canvas canvas) {
		int number = (int) (viewWidth / spacing);
		float start = (viewWidth - number * spacing + spacing) / 2.0f;
		for (int i = 0; i < number; ++i) {
			canvas.drawLine(start, 0, start, viewHeight, paint);
			start += spacing;
		}
	}

	private void drawGrid(Canvas canvas) {
		// The height sets both directions, so the vertical lines span the width evenly only when
		// the view is square.
		int number = (int) (viewHeight / spacing);
		float start = (viewHeight - number * spacing + spacing) / 2.0f;
		for (int i = 0; i < number; ++i) {
			canvas.drawLine(0, start, viewWidth, start, paint);
			canvas.drawLine(start, 0, start, viewHeight, paint);
			start += spacing;
		}
	}

	private void drawDiagonalGrid(Canvas canvas) {
		// Dividing by 0.8 widens the gap 1.25 times. Width and count are ints, so the step is an
		// integer. Example: width 64 and spacing 8 give 6 lines with a 10 px step. The count is
		// at least 1, so the integer division is never by zero.
		int number = Math.max(1, (int) (viewWidth / (spacing / 0.8)));
		float start1 = 0.0f;
		float start2 = viewWidth / number;
		float space = viewWidth / number;
		// Loops number + 1 times so both families reach the last step. The first two calls draw
		// the down-right diagonals from the top and left edges. The last two draw the crossing
		// diagonals in the top-left and bottom-right corners.
		for (int i = 0; i < number + 1; ++i) {
			canvas.drawLine(start1, 0, viewWidth, viewHeight - start1, paint);
			canvas.drawLine(0, start1, viewWidth - start1, viewHeight, paint);
			canvas.drawLine(start2, 0, 0, start2, paint);
			canvas.drawLine(viewWidth, start2, start2, viewHeight, paint);

			start1 += space;
			start2 += space;
		}
	}

	private void drawReverseDiagonalLines(Canvas canvas) {
		int number = Math.max(1, (int) (viewWidth / (spacing / 0.8)));
		// Starts one step in from the corner. Each pass draws the segment in the top-left triangle
		// and its partner in the bottom-right, and the last pass reaches the full anti-diagonal.
		float start = viewWidth / number;
		float space = viewWidth / number;
		for (int i = 0; i < number; ++i) {
			canvas.drawLine(start, 0, 0, start, paint);
			canvas.drawLine(viewWidth, start, start, viewHeight, paint);

			start += space;
		}
	}

	private void drawDiagonalLines(Canvas canvas) {
		int number = Math.max(1, (int) (viewWidth / (spacing / 0.8)));
		// Starting at 0 makes the first pass draw the main diagonal from the top-left corner, once
		// from each call.
		float start1 = 0.0f;
		float space = viewWidth / number;
		for (int i = 0; i < number; ++i) {
			canvas.drawLine(start1, 0, viewWidth, viewHeight - start1, paint);
			canvas.drawLine(0, start1, viewWidth - start1, viewHeight, paint);

			start1 += space;
		}
	}
}
