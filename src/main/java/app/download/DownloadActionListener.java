/*
 * Handles the download screen's toolbar and menu clicks, with actionId choosing among
 * delete-selected, an options sheet, dual play, reload, search, back handling, entering dual mode
 * and a favourites filter toggle. Each action reads and writes DownloadActivity's shared fields
 * (selection sets, mode flags, pageSize, favouritesOnly) and then calls updateTabs,
 * updateActionButtons or reloadList so the screen matches the new state. The options sheet is
 * built in code from a DialogStyler and hands its entries to listener and task objects created up
 * front.
 */
package app.download;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.deletion.DeleteOptionsPanel;
import audio.ConfigurableTask;
import audio.RunnableTask;
import app.stream.DialogStyler;

import com.cjcj.videoload.R;
import com.lannetra.videoload.DownloadActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public final class DownloadActionListener
        implements View.OnClickListener {
    /**
     * Values 0 to 6 pick a specific case; any other value falls through to the favourites toggle
     * in the default branch.
     */
    public final int actionId;
    public final DownloadActivity activity;

    public DownloadActionListener(DownloadActivity activity, int actionId) {
        this.actionId = actionId;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        int actionId = this.actionId;
        DownloadActivity activity = this.activity;
        switch (actionId) {
            case 0:
                HashSet<Long> selected = activity.selectedIds;
                // With nothing selected, only a toast is shown and no confirmation dialog opens.
                if (selected.isEmpty()) {
                    Toast.makeText(activity, R.string.select_items_to_delete, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Copies the set into a list so the Delete listener gets a snapshot; later changes
                // to selectedIds do not change which ids it holds.
                ArrayList<Long> ids = new ArrayList<>(selected);
                int size = ids.size();

                // The panel's view is shown inside the dialog, and the same panel instance goes to
                // the Delete button's listener together with the id snapshot.
                DeleteOptionsPanel options = new DeleteOptionsPanel(activity, activity.showOtherFiles, "");
                // The title includes the count, e.g. 3 selected ids give the
                // delete_selected_question string formatted with 3. Cancel has a null listener, so
                // it only closes the dialog.
                new AlertDialog.Builder(activity)
                    .setTitle(activity.getString(R.string.delete_selected_question, size))
                    .setView(options.contentView)
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.delete, new DownloadDialogListener(activity, options, ids, 0))
                    .show();
                return;
            case 1:
                // otherFiles picks the sheet title and saved-path text, and hides the add-local
                // and other-records entries.
                boolean otherFiles = activity.showOtherFiles;
                // These are created before the sheet exists and are wrapped in RunnableTask
                // objects together with the dialog when the menu entries are added.
                BatchEditListener batchEdit = new BatchEditListener(activity, 1);
                BatchEditListener deleteAll = new BatchEditListener(activity, 2);
                DownloadActionTask addLocal = new DownloadActionTask(activity, 5);

                DialogStyler styler = new DialogStyler(activity);
                Activity context = styler.activity;
                LinearLayout panel = new LinearLayout(context);
                panel.setOrientation(LinearLayout.VERTICAL);
                panel.setPadding(styler.dp(20), styler.dp(12), styler.dp(20), styler.dp(16));
                GradientDrawable panelBackground = new GradientDrawable();
                panelBackground.setColor(Color.WHITE);
                panelBackground.setCornerRadius(styler.dp(22));
                panel.setBackground(panelBackground);

                // The dialog is created before the header so the close button's ClickListener can
                // hold a reference to it.
                Dialog dialog = new AlertDialog.Builder(context).setView(panel).create();

                LinearLayout header = new LinearLayout(context);
                header.setGravity(Gravity.CENTER_VERTICAL);
                String heroTitle = context.getString(otherFiles
                    ? R.string.other_download_records
                    : R.string.downloads_title);
                TextView title = styler.createText(20, styler.titleColor, heroTitle);
                title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                // Zero width with weight 1 lets the title take all the space left of the fixed
                // 48dp close button.
                header.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

                ImageButton close = new ImageButton(context);
                close.setImageResource(R.drawable.ic_close);
                close.setColorFilter(Color.rgb(100, 116, 139));
                close.setContentDescription(context.getString(R.string.close));
                close.setPadding(styler.dp(12), styler.dp(12), styler.dp(12), styler.dp(12));
                close.setBackground(styler.createBackground(Color.WHITE));
                close.setOnClickListener(new ClickListener(1, dialog));
                header.addView(close, new LinearLayout.LayoutParams(styler.dp(48), styler.dp(48)));
                panel.addView(header);

                // The menu sits inside a scroll view, so a long menu scrolls instead of growing
                // the sheet without bound.
                LimitedHeightScrollView scroll = new LimitedHeightScrollView(styler, context);
                scroll.setFillViewport(false);
                scroll.setVerticalScrollBarEnabled(false);
                LinearLayout menu = new LinearLayout(context);
                menu.setOrientation(LinearLayout.VERTICAL);
                scroll.addView(menu);
                panel.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                String savedPath = context.getString(otherFiles
                    ? R.string.other_files_saved_path
                    : R.string.videos_saved_path);
                TextView path = styler.createText(13, styler.accentColor, savedPath);
                path.setLineSpacing(styler.dp(3), 1f);
                path.setPadding(styler.dp(14), styler.dp(14), styler.dp(14), styler.dp(14));
                path.setMinHeight(styler.dp(80));
                path.setGravity(Gravity.CENTER_VERTICAL);
                path.setCompoundDrawablePadding(styler.dp(12));
                // mutate() gives this icon its own drawable state, so the tint does not change
                // other uses of the same resource.
                Drawable folder = context.getDrawable(R.drawable.ic_folder).mutate();
                folder.setTint(styler.accentColor);
                folder.setBounds(0, 0, styler.dp(20), styler.dp(20));
                path.setCompoundDrawablesRelative(folder, null, null, null);
                path.setBackground(styler.createBackground(Color.rgb(239, 246, 255)));
                // The saved-path box is clickable and hands the styler to ClickListener with mode
                // 2.
                path.setOnClickListener(new ClickListener(2, styler));
                LinearLayout.LayoutParams pathParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                pathParams.setMargins(0, styler.dp(8), 0, styler.dp(12));
                menu.addView(path, pathParams);

                // Adding a local video is offered only in the normal downloads view.
                if (!otherFiles) {
                    String addLabel = "" + context.getString(R.string.add_local_video);
                    RunnableTask addItem = new RunnableTask(dialog, addLocal, 7);
                    styler.addMenuItem(menu, R.drawable.ic_download, addLabel, styler.titleColor, addItem);
                }

                String batchLabel = context.getString(R.string.batch_edit);
                RunnableTask batchItem = new RunnableTask(batchEdit, dialog, 8);
                styler.addMenuItem(menu, R.drawable.ic_edit, batchLabel, styler.titleColor, batchItem);

                // The link to other records is offered only from the normal view, not from the
                // other-records view itself.
                if (!otherFiles) {
                    String otherLabel = context.getString(R.string.other_download_records);
                    RunnableTask otherItem = new RunnableTask(styler, dialog, 9);
                    styler.addMenuItem(menu, R.drawable.ic_history, otherLabel, styler.titleColor, otherItem);
                }

                View divider = new View(context);
                divider.setBackgroundColor(Color.rgb(226, 232, 240));
                LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, styler.dp(1));
                dividerParams.setMargins(styler.dp(12), styler.dp(8), styler.dp(12), styler.dp(8));
                menu.addView(divider, dividerParams);

                String deleteLabel = context.getString(R.string.delete_all_downloads);
                RunnableTask deleteItem = new RunnableTask(deleteAll, dialog, 10);
                // The delete-all entry uses a red label, unlike the other entries, and sits below
                // a divider.
                styler.addMenuItem(menu, R.drawable.ic_delete, deleteLabel, Color.rgb(220, 38, 38), deleteItem);

                // The window is adjusted after show(). getWindow() can return null, hence the
                // check.
                dialog.show();
                Window sheetWindow = dialog.getWindow();
                if (sheetWindow != null) {
                    // A transparent window background lets the panel's rounded white background
                    // define the visible corners.
                    sheetWindow.setBackgroundDrawableResource(android.R.color.transparent);
                    // Width is the screen width minus 32dp, capped at 400dp. For example, a
                    // 720px-wide screen at density 2 gives min(720 - 64, 800) = 656px.
                    int sheetWidth = Math.min(context.getResources().getDisplayMetrics().widthPixels - styler.dp(32), styler.dp(400));
                    sheetWindow.setLayout(sheetWidth, WindowManager.LayoutParams.WRAP_CONTENT);
                }
                return;
            case 2:
                // Dual play opens only in dual mode with exactly one item chosen; otherwise the
                // click does nothing.
                if (activity.isDualMode && activity.dualSelectedIds.size() == 1) {
                    activity.showDualPlayDialog(true);
                }
                return;
            case 3:
                int loadKind = activity.loadGeneration;
                activity.reloadList();
                return;
            case 4:
                // Opening search forces the downloaded tab without local items and resets paging
                // to 20 before reloading.
                activity.isDownloadedTab = true;
                activity.includeLocal = false;
                activity.pageSize = 20;
                SearchBar search = activity.bottomBar;
                search.expanded = true;
                search.setVisibility(View.VISIBLE);
                View searchField = search.searchField;
                searchField.requestFocus();
                // Posted to the search field's queue rather than run here, so it runs on a later
                // pass of the UI loop after this handler returns.
                searchField.post(new ConfigurableTask(4, search));
                activity.updateTabs();
                activity.reloadList();
                return;
            case 5:
                int exitMode = activity.loadGeneration;
                // While a delete is running, the back action is ignored entirely.
                if (activity.isDeleting) return;
                // The order matters: selection mode is left first, then dual mode, and only when
                // neither is active does the activity finish.
                if (activity.isSelectionMode) {
                    activity.isSelectionMode = false;
                    activity.selectedIds.clear();
                    activity.updateActionButtons();
                    activity.reloadList();
                    return;
                } else if (activity.isDualMode) {
                    activity.exitDualMode(true);
                    return;
                } else {
                    activity.finish();
                    return;
                }
            case 6:
                // The same button leaves dual mode when it is already active.
                if (activity.isDualMode) {
                    activity.exitDualMode(true);
                    return;
                } else {
                    // Counts records that are not other files, have status "completed", pass the
                    // favourites filter when it is on, and whose file MediaUtils reports as
                    // available.
                    List<DownloadRecord> all = activity.downloadRepository.getAll();
                    int playable = 0;
                    for (DownloadRecord item : all) {
                        if (!item.otherFile
                                && "completed".equals(item.status)
                                && (!activity.favoritesOnly || item.favorite)
                                && MediaUtils.isFileAvailable(activity, item)) {
                            playable++;
                        }
                    }
                    // Dual mode needs at least one such record; with none, a toast is shown and no
                    // state changes.
                    if (playable < 1) {
                        Toast.makeText(activity, R.string.need_existing_video, Toast.LENGTH_SHORT).show();
                    } else {
                        // Both selection sets are cleared and selection mode is turned off, so
                        // dual mode starts with no leftover picks from either mode.
                        activity.isSelectionMode = false;
                        activity.selectedIds.clear();
                        activity.dualSelectedIds.clear();
                        activity.isDualMode = true;
                        activity.isDownloadedTab = true;
                        activity.includeLocal = false;
                        activity.pageSize = 20;
                        activity.updateTabs();
                        activity.updateActionButtons();
                        activity.reloadList();
                        // Posted after reloadList so DownloadActionTask 4 runs on a later pass of
                        // the list view's message queue.
                        activity.pagedListView.post(new DownloadActionTask(activity, 4));
                    }
                }
                return;
            default:
                // Flipping the filter resets paging to 20, then icon, tint and description are
                // updated to match the new value before reloading.
                activity.favoritesOnly = !activity.favoritesOnly;
                activity.pageSize = 20;
                boolean flt = activity.favoritesOnly;
                activity.favoriteButton.setImageResource(flt
                        ? R.drawable.ic_heart_filled
                        : R.drawable.ic_heart_outline);
                activity.favoriteButton.setColorFilter(activity.favoritesOnly ? Color.rgb(245, 185, 60) : Color.rgb(203, 210, 221));
                // The description names what the next tap will do: cancelling the filter when it
                // is on, or showing favourites only when it is off.
                activity.favoriteButton.setContentDescription(activity.getString(activity.favoritesOnly
                    ? R.string.cancel_favorites_filter
                    : R.string.favorites_only));
                activity.reloadList();
                activity.pagedListView.post(new DownloadActionTask(activity, 6));
        }
    }
}
