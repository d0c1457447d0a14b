/*
 * Handles a string value returned from a WebView, offering an update dialog when it reports a
 * newer version. The value is a JSON-encoded string that itself holds a JSON object with a
 * "version" field, which is compared with the installed versionName through
 * MainActivity.compareVersions. Results from a WebView that is no longer activity.webView, or
 * arriving after the activity is destroyed, are ignored, and every parsing or dialog error is
 * dropped silently.
 */
package app.download;

import android.app.AlertDialog;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.lannetra.videoload.MainActivity;

import org.json.JSONObject;
import org.json.JSONTokener;

public final class VersionCheckCallback implements ValueCallback {
    public final MainActivity activity;
    public final WebView webView;

    public VersionCheckCallback(MainActivity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    @Override
    public final void onReceiveValue(Object value) {
        MainActivity activity = this.activity;
        String json = (String) value;
        try {
            WebView webView = activity.webView;
            WebView v = webView;
            // Drops a result from a WebView that has since been replaced on the activity.
            if (v != this.webView) {
                return;
            } else if (!activity.isDestroyed()) {
                // The value is decoded twice: the tokenizer yields a String, which is then parsed
                // as an object; any other result, such as null or a bare object, is ignored.
                Object payload = new JSONTokener(json).nextValue();
                if (payload instanceof String) {
                    String latestVersion = new JSONObject((String) payload).optString("version").trim();
                    // Stays "0" when the package info lookup fails.
                    String currentVersion = "0";
                    try {
                        currentVersion = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
                    } catch (Exception ignored) {
                    }
                    // The dialog appears only for a non-empty version that compares above the
                    // installed one and differs from pendingQuery; recording it there means e.g.
                    // version 2.1 against installed 2.0 is offered once.
                    if (!latestVersion.isEmpty() && !latestVersion.equals(activity.pendingQuery) && MainActivity.compareVersions(latestVersion, currentVersion) > 0) {
                        activity.pendingQuery = latestVersion;
                        new AlertDialog.Builder(activity)
                                .setTitle("发现新版本 " + latestVersion)
                                .setMessage("当前版本 " + currentVersion + "。可以返回下载页顶部查看并下载最新版。")
                                .setNegativeButton("稍后", null)
                                .setPositiveButton("查看最新版", new DialogClickListener(activity, this.webView, 4))
                                .show();
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }
}
