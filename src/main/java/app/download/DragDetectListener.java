package app.download;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.cjcj.videoload.R;
import com.lannetra.videoload.MainActivity;

/**
 * Moves the floating button with the finger and saves where it lands. A press without a drag
 * starts a video scan.
 */
public final class DragDetectListener implements View.OnTouchListener {

    public final MainActivity activity;
    public final float[] downPosition;
    public final boolean[] moved;
    public final SharedPreferences prefs;

    public DragDetectListener(MainActivity activity, float[] downPosition, boolean[] moved, SharedPreferences prefs) {
        this.activity = activity;
        this.downPosition = downPosition;
        this.moved = moved;
        this.prefs = prefs;
    }

    // Drags the floating button, or detects videos on the page when it is tapped.
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        MainActivity activity = this.activity;
        float[] downPos = this.downPosition;
        boolean[] moved = this.moved;
        SharedPreferences prefs = this.prefs;

        if (motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downPos[0] = downPos[2] = motionEvent.getRawX();
            downPos[1] = downPos[3] = motionEvent.getRawY();
            moved[0] = false;
            return true;

        } else if (motionEvent.getActionMasked() == MotionEvent.ACTION_MOVE) {
            // downPos[0..1] is reset after every move, so dx and dy are deltas since the last event.
            // The 8 px test is against the down point in downPos[2..3], so it covers the whole gesture.
            float dx = motionEvent.getRawX() - downPos[0];
            float dy = motionEvent.getRawY() - downPos[1];

            //When the finger moves more than 8 pixels, it is treated as activity drag.
            if (Math.abs(motionEvent.getRawX() - downPos[2]) > 8.0f
                    || Math.abs(motionEvent.getRawY() - downPos[3]) > 8.0f) {
                moved[0] = true;
            }
            float x = view.getX() + dx;
            // The button stays inside the root. If it is wider than the root, the limit becomes 0
            // and it sits at the left edge.
            float maxX = Math.max(0.0f, activity.rootLayout.getWidth() - view.getWidth());
            view.setX(Math.max(0.0f, Math.min(x, maxX)));
            float y = view.getY() + dy;
            // The bottom 68 dp of the root stays clear of the button.
            float maxY = Math.max(0.0f, activity.rootLayout.getHeight() - activity.dp(68) - view.getHeight());
            view.setY(Math.max(0.0f, Math.min(y, maxY)));
            downPos[0] = motionEvent.getRawX();
            downPos[1] = motionEvent.getRawY();
            return true;

        } else if (motionEvent.getActionMasked() == MotionEvent.ACTION_UP) {
            // The position is saved on every release, taps included, under "x" and "y".
            prefs.edit().putFloat("x", view.getX()).putFloat("y", view.getY()).apply();

            //When the finger is released without activity drag, it is treated as activity tap and the page is scanned for videos.
            if (!moved[0]) {
                WebView webView = activity.webView;

                ProgressDialog progressDialog = new ProgressDialog(activity);
                progressDialog.setMessage(activity.getString(R.string.detecting_videos));
                progressDialog.setCancelable(true);
                progressDialog.show();

                String webUrl = activity.webView.getUrl();
                // A null or blank WebView URL falls back to currentPageUrl.
                String pageUrl = webUrl != null && !webUrl.trim().isEmpty() ? webUrl.trim() : activity.currentPageUrl;

                // When the URL has changed, navigation state is updated first so the scan runs for
                // the current page.
                if (!MainActivity.sameUrl(activity.currentPageUrl, pageUrl)) {
                    activity.onPageNavigate(activity.webView, pageUrl);
                }

                activity.scanPageVideos(pageUrl);

                // Two script passes run at 450 ms and 1100 ms, then at 1500 ms the task that
                // receives the progress dialog.
                activity.webView.postDelayed(new PageScriptRunnable(activity, webView, pageUrl, 1), 450L);
                activity.webView.postDelayed(new PageScriptRunnable(activity, webView, pageUrl, 2), 1100L);
                activity.webView.postDelayed(new BackgroundTask(activity, progressDialog, webView, 1), 1500L);
            }
            return true;
        }
        // Other actions, such as cancel, are consumed without saving the position.
        return true;
    }
}
