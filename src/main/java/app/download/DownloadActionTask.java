/*
 * Runs one of thirteen numbered actions, codes 0 to 12, on a DownloadActivity, chosen by the code
 * given at construction; any other code reloads the list. Action 0 builds and installs the whole
 * download screen and stores its views in the activity's fields. Later actions read those fields
 * back: 3, 4, 6, 8 and 11 scroll pagedListView to the top, 10 refreshes buttons once
 * dualPlayButton exists, and 5 opens the import picker through localImporter, so those actions
 * need 0 to have run first. Actions 1, 9 and 12 adjust the activity's loading and refresh flags
 * around reloadList.
 */
package app.download;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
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

public final class DownloadActionTask implements Runnable {
    /**
     * Selects the branch in run(); the same task class serves as click handler, import callback
     * and deferred refresh.
     */
    public final int action;
    public final DownloadActivity activity;

    public DownloadActionTask(DownloadActivity activity, int action) {
        this.action = action;

        this.activity = activity;
    }

    @Override
    public final void run() {
        DownloadActivity activity = this.activity;
        switch (this.action) {
            case 0: {
                // Builds the whole download screen: header, tabs, import button and list.
                LinearLayout root = new LinearLayout(activity);
                // Vertical, so the header, tabs, info bar, import button and list stack from top
                // to bottom.
                root.setOrientation(LinearLayout.VERTICAL);
                root.setBackgroundColor(Color.rgb(16, 18, 22));
                LinearLayout header = new LinearLayout(activity);
                header.setGravity(Gravity.CENTER_VERTICAL);
                header.setPadding(activity.dpToPx(8), activity.dpToPx(8), activity.dpToPx(14), activity.dpToPx(4));
                // Fixed 58dp header row, full width; the buttons inside are all 48dp tall or less.
                root.addView(header, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, activity.dpToPx(58)));
                ImageButton backButton = activity.createIconButton(R.drawable.ic_back, 44, activity.getString(R.string.back));
                backButton.setColorFilter(-1);
                backButton.setOnClickListener(new DownloadActionListener(activity, 5));
                header.addView(backButton);
                // The other-records screen gets a different title and a wider 180dp cap against
                // 128dp, with an end ellipsis if the text still overflows.
                TextView titleView = activity.createTextView(20, -1,
                        activity.getString(activity.showOtherFiles ? R.string.other_download_records : R.string.downloads_title));
                Typeface typeface = Typeface.DEFAULT;
                titleView.setTypeface(typeface, 0);
                titleView.setSingleLine(true);
                titleView.setEllipsize(TextUtils.TruncateAt.END);
                titleView.setMaxWidth(activity.dpToPx(activity.showOtherFiles ? 180 : 128));
                ViewGroup titleFrame = new FrameLayout(activity);
                // 8388627 is START | CENTER_VERTICAL, so the title hugs the start edge and is
                // vertically centred within its frame.
                titleFrame.addView(titleView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, 8388627));
                // Zero width with weight 1 lets the title slot take whatever header width the
                // fixed-size buttons leave.
                ViewGroup.MarginLayoutParams titleParams = new LinearLayout.LayoutParams(0, activity.dpToPx(48), 1.0F);
                titleParams.setMargins(activity.dpToPx(8), 0, 0, 0);
                header.addView(titleFrame, titleParams);
                String dualPlayText = activity.getString(R.string.dual_video_play);
                (activity.dualPlayButton = activity.createTextView(14, Color.rgb(96, 165, 250), dualPlayText)).setGravity(Gravity.CENTER);
                activity.dualPlayButton.setSingleLine(true);
                activity.dualPlayButton.setMinWidth(activity.dpToPx(92));
                activity.dualPlayButton.setPadding(activity.dpToPx(6), 0, activity.dpToPx(6), 0);
                activity.dualPlayButton.setOnClickListener(new DownloadActionListener(activity, 6));
                header.addView(activity.dualPlayButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, activity.dpToPx(48)));
                (activity.favoriteButton = activity.createIconButton(R.drawable.ic_heart_outline, 42, activity.getString(R.string.favorites_only)))
                        .setPadding(activity.dpToPx(9), activity.dpToPx(9), activity.dpToPx(9), activity.dpToPx(9));
                activity.favoriteButton.setOnClickListener(new DownloadActionListener(activity, 7));
                header.addView(activity.favoriteButton, new LinearLayout.LayoutParams(activity.dpToPx(42), activity.dpToPx(48)));
                String deleteText = activity.getString(R.string.delete);
                (activity.deleteButton = activity.createTextView(15, Color.rgb(248, 113, 113), deleteText)).setGravity(Gravity.CENTER);
                activity.deleteButton.setTypeface(typeface, 1);
                // GONE: the delete button takes no space until something makes it visible again.
                activity.deleteButton.setVisibility(View.GONE);
                activity.deleteButton.setOnClickListener(new DownloadActionListener(activity, 0));
                header.addView(activity.deleteButton, new LinearLayout.LayoutParams(activity.dpToPx(82), activity.dpToPx(48)));
                (activity.addButton = activity.createIconButton(R.drawable.ic_more, 48, activity.getString(R.string.download_directory)))
                        .setColorFilter(Color.rgb(220, 225, 233));
                activity.addButton.setOnClickListener(new DownloadActionListener(activity, 1));
                header.addView(activity.addButton, new LinearLayout.LayoutParams(activity.dpToPx(48), activity.dpToPx(48)));
                // Created here but added to root only after the tab row, so it sits directly below
                // the tabs.
                activity.bottomBar = new SearchBar(activity, new BatchEditListener(activity, 0));
                LinearLayout tabRow = new LinearLayout(activity);
                tabRow.setOrientation(LinearLayout.HORIZONTAL);
                tabRow.setBackgroundColor(Color.rgb(16, 18, 22));
                activity.leftTab = activity.createTabView(activity.getString(R.string.downloading), false);
                activity.rightTab = activity.createTabView(activity.getString(R.string.downloaded), true);
                tabRow.addView(activity.leftTab, new LinearLayout.LayoutParams(0, activity.dpToPx(66), 1.0F));
                tabRow.addView(activity.rightTab, new LinearLayout.LayoutParams(0, activity.dpToPx(66), 1.0F));
                root.addView(tabRow);
                root.addView(activity.bottomBar);
                // The import button and localImporter are only set up for the normal download
                // screen. When showing other records, localImporter is never assigned here.
                if (!activity.showOtherFiles) {
                    // The importer receives an action-1 task, which resets the paging flags and
                    // reloads the list when run.
                    activity.localImporter = new LocalImportTask(activity, new DownloadActionTask(activity, 1));
                    String addLocalText = activity.getString(R.string.add_local_video);
                    (activity.dualSourceButton = activity.createTextView(14, Color.rgb(96, 165, 250), addLocalText)).setGravity(Gravity.CENTER);
                    root.addView(activity.dualSourceButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, activity.dpToPx(46)));
                    activity.dualSourceButton.setOnClickListener(new DownloadActionListener(activity, 2));
                }
                ListView listView = new ListView(activity);
                // The same ListView goes into both fields; the scroll-to-top actions use
                // pagedListView.
                activity.listView = listView;
                activity.pagedListView = listView;
                // setDivider(null) resets the divider height to zero, so setDividerHeight must
                // come after it to keep the 8dp gap between rows.
                listView.setDivider(null);
                activity.listView.setDividerHeight(activity.dpToPx(8));
                activity.listView.setPadding(activity.dpToPx(10), activity.dpToPx(10), activity.dpToPx(10), activity.dpToPx(24));
                // With clipping off, rows scroll through the 10dp top and 24dp bottom padding
                // instead of being cut at its edge.
                activity.listView.setClipToPadding(false);
                DownloadListAdapter adapter = activity.listAdapter = new DownloadListAdapter(activity,
                        new DownloadLabelFormatter(activity), new DownloadLabelFormatter(activity), new DownloadLabelFormatter(activity));
                activity.listView.setAdapter(adapter);
                // setEmptyView only links the view; it is added to listFrame below so it is in the
                // layout, and the ListView switches between itself and it as the adapter empties
                // or fills.
                activity.listView.setEmptyView(activity.createEmptyView());
                View emptyView = activity.listView.getEmptyView();
                ViewGroup listFrame = new FrameLayout(activity);
                listFrame.addView(activity.listView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                listFrame.addView(emptyView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                activity.listView.setOnScrollListener(new ListScrollListener(activity));
                // Zero height with weight 1 makes the list area fill the vertical space left under
                // the header, tabs, bar and import button.
                root.addView(listFrame, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0F));
                root.setOnApplyWindowInsetsListener(new WindowInsetsHandler(0));
                activity.setContentView(root);
                // Asked after setContentView so the insets listener runs once root is attached to
                // the window.
                root.requestApplyInsets();
                activity.updateHeader();
                // The header is updated before the first load, as in action 1.
                activity.reloadList();
                return;
            }
            case 1:
                // Resets the three paging flags before the header update and reload, so the reload
                // starts from a clean state.
                activity.reloadRequested = true;
                activity.hasMoreItems = true;
                activity.isLoadingMore = false;
                activity.updateHeader();
                activity.reloadList();
                return;
            case 2:
                activity.finish();
                return;
            case 3: {
                ListView listView = activity.pagedListView;
                // Using the top padding as offset puts row 0 just below the padding; an offset of
                // 0 would tuck it under the 10dp padding.
                listView.setSelectionFromTop(0, listView.getPaddingTop());
                return;
            }
            case 4: {
                ListView listView = activity.pagedListView;
                listView.setSelectionFromTop(0, listView.getPaddingTop());
                return;
            }
            case 5: {
                // Needs localImporter, which only action 0 assigns, and only on the normal screen.
                LocalImportTask binding = activity.localImporter;
                Context context = binding.activity;
                // While an import is already running, only a toast is shown and no second dialog
                // opens.
                if (LocalImportTask.running.get()) {
                    Toast.makeText(context, R.string.importing_video, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Item 0 imports single files and item 1 imports a folder. ImportPickerListener handles
                // the chosen index.
                new AlertDialog.Builder(context).setTitle(R.string.add_local_video).setItems(new String[]{context.getString(R.string.import_video_files), context.getString(R.string.import_video_folder)}, new ImportPickerListener(binding, 1)).setNegativeButton(R.string.cancel, null).show();
                return;
            }
            case 6: {
                ListView listView = activity.pagedListView;
                listView.setSelectionFromTop(0, listView.getPaddingTop());
                return;
            }
            case 7:
                activity.showDualPlayDialog(false);
                return;
            case 8: {
                ListView listView = activity.pagedListView;
                listView.setSelectionFromTop(0, listView.getPaddingTop());
                return;
            }
            case 9:
                activity.isRefreshScheduled = false;
                // elapsedRealtime is monotonic, so the stored time is unaffected by wall-clock
                // changes.
                activity.lastRefreshMillis = SystemClock.elapsedRealtime();
                activity.reloadList();
                return;
            case 10:
                // Skips the update while the header views have not been built yet.
                if (activity.dualPlayButton != null) {
                    activity.updateActionButtons();
                }
                return;
            case 11: {
                ListView listView = activity.pagedListView;
                listView.setSelectionFromTop(0, listView.getPaddingTop());
                return;
            }
            case 12:
                // The loading flag is cleared before the check, so it is reset even when the
                // activity is going away.
                activity.isLoadingMore = false;
                // Toasts only for a live activity; showing one from a destroyed or finishing
                // activity is avoided.
                if (!activity.isDestroyed() && !activity.isFinishing()) {
                    Toast.makeText(activity, R.string.download_list_load_failed, Toast.LENGTH_LONG).show();
                    return;
                }
                return;
            default:
                // Codes above 12 and negative codes land here.
                activity.reloadList();
                return;
        }
    }
}
