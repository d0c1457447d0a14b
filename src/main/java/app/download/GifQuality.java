/*
 * Four GIF export presets, each holding a maximum width, a frame delay and a label string
 * resource. COMPACT differs from STANDARD only in having double the delay.
 */
package app.download;

import com.cjcj.videoload.R;

// GIF quality settings
public enum GifQuality {
		COMPACT(360, 200, R.string.gif_quality_compact), STANDARD(360, 100, R.string.gif_quality_standard),
		CLEAR(480, 100, R.string.gif_quality_clear), HIGH(720, 100, R.string.gif_quality_high);
		public final int maxWidth, frameDelay; public final int labelRes;
		GifQuality(int maxWidth, int frameDelay, int labelRes) {
			this.maxWidth = maxWidth; this.frameDelay = frameDelay; this.labelRes = labelRes;
		}
	}
