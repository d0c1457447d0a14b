package app.download;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cjcj.videoload.R;
import com.lannetra.videoload.DownloadActivity;

/**
 * Runs one of several operations on the download screen, chosen by the action code. Code 0 builds
 * the whole screen. Other codes reset paging, scroll to the top, open the import dialog or reload.
 * Any code not listed reloads.
 */
public final class DownloadActionTask implements Runnable {
    public final int action;
    public final DownloadActivity activity;

    public DownloadActionTask(DownloadActivity activity, int action) {
        this.action = action;

        this.activity = activity;
    }

    @Override
    public final void run() {
        DownloadActivity activity1 = this.activity;
        switch (this.action) {
            case 0: {
                // Builds the whole download screen: header, tabs, import button and list.
                LinearLayout root = new LinearLayout(activity1);
                // Orientation 1 is vertical, so the header, tabs, info bar, import button and list
                // stack from top to bottom.
                root.setOrientation(1);
                root.setBackgroundColor(Color.rgb(16, 18, 22));
                LinearLayout header = new LinearLayout(activity1);
                // Gravity 16 centres the header children vertically.
                header.setGravity(16);
                header.setPadding(activity1.dpToPx(8), activity1.dpToPx(8), activity1.dpToPx(14), activity1.dpToPx(4));
                root.addView(header, new LinearLayout.LayoutParams(-1, activity1.dpToPx(58)));
                ImageButton backButton = activity1.createIconButton(R.drawable.ic_back, 44, activity1.getString(R.string.back));
                // A colour filter of -1 (opaque white) tints the back icon white.
                backButton.setColorFilter(-1);
                backButton.setOnClickListener(new DownloadActionListener(activity1, 5));
                header.addView(backButton);
                TextView titleView = activity1.createTextView(20, -1,
                        activity1.getString(activity1.showOtherFiles ? R.string.other_download_records : R.string.downloads_title));
                Typeface typeface = Typeface.DEFAULT;
                titleView.setTypeface(typeface, 0);
                titleView.setSingleLine(true);
                titleView.setEllipsize(TextUtils.TruncateAt.END);
                // The title gets 180 dp when showing other records and 128 dp otherwise. Longer
                // text is cut with an ellipsis.
                titleView.setMaxWidth(activity1.dpToPx(activity1.showOtherFiles ? 180 : 128));
                ViewGroup titleFrame = new FrameLayout(activity1);
                // 8388627 is START | CENTER_VERTICAL, so the title hugs the start edge and sits
                // vertically centred in its frame.
                titleFrame.addView(titleView, new FrameLayout.LayoutParams(-2, -2, 8388627));
                // Width 0 with weight 1 lets the title frame take whatever header width the
                // fixed-size buttons leave.
                ViewGroup.MarginLayoutParams titleParams = new LinearLayout.LayoutParams(0, activity1.dpToPx(48), 1.0F);
                titleParams.setMargins(activity1.dpToPx(8), 0, 0, 0);
                header.addView(titleFrame, titleParams);
                String dualPlayText = activity1.getString(R.string.dual_video_play);
                (activity1.dualPlayButton = activity1.createTextView(14, Color.rgb(96, 165, 250), dualPlayText)).setGravity(17);
                activity1.dualPlayButton.setSingleLine(true);
                activity1.dualPlayButton.setMinWidth(activity1.dpToPx(92));
                activity1.dualPlayButton.setPadding(activity1.dpToPx(6), 0, activity1.dpToPx(6), 0);
                activity1.dualPlayButton.setOnClickListener(new DownloadActionListener(activity1, 6));
                header.addView(activity1.dualPlayButton, new LinearLayout.LayoutParams(-2, activity1.dpToPx(48)));
                (activity1.favoriteButton = activity1.createIconButton(R.drawable.ic_heart_outline, 42, activity1.getString(R.string.favorites_only)))
                        .setPadding(activity1.dpToPx(9), activity1.dpToPx(9), activity1.dpToPx(9), activity1.dpToPx(9));
                activity1.favoriteButton.setOnClickListener(new DownloadActionListener(activity1, 7));
                header.addView(activity1.favoriteButton, new LinearLayout.LayoutParams(activity1.dpToPx(42), activity1.dpToPx(48)));
                String deleteText = activity1.getString(R.string.delete);
                (activity1.deleteButton = activity1.createTextView(15, Color.rgb(248, 113, 113), deleteText)).setGravity(17);
                activity1.deleteButton.setTypeface(typeface, 1);
                // Visibility 8 is GONE: the delete button takes no space until something makes it
                // visible again.
                activity1.deleteButton.setVisibility(8);
                activity1.deleteButton.setOnClickListener(new DownloadActionListener(activity1, 0));
                header.addView(activity1.deleteButton, new LinearLayout.LayoutParams(activity1.dpToPx(82), activity1.dpToPx(48)));
                (activity1.addButton = activity1.createIconButton(R.drawable.ic_more, 48, activity1.getString(R.string.download_directory)))
                        .setColorFilter(Color.rgb(220, 225, 233));
                activity1.addButton.setOnClickListener(new DownloadActionListener(activity1, 1));
                header.addView(activity1.addButton, new LinearLayout.LayoutParams(activity1.dpToPx(48), activity1.dpToPx(48)));
                activity1.bottomBar = new SearchBar(activity1, new BatchEditListener(activity1, 0));
                LinearLayout tabRow = new LinearLayout(activity1);
                tabRow.setOrientation(0);
                tabRow.setBackgroundColor(Color.rgb(16, 18, 22));
                activity1.leftTab = activity1.createTabView(activity1.getString(R.string.downloading), false);
                activity1.rightTab = activity1.createTabView(activity1.getString(R.string.downloaded), true);
                tabRow.addView(activity1.leftTab, new LinearLayout.LayoutParams(0, activity1.dpToPx(66), 1.0F));
                tabRow.addView(activity1.rightTab, new LinearLayout.LayoutParams(0, activity1.dpToPx(66), 1.0F));
                root.addView(tabRow);
                // The info bar is added after the tab row, so it sits between the tabs and the
                // list.
                root.addView(activity1.bottomBar);
                // The import button and localImporter are only set up for the normal download
                // screen. When showing other records, localImporter is never assigned here.
                if (!activity1.showOtherFiles) {
                    // The callback is given action 1, so finishing an import resets paging and
                    // reloads the list.
                    activity1.localImporter = new LocalImportTask(activity1, new DownloadActionTask(activity1, 1));
                    String addLocalText = activity1.getString(R.string.add_local_video);
                    (activity1.dualSourceButton = activity1.createTextView(14, Color.rgb(96, 165, 250), addLocalText)).setGravity(17);
                    root.addView(activity1.dualSourceButton, new LinearLayout.LayoutParams(-1, activity1.dpToPx(46)));
                    activity1.dualSourceButton.setOnClickListener(new DownloadActionListener(activity1, 2));
                }
                ListView listView = new ListView(activity1);
                // Both fields point at the same ListView. The scroll-to-top actions use
                // pagedListView.
                activity1.listView = listView;
                activity1.pagedListView = listView;
                // setDivider(null) resets the divider height to 0, so the 8 dp gap must be set
                // after it, not before.
                listView.setDivider(null);
                activity1.listView.setDividerHeight(activity1.dpToPx(8));
                activity1.listView.setPadding(activity1.dpToPx(10), activity1.dpToPx(10), activity1.dpToPx(10), activity1.dpToPx(24));
                // With clipping off, rows scroll through the padding instead of being cut at it.
                // The 24 dp bottom padding leaves room below the last row.
                activity1.listView.setClipToPadding(false);
                DownloadListAdapter adapter = activity1.listAdapter = new DownloadListAdapter(activity1,
                        new DownloadLabelFormatter(activity1), new DownloadLabelFormatter(activity1), new DownloadLabelFormatter(activity1));
                activity1.listView.setAdapter(adapter);
                // ListView only toggles the empty view's visibility, so the empty view is added to
                // the same frame below.
                activity1.listView.setEmptyView(activity1.createEmptyView());
                View emptyView = activity1.listView.getEmptyView();
                ViewGroup listFrame = new FrameLayout(activity1);
                listFrame.addView(activity1.listView, new FrameLayout.LayoutParams(-1, -1));
                listFrame.addView(emptyView, new FrameLayout.LayoutParams(-1, -1));
                activity1.listView.setOnScrollListener(new ListScrollListener(activity1));
                // Height 0 with weight 1 makes the list frame fill the space left under the
                // header, tabs and buttons.
                root.addView(listFrame, new LinearLayout.LayoutParams(-1, 0, 1.0F));
                root.setOnApplyWindowInsetsListener(new WindowInsetsHandler(0));
                // Insets are requested only after setContentView, once the root is part of the
                // window.
                activity1.setContentView(root);
                root.requestApplyInsets();
                activity1.updateHeader();
                activity1.reloadList();
                return;
            }
            // Clears the paging state so the next load starts again from the first page.
            case 1:
                activity1.reloadRequested = true;
                activity1.hasMoreItems = true;
                activity1.isLoadingMore = false;
                activity1.updateHeader();
                activity1.reloadList();
                return;
            case 2:
                activity1.finish();
                return;
            case 3: {
                ListView listView = activity1.pagedListView;
                // Passing the top padding as the offset puts the first row exactly below the
                // padding, not under it.
                listView.setSelectionFromTop(0, listView.getPaddingTop());
                return;
            }
            case 4: {
                ListView listView = activity1.pagedListView;
                listView.setSelectionFromTop(0, listView.getPaddingTop());
                return;
            }
            case 5: {
                LocalImportTask binding = activity1.localImporter;
                Context context = binding.activity;
                // While an import is already running, only a toast is shown and no second dialog
                // opens. Toast length 0 is short.
                if (LocalImportTask.running.get()) {
                    Toast.makeText(context, R.string.importing_video, 0).show();
                    return;
                }
                // Item 0 imports single files and item 1 imports a folder. ImportPickerListener handles
                // the chosen index.
                new AlertDialog.Builder(context).setTitle(R.string.add_local_video).setItems(new String[]{context.getString(R.string.import_video_files), context.getString(R.string.import_video_folder)}, new ImportPickerListener(binding, 1)).setNegativeButton(R.string.cancel, null).show();
                return;
            }
            case 6: {
                ListView listView = activity1.pagedListView;
                listView.setSelectionFromTop(0, listView.getPaddingTop());
                return;
            }
            case 7:
                activity1.showDualPlayDialog(false);
                return;
            case 8: {
                ListView listView = activity1.pagedListView;
                listView.setSelectionFromTop(0, listView.getPaddingTop());
                return;
            }
            case 9:
                activity1.isRefreshScheduled = false;
                // elapsedRealtime is monotonic, so the stamp is not affected by wall-clock
                // changes.
                activity1.lastRefreshMillis = SystemClock.elapsedRealtime();
                activity1.reloadList();
                return;
            case 10:
                // dualPlayButton stays null until action 0 has built the header.
                if (activity1.dualPlayButton != null) {
                    activity1.updateActionButtons();
                }
                return;
            case 11: {
                ListView listView = activity1.pagedListView;
                listView.setSelectionFromTop(0, listView.getPaddingTop());
                return;
            }
            case 12:
                // The loading flag is cleared before the check, so it is reset even when the
                // activity is going away. Toast length 1 is long.
                activity1.isLoadingMore = false;
                if (!activity1.isDestroyed() && !activity1.isFinishing()) {
                    Toast.makeText(activity1, R.string.download_list_load_failed, 1).show();
                    return;
                }
                return;
            default:
                activity1.reloadList();
                return;
        }
    }
}
