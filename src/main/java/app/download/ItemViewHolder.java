package app.download;

import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

/** The views of one unfinished download row, kept as the row's tag so the row can be updated in place. */
public final class ItemViewHolder {
    public DownloadRecord item;
    // Thumbnail path, file path and content URI the artwork was built from.
    public String artworkInput;
    public FrameLayout thumbnail;
    public TextView title;
    public ProgressBar progress;
    // Shows the downloaded and total size.
    public TextView path;
    public TextView status;
    public ImageButton toggle;
}
