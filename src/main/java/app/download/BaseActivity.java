/*
 * Wraps every base context with WindowUtils.wrapContext and applies WindowUtils.configureWindow
 * twice, once after onCreate and once after onPostCreate, passing whether this activity is a
 * MainActivity.
 */
package app.download;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.lannetra.videoload.MainActivity;

public abstract class BaseActivity extends Activity {

    @Override
    public final void attachBaseContext(Context newBase) {
        super.attachBaseContext(WindowUtils.wrapContext(newBase));
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        WindowUtils.configureWindow(this, this instanceof MainActivity);
    }

    @Override
    public final void onPostCreate(Bundle state) {
        super.onPostCreate(state);
        // Runs the same window setup again after the post-create phase; this method and
        // attachBaseContext are final, so subclasses cannot skip either step.
        WindowUtils.configureWindow(this, this instanceof MainActivity);
    }
}
