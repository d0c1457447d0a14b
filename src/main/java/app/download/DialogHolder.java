package app.download;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.lannetra.videoload.MainActivity;

/**
 * The two constructors fill different fields. The Context constructor sets only dialogs and
 * container and leaves the rest null or false.
 */
public final class DialogHolder {
    public DialogHolder(Context context) {
        this.dialogs = context;
        container = l.d_2.f_3;
    }

    public DialogHolder(MainActivity activity, AlertDialog[] alertDialogArr, boolean visible, LinearLayout layout, String title, LinearLayout.LayoutParams params, ScrollView scroll) {
        this.activity = activity;
        this.dialogs = alertDialogArr;
        this.visible = visible;
        this.container = layout;
        this.title = title;
        this.params = params;
        this.scroll = scroll;
    }
    public final Object container;
    public final Object dialogs;
    public Object activity;
    public boolean visible;
    public Object title;
    public Object params;
    public Object scroll;

}
