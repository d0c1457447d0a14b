/*
 * Runs the download list screen: an in-progress tab and a downloaded tab, with paged loading,
 * search, a favorites filter, multi-select deletion, dual-video selection and local video import.
 * Each list load runs on the single-thread queryExecutor and carries the loadGeneration value it
 * started under; deletion and onDestroy also raise that number. Update broadcasts are received
 * only between onStart and onStop, and delayed refreshes go through refreshRunnable on
 * mainHandler, with at most one posted at a time. All rows and dialogs are built in code with
 * dp-based sizes. Thumbnails load on their own single-thread executor, deletion runs on a
 * dedicated thread behind a progress dialog, and imports start from onActivityResult.
 */
package com.lannetra.videoload;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cjcj.videoload.R;

import data.VideoDatabase;

import receiver.AudioNoisyReceiver;

import app.download.ActionConsumer;
import app.download.LocalImportTask;
import app.download.BaseActivity;
import app.download.BitmapCache;
import app.download.DownloadDialogListener;
import app.download.DialogActionListener;
import app.download.DialogClickListener;
import app.download.UiUtils;
import app.download.DownloadActionListener;
import app.download.DownloadRowActionListener;
import app.download.DownloadActionTask;
import app.download.DownloadListAdapter;
import app.download.DownloadRecord;
import app.deletion.DeleteOptionsPanel;
import app.download.ImportPickerListener;
import app.download.ItemViewHolder;
import app.download.LoadDownloadsTask;
import app.download.LoadItemsTask;
import app.download.LoadRecordsTask;
import app.download.MediaScanTask;
import app.download.MediaUtils;
import app.download.MissingFilesConsumer;
import app.download.RunnableClickListener;
import app.download.SearchBar;
import app.download.ThumbnailLoader;
import app.download.VersatileHandler;
import app.download.ViewModeClickListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class DownloadActivity extends BaseActivity {
    public static final int NO_FLAGS = 0;
    /**
     * Created in onCreate; showDualPlayDialog re-reads each dual selection from it by id.
     */
    public VideoDatabase downloadRepository;
    /**
     * Set in onStart and cleared in onStop, so the receiver is unregistered only when it is
     * actually registered.
     */
    public boolean registered;
    /**
     * Built in the constructor so the final field exists before onStart registers it for update
     * broadcasts.
     */
    public final AudioNoisyReceiver downloadReceiver;
    /**
     * Read from the "other_files" intent extra. It changes the empty-view messages, hides dual
     * play and the favorite button, and is passed to batch deletion.
     */
    public boolean showOtherFiles;
    public boolean initialized;

    /**
     * Records from the current load; the last element is the cursor for fetching the next page.
     */
    public ArrayList downloadItems = new ArrayList<>();
    /**
     * Keyed by record id; its value is part of each row signature, so a change in availability
     * changes the signature.
     */
    public HashMap fileAvailability = new HashMap<>();

    /**
     * A single thread runs first-page and next-page loads one at a time, in submission order; it
     * is shut down in onDestroy.
     */
    public final ExecutorService queryExecutor = Executors.newSingleThreadExecutor();
    public final ExecutorService thumbnailExecutor = Executors.newSingleThreadExecutor();

    /**
     * False means the in-progress (left) tab is shown.
     */
    public boolean isDownloadedTab;
    public boolean favoritesOnly;
    public boolean includeLocal;
    /**
     * Empty means no filter. On the downloaded tab a non-empty query switches the empty view to
     * the no-results message.
     */
    public String searchQuery = "";
    public SearchBar bottomBar;

    /**
     * Page size handed to the first-page load.
     */
    public int pageSize = 20;
    public boolean hasMoreItems;
    public boolean isLoadingMore;
    public boolean isLoading;
    public ListView listView;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * When true and the list is empty, the empty view shows a reload button instead of a message.
     */
    public boolean loadFailed;
    public LocalImportTask localImporter;

    public DownloadListAdapter listAdapter;
    public final BitmapCache thumbnailCache = new BitmapCache(12 * 1024);
    /**
     * Per-record override keyed by id: while an entry exists, bindItemView takes the play/pause
     * state from it, disables the toggle and forces the status text.
     */
    public final java.util.HashMap pausedStates = new java.util.HashMap<>();

    public boolean isSelectionMode;
    /**
     * Ids marked for deletion; their count drives the delete button label and its enabled state.
     */
    public final HashSet selectedIds = new HashSet<>();
    public TextView deleteButton;
    public ImageButton addButton;
    /**
     * While true, reloads, paging, refresh scheduling and back presses are all ignored.
     */
    public boolean isDeleting;
    /**
     * Set when reloadList is called while a load is already running, so that a further load can
     * follow it.
     */
    public boolean isRefreshPending;
    /**
     * True from posting refreshRunnable until it is removed, so scheduleRefresh never stacks
     * posts.
     */
    public boolean isRefreshScheduled;
    /**
     * elapsedRealtime of the last load start; scheduleRefresh measures its delay from it.
     */
    public long lastRefreshMillis;
    public AlertDialog deleteDialog;
    public final DownloadActionTask refreshRunnable = new DownloadActionTask(this, 9);

    public LinearLayout leftTab;

    public LinearLayout rightTab;

    public boolean isDualMode;
    /**
     * Insertion order is kept, so the first id picked becomes the left card and the first entry of
     * the list passed to play.
     */
    public final LinkedHashSet dualSelectedIds = new LinkedHashSet<>();
    public ListView pagedListView;
    public TextView dualPlayButton;
    public TextView dualSourceButton;
    /**
     * Incremented by every reloadList call, by deleteItemsBatch and by onDestroy; loads capture it
     * when they start.
     */
    public int loadGeneration;
    public ImageButton favoriteButton;
    // True while the list is being scrolled.
    public boolean isScrolling;
    // Set when a reload from the first page was asked for.
    public boolean reloadRequested;

    public DownloadActivity() {
        new DownloadActionTask(this, 10);
        // The receiver gets this activity at construction so it can act on the screen once it is
        // registered.
        downloadReceiver = new AudioNoisyReceiver(1, this);
    }

    @Override
    public final void onCreate(final Bundle savedInstanceBundle) {
        super.onCreate(savedInstanceBundle);
        downloadRepository = new VideoDatabase(this, 7);
        showOtherFiles = getIntent().getBooleanExtra("other_files", false);
        // The rest of the screen setup is handed to the unlock flow. Until listView is assigned,
        // onStart skips its reload and reloadList and scheduleRefresh return at once.
        UiUtils.requirePrivacyUnlock(this, new VersatileHandler((android.content.ContextWrapper) this), new DownloadActionTask(this,0), new DownloadActionTask(this,2));
    }

    @Override
    public final void onStart() {
        super.onStart();
        final IntentFilter filter = new IntentFilter("com.lannetra.videoload.DOWNLOAD_UPDATED");
        // From API 33 the export flag can be passed. RECEIVER_NOT_EXPORTED stops broadcasts sent
        // by other apps from reaching this receiver.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(downloadReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(downloadReceiver, filter);
        }
        registered = true;
        // Broadcasts are missed while stopped, so every start reloads the list once it has been
        // built.
        if (listView != null) reloadList();
    }

    @Override
    public final void onStop() {
        if (registered) {
            unregisterReceiver(downloadReceiver);
            registered = false;
        }
        // The pending refresh is removed and its flag cleared together. Leaving the flag true
        // would make scheduleRefresh refuse to post ever again.
        mainHandler.removeCallbacks(refreshRunnable);
        isRefreshScheduled = false;
        super.onStop();
    }

    public final void reloadList() {
        // listAdapter must already be set whenever listView is set, because it is read below
        // without a null check.
        if (listView == null || isDeleting || isFinishing() || isDestroyed()) return;
        // A direct reload replaces any delayed refresh that is waiting.
        mainHandler.removeCallbacks(refreshRunnable);
        isRefreshScheduled = false;
        // The generation rises even when a load is already running, so that load's generation no
        // longer matches the current one.
        final int generation = ++loadGeneration;
        if (isLoading) {
            isRefreshPending = true;
            return;
        }
        // isLoading is set before installEmptyView, so createEmptyView shows a spinner rather than
        // an empty-list message.
        isLoading = true;
        loadFailed = false;
        if (listAdapter.items.size() == 0) {
            installEmptyView();
        }
        lastRefreshMillis = SystemClock.elapsedRealtime();
        // The filters are copied into locals so the background task uses the values from this
        // moment even if the user changes tabs or the query meanwhile.
        final boolean downloaded = isDownloadedTab;
        final boolean favorite = favoritesOnly;
        final String query = searchQuery;
        // Only the in-progress tab with includeLocal false asks the task to import local items.
        final boolean importLocal = !downloaded && !includeLocal;
        queryExecutor.execute(new LoadItemsTask(this, importLocal, downloaded, favorite, query,  pageSize, generation));
    }

    public static void loadNextPageIfNeeded(final DownloadActivity activity) {
        // Paging waits for any full load, a scheduled refresh or an earlier page to finish, and
        // stops once hasMoreItems is false.
        if (activity.isDeleting || activity.isLoading || activity.isRefreshScheduled || activity.isLoadingMore || activity.listAdapter == null || !activity.hasMoreItems) return;
        // The next page is fetched only when the last visible row is within 20 of the end. With 40
        // items, a last visible position of 19 gives 39 < 40 and returns; a position of 20 gives
        // 40, which is not less than 40, so loading proceeds.
        if (activity.pagedListView.getLastVisiblePosition() + 20 < activity.listAdapter.items.size()) return;
        activity.isLoadingMore = true;
        // The current generation is reused without incrementing it, so a reload started later
        // supersedes this page request.
        final int generation = activity.loadGeneration;
        final boolean downloaded = activity.isDownloadedTab;
        final boolean favorite = activity.favoritesOnly;
        final String query = activity.searchQuery;
        DownloadRecord last = null;
        // The last loaded record is the cursor. With no records there is nothing to continue from,
        // so the flag is reset and nothing is queued.
        if (!activity.downloadItems.isEmpty()) {
            final ArrayList v = activity.downloadItems;
            last = (DownloadRecord) v.get(v.size() - 1);
        }
        if (last == null) {
            activity.isLoadingMore = false;
            return;
        }
        activity.queryExecutor.execute(new LoadDownloadsTask(activity, downloaded, favorite, query, last, generation));
    }

    public final void scheduleRefresh() {
        if (listView == null || isRefreshScheduled || isDeleting) return;
        final long nowUptime = SystemClock.elapsedRealtime();
        // Refreshes are spaced at least 500 ms after the last list load.
        final long delayMs = Math.max(0L, 500L - (nowUptime - lastRefreshMillis));
        // For example, a load that started 200 ms ago gives a 300 ms delay, and one that started
        // 800 ms ago gives 0.
        isRefreshScheduled = true;
        mainHandler.postDelayed(refreshRunnable, delayMs);
    }

    /**
     * Joins every shown field into one string, so any two records that render the same give equal
     * signatures. For completed records the speed, error, retry and queue fields are left out, so
     * service queue changes don't alter them. Selection mode, dual mode, availability and the
     * paused override are appended to every signature, so toggling a mode changes all of them. A
     * missing map entry prints as "null".
     */
    public final String buildItemSignature(final DownloadRecord record) {
        return record.id + ":" + record.fileName + ":" + record.status + ":" + record.downloadedBytes + ":" + record.totalBytes + ":" + record.durationMs + ":" + record.playbackPositionMs + ":" + record.createdAt + ":" + record.favorite + ":" + record.thumbnailPath + ":" + record.localPath + ":" + record.contentUri + ":" + record.importSource + ("completed".equals(record.status) ? "" :
                ":" + record.speedBytes + ":" + record.error + ":" + record.errorDetails + ":" + record.errorAt + ":" + record.refreshingLink + ":" + record.mergingHls + ":" + record.retryAttempt + ":" + record.retryStage + ":" + DownloadService.isQueued(record.id) + ":" + DownloadService.activeIds.contains(record.id)) +
                ":" + isSelectionMode + ":" + isDualMode + ":" + fileAvailability.get(record.id) + ":" + pausedStates.get(record.id);
    }

    /**
     * The tab must contain children tagged "label" and "line", as built by createTabView.
     */
    public static void setTabSelected(final LinearLayout tab, final boolean selected) {
        final TextView label = (TextView) tab.findViewWithTag("label");
        final View line = tab.findViewWithTag("line");
        label.setTextColor(selected ? Color.rgb(59, 130, 246) : Color.rgb(218, 222, 230));
        line.setBackgroundColor(selected ? Color.rgb(59, 130, 246) : Color.TRANSPARENT);
    }

    /**
     * Returns false when the device's first locale has the Chinese language, so that such text is
     * kept as it is. Otherwise it returns true as soon as any char is in the Han script; for
     * example, text with one Han character among Latin letters returns true.
     */
    public final boolean containsChinese(final String text) {
        if (text == null || text.isEmpty()) return false;
        final Locale locale = getResources().getConfiguration().getLocales().get(0);
        if (Locale.CHINESE.getLanguage().equals(locale.getLanguage())) return false;
        for (int i = 0; i < text.length(); i++) {
            if (Character.UnicodeScript.of(text.charAt(i)) == Character.UnicodeScript.HAN) {
                return true;
            }
        }
        return false;
    }

    public final void showDualPlayDialog(final boolean sameVideoMode) {
        // Same-video mode needs exactly one selected id; normal mode needs exactly two. Any other
        // count shows nothing.
        if (!isDualMode || dualSelectedIds.size() != (sameVideoMode ? 1 : 2)) return;
        final ArrayList selected = new ArrayList<>();
        for (final Long id : (Set<Long>) dualSelectedIds) {
            final DownloadRecord record = downloadRepository.findById(id);
            // Records are re-read from the database and kept only when their file is still
            // available, so deleted or moved sources drop out.
            if (record != null && MediaUtils.isFileAvailable(this, record)) selected.add(record);
        }
        // In same-video mode the one record is added twice, so both sides of the dialog and the
        // player get it.
        if (sameVideoMode && selected.size() == 1) selected.add(selected.get(0));
        // If a source dropped out, the whole selection is cleared and the list reloaded so the
        // user picks again.
        if (selected.size() != 2) {
            Toast.makeText(this, R.string.some_sources_missing_reselect, Toast.LENGTH_SHORT).show();
            dualSelectedIds.clear();
            reloadList();
            return;
        }
        final LinearLayout preview = new LinearLayout(this);
        preview.setOrientation(LinearLayout.HORIZONTAL);
        preview.setPadding(dpToPx(14), dpToPx(8), dpToPx(14), dpToPx(4));
        // Zero width with equal weight gives both cards half of the row.
        preview.addView(createDualCard((DownloadRecord) selected.get(0)), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        preview.addView(createDualCard((DownloadRecord) selected.get(1)), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        new AlertDialog.Builder(this)
                .setTitle(R.string.dual_video_play)
                .setMessage(R.string.dual_video_play_message)
                .setView(preview)
                .setNegativeButton(R.string.reselect, new DialogActionListener(0, this))
                .setPositiveButton(R.string.play_together, new DialogClickListener(this, selected, 1))
                .show();
    }

    /**
     * Updates a recycled row in place for records that are not completed. It returns false without
     * touching the view when the row has no ItemViewHolder tag or the record is completed.
     */
    public final boolean bindItemView(final View view, final DownloadRecord record) {
        if (!(view.getTag() instanceof ItemViewHolder) || "completed".equals(record.status)) return false;
        final ItemViewHolder row = (ItemViewHolder) view.getTag();
        row.item = record;
        // A new thumbnail view is built only when the thumbnail path, local path or content URI
        // changes, since each build queues a thumbnail load.
        final String artworkInput = record.thumbnailPath + ":" + record.localPath + ":" + record.contentUri;
        if (!artworkInput.equals(row.artworkInput)) {
            row.thumbnail.removeAllViews();
            row.thumbnail.addView(createThumbnailView(record, 82, 82));
            row.artworkInput = artworkInput;
        }
        final TextView title = row.title;
        final String desired = record.fileName;
        if (!TextUtils.equals(title.getText(), desired)) title.setText(desired);
        // Progress is in thousandths of the total. For example, 250 of 1000 bytes gives 250; more
        // downloaded bytes than the total are capped at 1000, and an unknown total of 0 gives 0.
        row.progress.setProgress(record.totalBytes > 0 ? (int) Math.min((long) 1000, record.downloadedBytes * 1000L / record.totalBytes) : 0);
        // True when the service has the id queued but not among its active ids.
        final boolean dynamicState = DownloadService.isQueued(record.id) && !DownloadService.activeIds.contains(record.id);
        final boolean downloadNowAvailable = dynamicState && "queued".equals(record.status);
        final boolean statusIndicatesDownloading = dynamicState && "downloading".equals(record.status);
        String message = record.error == null ? "" : record.error;
        // Error text with Han characters is replaced by a localized resource when the UI is not
        // Chinese. The two recognized phrases map to their own messages, and anything else maps to
        // the generic failure text.
        if (!message.isEmpty() && containsChinese(message)) {
            if (message.contains("二次重试")) message = getString(R.string.second_retry_failed);
            else if (message.contains("分片") && message.contains("单线程")) message = getString(R.string.range_not_supported);
            else message = getString(R.string.download_failed);
        }
        // In order of priority: link refresh, HLS merge, retry count out of 5, then speed, with 0
        // KB/s shown when no speed has been reported.
        if (statusIndicatesDownloading) {
            if (record.refreshingLink) message = getString(R.string.refreshing_download_link);
            else if (record.mergingHls) message = getString(R.string.merging_video);
            else if (record.retryAttempt > 0) message = getString(record.retryStage > 0
                    ? R.string.second_retry_progress
                    : R.string.auto_retry_progress, record.retryAttempt, 5);
            else message = record.speedBytes > 0 ? MediaUtils.formatBytes(record.speedBytes) + "/s" : "0 KB/s";
        } else if ("failed".equals(record.status)) {
            if (message.isEmpty()) message = getString(R.string.download_failed);
        } else if (!"paused".equals(record.status) && !DownloadService.activeIds.contains(record.id)) {
            message = getString(R.string.waiting_to_download);
        } else message = getString(R.string.paused);
        final TextView size = row.path;
        final String desiredSize = MediaUtils.formatBytes(record.downloadedBytes) + " / " + MediaUtils.formatBytes(record.totalBytes);
        if (!TextUtils.equals(size.getText(), desiredSize)) size.setText(desiredSize);
        final TextView statusView = row.status;
        final String desiredStatus = message;
        if (!TextUtils.equals(statusView.getText(), desiredStatus)) statusView.setText(desiredStatus);
        // Failed rows get red underlined status text that opens the failure reason when tapped.
        // Other rows have the click listener and description removed, so recycled rows lose them.
        final boolean failed = "failed".equals(record.status);
        row.status.setTextColor(failed ? Color.rgb(239, 68, 68) : Color.rgb(59, 130, 246));
        row.status.setPaintFlags(failed ? row.status.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG : row.status.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
        row.status.setContentDescription(failed ? getString(R.string.view_download_failure_reason) : null);
        row.status.setOnClickListener(failed ? new DownloadRowActionListener(this, row, 0) : null);
        final Boolean paused = (Boolean) pausedStates.get(record.id);
        final boolean defaultPlaying = dynamicState && !downloadNowAvailable;
        // An override in pausedStates wins over the computed state; with no entry, the row shows
        // playing only when the record is queued, inactive and not in the queued status.
        final boolean playing = paused == null ? defaultPlaying : paused;
        row.toggle.setImageResource(playing ? R.drawable.ic_pause : R.drawable.ic_resume);
        row.toggle.setContentDescription(getString(downloadNowAvailable ? R.string.download_now : dynamicState ? R.string.pause : R.string.resume));
        row.toggle.setEnabled(paused == null);
        // This runs after the status text is set above, so the override text replaces the computed
        // message.
        if (paused != null) row.status.setText(paused ? R.string.waiting_to_download : R.string.paused);
        return true;
    }

    public final LinearLayout createTabView(final String text, final boolean searchable) {
        final LinearLayout tab = new LinearLayout(this);
        tab.setOrientation(LinearLayout.VERTICAL);
        tab.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        final TextView label = createTextView(18, Color.rgb(220, 224, 232), text);
        label.setGravity(Gravity.CENTER);
        label.setTag("label");
        // A searchable tab puts a search button beside its label. The tab's click listener
        // receives the same flag, which tells the two tabs apart.
        if (searchable) {
            final LinearLayout row = new LinearLayout(this);
            row.setGravity(Gravity.CENTER);
            row.addView(label, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
            final ImageButton search = createIconButton(R.drawable.ic_search, 44, getString(R.string.search_downloaded));
            search.setColorFilter(Color.rgb(150, 170, 200));
            search.setOnClickListener(new DownloadActionListener(this, 4));
            row.addView(search);
            tab.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        } else tab.addView(label, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        final View underline = new View(this);
        underline.setTag("line");
        // A 4 dp underline tagged "line" that setTabSelected colors or clears.
        tab.addView(underline, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(4)));
        tab.setOnClickListener(new ViewModeClickListener(this, searchable));
        return tab;
    }

    public final void updateTabs() {
        setTabSelected(leftTab, !isDownloadedTab);
        setTabSelected(rightTab, isDownloadedTab);
        if (bottomBar != null) {
            // The search bar is visible only on the downloaded tab and only when it is expanded.
            // Leaving that tab also hides the keyboard.
            bottomBar.setVisibility(isDownloadedTab && bottomBar.expanded ? View.VISIBLE : View.GONE);
            if (!isDownloadedTab) bottomBar.hideKeyboard();
        }
    }

    public final TextView createTextView(final int size, final int color, final String text) {
        final TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize((float) size);
        view.setTextColor(color);
        return view;
    }

    public final LinearLayout createDualCard(final DownloadRecord record) {
        final LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setPadding(dpToPx(5), 0, dpToPx(5), 0);
        // The explicit params replace the fixed width that createThumbnailView sets, so the
        // thumbnail fills the card's width at 82 dp high.
        card.addView(createThumbnailView(record, 132, 82), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(82)));
        final TextView name = createTextView(13, Color.rgb(31, 41, 55), record.fileName);
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        name.setGravity(Gravity.CENTER);
        final LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        labelParams.setMargins(0, dpToPx(7), 0, 0);
        card.addView(name, labelParams);
        return card;
    }

    public final void exitDualMode(final boolean reload) {
        isDualMode = false;
        dualSelectedIds.clear();
        updateActionButtons();
        // Callers pass false when they are about to reload or leave the screen themselves.
        if (reload) reloadList();
    }

    public final ImageButton createIconButton(final int iconResId, final int sizeDp, final String contentDescription) {
        final ImageButton button = new ImageButton(this);
        button.setImageResource(iconResId);
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setPadding(dpToPx(10), dpToPx(10), dpToPx(10), dpToPx(10));
        button.setContentDescription(contentDescription);
        button.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(sizeDp), dpToPx(sizeDp)));
        return button;
    }

    /** Adds one icon-and-label action row to a menu sheet, optionally with a divider above it. */
    public final void addMenuRow(final LinearLayout sheet, final int iconResId, final String label, final int contentColor,
                            final boolean separateTop, final Runnable action) {
        // A divider is added only when asked for and the sheet already has rows, so the first row
        // never has one above it.
        if (separateTop && sheet.getChildCount() > 0) {
            final View divider = new View(this);
            divider.setBackgroundColor(Color.rgb(57, 61, 69));
            final LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(1));
            dividerParams.setMargins(dpToPx(12), 0, dpToPx(12), 0);
            sheet.addView(divider, dividerParams);
        }

        final LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dpToPx(8), 0, dpToPx(10), 0);
        final TypedValue highlight = new TypedValue();
        // The touch highlight is applied only if the theme resolves selectableItemBackground.
        if (getTheme().resolveAttribute(android.R.attr.selectableItemBackground, highlight, true)) {
            row.setBackgroundResource(highlight.resourceId);
        }

        final ImageView icon = new ImageView(this);
        icon.setImageResource(iconResId);
        icon.setColorFilter(contentColor);
        // The icon is decorative; the label text beside it carries the meaning.
        icon.setContentDescription(null);
        final LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dpToPx(22), dpToPx(22));
        iconParams.setMargins(dpToPx(5), 0, dpToPx(14), 0);
        row.addView(icon, iconParams);

        final TextView text = createTextView(15, contentColor, label);
        text.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(text, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
        row.setOnClickListener(new RunnableClickListener(action, 2));
        sheet.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(50)));
    }

    public final void openSourceSite(final DownloadRecord record) {
        // pageUrl must not be null. An empty URL shows a toast instead of opening the browser
        // screen.
        if (record.pageUrl.isEmpty()) {
            Toast.makeText(this, R.string.no_source_website, Toast.LENGTH_SHORT).show();
            return;
        }
        startActivity(new Intent(this, MainActivity.class).putExtra("open_url", record.pageUrl));
    }

    public final FrameLayout createThumbnailView(final DownloadRecord record, final int widthDp, final int heightDp) {
        final FrameLayout container = new FrameLayout(this);
        container.setBackgroundColor(Color.rgb(74, 128, 211));
        final ImageView view = new ImageView(this);
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // A placeholder icon, chosen by whether the record is another kind of file, stays until
        // the loader replaces it.
        view.setImageResource(record.otherFile ? R.drawable.ic_downloads : R.drawable.ic_video);
        view.setScaleType(ImageView.ScaleType.CENTER);
        view.setPadding(dpToPx(24), dpToPx(18), dpToPx(24), dpToPx(18));
        // Each call queues one ThumbnailLoader on the single thumbnail thread, so loads run one
        // after another.
        thumbnailExecutor.execute(new ThumbnailLoader(this, record, widthDp, heightDp, view));
        container.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        container.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(widthDp), dpToPx(heightDp)));
        return container;
    }

    public final void updateActionButtons() {
        // The dual source button is updated before the null check below, so it changes even when
        // the other buttons are not built yet.
        if (dualSourceButton != null) {
            dualSourceButton.setVisibility(isDualMode && !isSelectionMode ? View.VISIBLE : View.GONE);
            dualSourceButton.setText(!isDualMode ? R.string.add_local_video : dualSelectedIds.size() == 1 ? R.string.same_video_dual : R.string.select_dual_source);
            // In dual mode the button is enabled only with exactly one pick, which allows
            // same-video play.
            dualSourceButton.setEnabled(!isDualMode || dualSelectedIds.size() == 1);
        }
        if (deleteButton == null || addButton == null || dualPlayButton == null || favoriteButton == null) return;
        deleteButton.setVisibility(isSelectionMode ? View.VISIBLE : View.GONE);
        // Dual play is offered only for videos on the downloaded tab when selection mode is off;
        // the favorite filter shows only when dual mode is off as well.
        final boolean dualAvailable = !showOtherFiles && isDownloadedTab && !isSelectionMode;
        dualPlayButton.setVisibility(dualAvailable ? View.VISIBLE : View.GONE);
        dualPlayButton.setText(isDualMode ? R.string.cancel_dual_play : R.string.dual_video_play);
        final boolean favoriteAvailable = dualAvailable && !isDualMode;
        favoriteButton.setVisibility(favoriteAvailable ? View.VISIBLE : View.GONE);
        favoriteButton.setImageResource(favoritesOnly ? R.drawable.ic_heart_filled : R.drawable.ic_heart_outline);
        favoriteButton.setColorFilter(favoritesOnly ? Color.rgb(245, 185, 60) : Color.rgb(203, 210, 221));
        addButton.setVisibility(!isSelectionMode && !isDualMode ? View.VISIBLE : View.GONE);
        final int count = selectedIds.size();
        deleteButton.setText(count > 0
                ? getString(R.string.delete_count, count)
                : getString(R.string.delete));
        // With no selection, the delete button stays visible but is disabled and dimmed to 45%
        // opacity.
        deleteButton.setEnabled(count > 0);
        deleteButton.setAlpha(count > 0 ? 1.0f : 0.45f);
    }

    public final void refreshVisibleSelection() {
        for (int childIndex = 0; childIndex < listView.getChildCount(); childIndex++) {
            // Child indexes count from the first visible row, so adding the first visible position
            // gives the adapter position.
            final int position = listView.getFirstVisiblePosition() + childIndex;
            final DownloadRecord record = listAdapter.items.get(position);
            // Each list child must be a ViewGroup whose first child is the row LinearLayout, and
            // the checkbox, when present, is the row's first child.
            final LinearLayout row = (LinearLayout) ((ViewGroup) listView.getChildAt(childIndex)).getChildAt(0);
            // Selection mode reads the delete set; otherwise the dual set colors the rows.
            final boolean selected = isSelectionMode ? selectedIds.contains(record.id) : dualSelectedIds.contains(record.id);
            row.setBackgroundColor(selected ? Color.rgb(30, 64, 104) : Color.rgb(39, 41, 45));
            if (row.getChildAt(0) instanceof TextView) {
                styleCheckBox((TextView) row.getChildAt(0), selected);
            }
        }
        updateActionButtons();
    }

    public final void styleCheckBox(final TextView checkBox, final boolean selected) {
        // The check mark appears only when selected; the circle's fill and stroke colors change
        // with it, and the content description keeps the state readable.
        checkBox.setText(selected ? "\u2713" : "");
        checkBox.setGravity(Gravity.CENTER);
        checkBox.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        final GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.OVAL);
        background.setColor(selected ? Color.rgb(37, 99, 235) : Color.TRANSPARENT);
        background.setStroke(dpToPx(2), selected ? Color.rgb(96, 165, 250) : Color.rgb(148, 163, 184));
        checkBox.setBackground(background);
        checkBox.setContentDescription(getString(selected ? R.string.selected : R.string.not_selected));
    }

    public final int dpToPx(final int valueDp) {
        // For example, 4 dp at density 2.625 is 10.5 px, which rounds to 11.
        return Math.round((float) valueDp * getResources().getDisplayMetrics().density);
    }

    public final void updateHeader() {
        updateActionButtons();
        updateTabs();
    }


    public final void shareItem(final DownloadRecord record) {
        // As when opening a file: without a content URI no other app can be handed the file, so
        // the user is pointed to its folder.
        if (record.contentUri.isEmpty()) {
            Toast.makeText(this, getString(R.string.open_file_in_directory, MediaUtils.folderPathOf(record)), Toast.LENGTH_LONG).show();
            return;
        }
        // The content URI and MIME type are handed to the share helper.
        app.download.DeleteHelper.shareFile(this, Uri.parse(record.contentUri), record.mimeType);
    }

    public final LinearLayout createEmptyView() {
        final LinearLayout empty = new LinearLayout(this);
        empty.setGravity(Gravity.CENTER);
        empty.setOrientation(LinearLayout.VERTICAL);
        empty.setPadding(0, dpToPx(90), 0, 0);
        // The states are checked in order: loading shows a spinner, a failed load shows a reload
        // button, and only then is a message chosen.
        if (isLoading) {
            empty.addView(new ProgressBar(this));
            return empty;
        }
        if (loadFailed) {
            empty.addView(createTextView(15, Color.rgb(190, 197, 207), getString(R.string.download_list_load_failed)));
            final Button retry = new Button(this);
            retry.setText(R.string.reload);
            retry.setOnClickListener(new DownloadActionListener(this,3));
            empty.addView(retry);
            return empty;
        }
        final String iconText = isDownloadedTab ? "✓" : "↓";
        empty.addView(createTextView(42, Color.rgb(75, 85, 99), iconText));
        final String message;
        // A search only affects the message on the downloaded tab; on that tab, other files and
        // the favorites filter pick the remaining messages.
        if (isDownloadedTab && !searchQuery.isEmpty()) {
            message = getString(R.string.no_search_results);
        } else if (isDownloadedTab) {
            message = getString(showOtherFiles ? R.string.no_downloaded_other_files : favoritesOnly ? R.string.no_special_favorite_videos : R.string.no_downloaded_videos);
        } else {
            message = getString(showOtherFiles ? R.string.no_files_downloading : R.string.no_videos_downloading);
        }
        final TextView text = createTextView(15, Color.rgb(137, 146, 160), message);
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, dpToPx(14), 0, 0);
        empty.addView(text, params);
        return empty;
    }

    public final void showDeleteDialog(final DownloadRecord record) {
        // The panel builds the dialog's options, and the positive listener receives it so it can
        // read what the user chose.
        final DeleteOptionsPanel deleteOptions = new DeleteOptionsPanel(this, record.otherFile, record.fileName);
        new AlertDialog.Builder(this).setTitle(R.string.delete_download)
                .setView(deleteOptions.contentView).setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.delete, new DownloadDialogListener(this, record, deleteOptions)).show();
    }

    public final void installEmptyView() {
        // A list's empty view shows only when it is in the layout. The parent FrameLayout holds
        // the list at index 0 and at most one empty view at index 1, which is replaced here.
        listView.setEmptyView(createEmptyView());
        final FrameLayout parent = (FrameLayout) listView.getParent();
        if (parent.getChildCount() > 1) parent.removeViewAt(1);
        parent.addView(listView.getEmptyView(), new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    public final void deleteItemsBatch(final List records, final boolean deleteFiles) {
        // A second batch cannot start while one is running; isDeleting also blocks loads and back
        // presses meanwhile.
        if (isDeleting) return;
        isDeleting = true;
        // Raising the generation makes any load in flight outdated, and the scheduled refresh is
        // dropped so the list isn't reloaded while rows are being removed.
        loadGeneration++;
        mainHandler.removeCallbacks(refreshRunnable);
        isRefreshScheduled = false;
        final boolean otherFiles = showOtherFiles;
        final ActionConsumer finish = new ActionConsumer(0, this);
        final LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        final int padding = Math.round(24f * getResources().getDisplayMetrics().density);
        content.setPadding(padding, padding, padding, padding);
        final TextView message = new TextView(this);
        message.setTextSize(16f);
        message.setText(getString(R.string.deleting_items_progress, 0, records.size()));
        content.addView(message);
        final ProgressBar progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // The maximum is at least 1, so an empty batch still gives the bar a valid range.
        progress.setMax(Math.max(1, records.size()));
        final LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, padding / 3);
        barParams.topMargin = padding;
        content.addView(progress, barParams);
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.delete).setView(content).setCancelable(false)
                .setPositiveButton(R.string.source_missing_yes, null)
                .setNegativeButton(R.string.source_missing_no, null).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        // AlertDialog creates its buttons only during show(), so they can be hidden only after it.
        // Both are built now and hidden until needed.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(View.GONE);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setVisibility(View.GONE);
        final Handler uiHandler = new Handler(Looper.getMainLooper());
        // The worker gets the application context plus the main-looper handler it uses to report
        // progress on the UI thread.
        final Context appContext = getApplicationContext();
        new Thread(new LoadRecordsTask(appContext, records, otherFiles, deleteFiles, uiHandler, this, message, progress,
                new MissingFilesConsumer(this, finish, dialog, progress, otherFiles, message, uiHandler, appContext)),
                "delete-download-batch").start();
        deleteDialog = dialog;
    }

    @Override
    public final void onBackPressed() {
        // While deleting, Back does nothing. Otherwise it leaves selection mode first, then dual
        // mode, and only then finishes.
        if (isDeleting) return;
        if (isSelectionMode) {
            isSelectionMode = false;
            selectedIds.clear();
            updateActionButtons();
            reloadList();
            return;
        }
        if (isDualMode) {
            exitDualMode(true);
            return;
        }
        finish();
    }

    @Override
    public final void onDestroy() {
        // The import progress dialog is closed here, so its window does not outlive the activity.
        if (localImporter != null && localImporter.progressDialog != null) {
            localImporter.progressDialog.dismiss();
            localImporter.progressDialog = null;
        }
        mainHandler.removeCallbacks(refreshRunnable);
        // Raising the generation outdates any load that is still running.
        loadGeneration++;
        // shutdownNow interrupts running work and drops queued loads and thumbnail jobs.
        queryExecutor.shutdownNow();
        thumbnailExecutor.shutdownNow();
        if (deleteDialog != null) deleteDialog.dismiss();
        thumbnailCache.evictAll();
        super.onDestroy();
    }

    @Override
    public final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the two import request codes are handled, and only when an importer exists and the
        // picker returned data.
        if (localImporter != null && (requestCode == 7304 || requestCode == 7305)
                && resultCode == RESULT_OK && data != null) {
            final LinkedHashSet uris = new LinkedHashSet<>();
            // The single result URI is added, and request code 7304 also takes every clip item.
            // The LinkedHashSet drops duplicates and keeps the picked order.
            if (data.getData() != null) uris.add(data.getData());
            if (requestCode == 7304 && data.getClipData() != null) {
                for (int i = 0; i < data.getClipData().getItemCount(); i++)
                    uris.add(data.getClipData().getItemAt(i).getUri());
            }
            // The running flag is static and is set atomically, so only one import can run at a
            // time; a pick made while another import runs is ignored.
            if (!uris.isEmpty() && LocalImportTask.running.compareAndSet(false, true)) {
                final Context target = localImporter.activity.getApplicationContext();
                boolean persisted = true;
                for (Object uriValue : uris) {
                    final Uri uri = (Uri) uriValue;
                    try {
                        // Each URI's read grant is made persistable for later access. A refusal
                        // does not stop the import; it clears the persisted flag passed to the
                        // scan task.
                        target.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    } catch (SecurityException ignored) {
                        persisted = false;
                    }
                }
                localImporter.cancelled = false;
                // The progress dialog has no determinate progress, can't be dismissed by Back, and
                // offers only a cancel button wired to the importer.
                localImporter.progressDialog = new ProgressDialog(localImporter.activity);
                localImporter.progressDialog.setTitle(R.string.importing_video);
                localImporter.progressDialog.setMessage(localImporter.activity.getString(R.string.local_import_work_hint));
                localImporter.progressDialog.setIndeterminate(true);
                localImporter.progressDialog.setCancelable(false);
                localImporter.progressDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
                        localImporter.activity.getString(R.string.cancel),
                        new ImportPickerListener(localImporter, 0));
                localImporter.progressDialog.show();
                // The scan runs on its own named thread, and the importer holds the thread
                // reference.
                localImporter.worker = new Thread(new MediaScanTask(localImporter, target, persisted, uris, requestCode),
                        "import-local-video");
                localImporter.worker.start();
            }
        }
    }


}
