package app.deletion;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cjcj.videoload.R;

/**
 * Content of a delete confirmation: the file name, when one is given, and a check box that asks
 * whether the downloaded file goes too. It starts checked.
 */
public final class DeleteOptionsPanel {
    public final LinearLayout contentView;
    public final CheckBox checkBox;

    public DeleteOptionsPanel(Context context, boolean otherFile, String fileName) {
        contentView = new LinearLayout(context);
        contentView.setOrientation(LinearLayout.VERTICAL);
        int padding = Math.round(20 * context.getResources().getDisplayMetrics().density);
        contentView.setPadding(padding, padding / 2, padding, 0);
        if (!fileName.isEmpty()) {
            TextView name = new TextView(context);
            name.setText(fileName);
            contentView.addView(name);
        }
        checkBox = new CheckBox(context);
        checkBox.setText(otherFile ? R.string.delete_file_too : R.string.delete_video_file_too);
        checkBox.setChecked(true);
        contentView.addView(checkBox);
    }
}
