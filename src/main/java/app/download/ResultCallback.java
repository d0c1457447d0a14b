/*
 * Receives WebView script results by kind. Kind 0 reads a JSON-encoded string that holds an array
 * of URLs and queues each URL on a StreamResolver. Any other kind ignores the value and shows a
 * cookies-cleared toast.
 */
package app.download;

import android.webkit.ValueCallback;

import com.cjcj.videoload.R;
import com.lannetra.videoload.MainActivity;

import org.json.JSONArray;
import org.json.JSONTokener;

public final class ResultCallback implements ValueCallback {

    public final int kind;
    public final Object target;

    public ResultCallback(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onReceiveValue(Object value) {
        switch (this.kind) {
            case 0: {
                StreamResolver capture = (StreamResolver) this.target;
                String json = (String) value;
                try {
                    // evaluateJavascript delivers the result JSON-encoded, so a script returning a
                    // JSON string arrives encoded twice: this first parse yields the inner string,
                    // which is then parsed as an array.
                    Object decoded = new JSONTokener(json).nextValue();
                    if (decoded instanceof String) {
                        JSONArray candidates = new JSONArray((String) decoded);
                        for (int i = 0; i < candidates.length(); i++) {
                            // Each entry is queued with true. Malformed JSON or a non-string entry
                            // throws, the exception is swallowed, and entries already queued stay
                            // queued.
                            capture.queueUrl(candidates.getString(i), true);
                        }
                    }
                } catch (Exception ignored) {
                }
                break;
            }
            default: {
                MainActivity activity = (MainActivity) this.target;
                activity.showToast(activity.getString(R.string.cookies_cleared));
                break;
            }
        }
    }
}
