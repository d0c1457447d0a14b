/*
 * Holds objects for a dialog in untyped Object fields, filled by one of two constructors. The
 * seven-argument form keeps a MainActivity, an AlertDialog array, a web-page flag, a layout, a
 * page URL, layout params and a scroll view; the Context form sets only dialogs and container.
 */
package app.download;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.lannetra.videoload.MainActivity;

public final class DialogHolder {
    public DialogHolder(Context context) {
        this.dialogs = context;
        container = l.d_2.f_3;
    }

    public DialogHolder(MainActivity activity, AlertDialog[] dialogs, boolean isWebPage, LinearLayout layout, String pageUrl, LinearLayout.LayoutParams params, ScrollView scroll) {
        this.activity = activity;
        this.dialogs = dialogs;
        this.isWebPage = isWebPage;
        this.container = layout;
        this.pageUrl = pageUrl;
        this.params = params;
        this.scroll = scroll;
    }
    public final Object container;
    public final Object dialogs;
    public Object activity;
    public boolean isWebPage;
    public Object pageUrl;
    public Object params;
    public Object scroll;

}
