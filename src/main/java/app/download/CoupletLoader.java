/*
 * Loads the couplet anthology from the app assets once and caches it in a static array shared by
 * all callers. The JSON must be an array of exactly 1000 objects, each with a two-entry "lines"
 * array of non-empty strings; each couplet becomes its two lines joined by a newline.
 */
package app.download;

import com.lannetra.videoload.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;

public abstract class CoupletLoader {
    public static final Random random = new Random();

    public static String[] loadCouplets(MainActivity activity) throws IOException, JSONException {
        // Locking the class means concurrent first calls read and parse the asset only once, and
        // later calls return the cached array.
        synchronized (CoupletLoader.class) {
            if (couplets != null) {
                return couplets;
            }
            try (InputStream is = activity.getAssets().open("poetry/couplets.json")) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int read;
                while ((read = is.read(buf)) != -1) {
                    out.write(buf, 0, read);
                }

                JSONArray json = new JSONArray(new String(out.toByteArray(), StandardCharsets.UTF_8));
                if (json.length() != 1000) {
                    throw new IllegalStateException("Incomplete anthology");
                }

                String[] result = new String[json.length()];
                for (int i = 0; i < result.length; i++) {
                    JSONArray lines = json.getJSONObject(i).getJSONArray("lines");
                    // A malformed entry throws before couplets is assigned, so a failed load
                    // caches nothing and the next call tries again.
                    if (lines.length() != 2 || lines.getString(0).isEmpty() || lines.getString(1).isEmpty()) {
                        throw new IllegalStateException("Invalid couplet");
                    }
                    result[i] = lines.getString(0) + "\n" + lines.getString(1);
                }

                couplets = result;
                return result;
            }
        }
    }
    public static String[] couplets;
}
