/*
 * Throttles progress reports from a batch operation over items. Each call with a processed count
 * posts a TaskRunnable to the handler, unless less than 50 ms have passed since the last post and
 * the count is below items.size(). The time of the last post is kept in element 0 of a shared
 * one-element array.
 */
package app.download;

import android.os.Handler;
import android.os.SystemClock;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lannetra.videoload.DownloadActivity;

import java.util.List;
import java.util.function.IntConsumer;

/**
    Progress callback that posts UI updates at most every 50 ms, and always for the last item.
 */
public final class ProgressTracker implements IntConsumer {

  public final List items;
   public final long[] lastUpdate;
   public final Handler handler;
   public final DownloadActivity activity;
   public final TextView label;
   public final ProgressBar progressBar;

   public ProgressTracker(List items, long[] lastUpdate, Handler handler, DownloadActivity activity, TextView label, ProgressBar progressBar) {
      this.items = items;
      this.lastUpdate = lastUpdate;
      this.handler = handler;
      this.activity = activity;
      this.label = label;
      this.progressBar = progressBar;
  }

  @Override
  public final void accept(int processed) {
      long elapsed = SystemClock.elapsedRealtime();
      List items = this.items;
      // The final count always posts, so the last update is never dropped. For example, with posts
      // at 0 ms, a call at 30 ms is skipped and a call at 60 ms posts.
      if (processed != items.size()) {
         long[] lastUpdate = this.lastUpdate;
         if (elapsed - lastUpdate[0] < 50L) {
            return;
         }
      }

      this.lastUpdate[0] = elapsed;
      this.handler.post(new TaskRunnable(this.activity, this.label, processed, this.items, this.progressBar));
  }
}
