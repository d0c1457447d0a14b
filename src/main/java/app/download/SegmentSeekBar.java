/*
 * Seek bar that paints the ranges of a ChunkIndex in amber and an optional highlighted range in
 * red, both scaled against maxValue.
 */
package app.download;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.SeekBar;

import java.util.List;

public final class SegmentSeekBar extends SeekBar {

	public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public ChunkIndex segments = new ChunkIndex(0);
	public int maxValue;

	//  start of the range drawn in red, -1 when there is none
	public int highlightStart = -1;
	public int highlightEnd;

	public SegmentSeekBar(BaseActivity context) {
		super(context);
		// Forced left-to-right so positions map to x the same way in right-to-left locales.
		setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
	}

	public final void drawSegment(Canvas canvas, int start, int end) {
		float pad = getPaddingLeft() + getPaddingRight();
		float length = getWidth() - pad;
		// Positions map linearly across the padded width and clamp at maxValue; width 500, padding
		// 10+10, maxValue 100 and start 25 give l = 10 + 480*25/100 = 130.
		float l = getPaddingLeft() + length * Math.min(maxValue, start) / this.maxValue;
		float r = getPaddingLeft() + length * Math.min(maxValue, end) / this.maxValue;
		float density = getResources().getDisplayMetrics().density;
		// Empty or reversed ranges draw nothing.
		if (r > l) {
			canvas.drawRoundRect(l, 2 * density, r, 5 * density, density, density, paint);
		}
	}

	@Override
	public final synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Returning early avoids dividing by zero in drawSegment.
		if (this.maxValue <= 0) return;
		paint.setColor(Color.rgb(245, 185, 60));
		for (Size range : (List<Size>) segments.getRanges()) {
			drawSegment(canvas, range.start, range.end);
		}
		if (highlightStart >= 0) {
			paint.setColor(Color.rgb(255, 100, 100));
			drawSegment(canvas, highlightStart, highlightEnd);
		}
	}
}
