/*
 * Runs on a worker thread. The cache key combines the path, the file's modification time and the
 * requested size, so an edited file or a different size misses the cache. A cached bitmap is
 * reused unless it has been recycled. Otherwise the image bounds are read, a power-of-two sample
 * size is chosen, the image is decoded as RGB_565, and the result is cached if decoding succeeded.
 * MediaTask mode 0 is posted to the ImageView on every path, with null when there is no image.
 */
package app.download;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import com.lannetra.videoload.DownloadActivity;

import java.io.File;

// 后台解码缩略图（带缓存），再投递回 ImageView
public final class ThumbnailLoader implements Runnable {
    public final ImageView imageView;
    public final int width, height;
    public final DownloadRecord item;
	public final DownloadActivity activity;
    public ThumbnailLoader(DownloadActivity activity, DownloadRecord item,int width, int height, ImageView imageView) {
	    this.activity = activity;
        this.item = item;
		this.width = width;
        this.height = height;
        this.imageView = imageView;
	}
    @Override public void run() {
		final Bitmap bitmap;
        // An empty thumbnail path skips decoding and posts null.
        if (item.thumbnailPath.isEmpty()) {
            bitmap = null;
		} else {
			String path=item.thumbnailPath;
            // A missing file gives 0 here, so its key differs from that of any existing version.
            long lastModified=new File(path).lastModified();
			String key=path + ":" + lastModified + ":" + width + "x" + height;
            LruCache cache = activity.thumbnailCache;
            Bitmap cachedBitmap = (Bitmap) cache.get(key);
			if (cachedBitmap != null && !cachedBitmap.isRecycled()) {
                bitmap = cachedBitmap;
			} else {
                BitmapFactory.Options options=new BitmapFactory.Options();
                // Bounds-only pass: this reads outWidth and outHeight without allocating pixels.
                options.inJustDecodeBounds=true;
                BitmapFactory.decodeFile(path, options);
                int targetWidth=Math.max(1,activity.dpToPx(width));
                int targetHeight=Math.max(1,activity.dpToPx(height));
                int sampleSize = 1;
                int currentWidth=options.outWidth;
                int currentHeight=options.outHeight;
                while (currentWidth / (sampleSize * 2) >= targetWidth && currentHeight / (sampleSize * 2) >= targetHeight) sampleSize *= 2;
                options=new BitmapFactory.Options();
                options.inSampleSize=sampleSize;
                // RGB_565 uses half the memory of ARGB_8888 but drops alpha.
                options.inPreferredConfig=Bitmap.Config.RGB_565;
				Bitmap decodedBitmap=BitmapFactory.decodeFile(path, options);
                bitmap = decodedBitmap;
				// Failed decodes are not cached, so a later call tries again.
				if (decodedBitmap != null) cache.put(key, decodedBitmap);
			}
		}
		imageView.post(new MediaTask(activity, imageView, bitmap, item, 0));
	}
}
