/*
 * Handles clicks for several views, with mode deciding what the two untyped arguments hold. Mode 0
 * toggles a host group in the bookmark list. Mode 1 loads a bookmark in the browser and closes the
 * panel. Mode 2 builds and positions a popup menu for a download entry. The remaining modes close
 * the dialog held in a one-slot array and then run an action. Each mode casts first and second to
 * the types it expects, so a mismatched pair fails with ClassCastException on click.
 */
package app.download;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.cjcj.videoload.R;
import com.lannetra.videoload.DownloadActivity;
import com.lannetra.videoload.MainActivity;

import java.util.HashSet;

public final class ClickActionListener implements View.OnClickListener {
    public final int mode;
    public final Object first;
    public final Object second;

    public ClickActionListener(Object first, Object second, int mode) {
        this.mode = mode;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void onClick(View v) {
        switch (mode) {
            case 0: {
                BookmarkListView listView = (BookmarkListView) first;
                String domain = (String) second;
                HashSet<String> hosts = listView.expandedHosts;
                // Toggle whether this host's group is expanded
                if (!hosts.remove(domain)) {
                    hosts.add(domain);
                }
                listView.rebuildList(listView.bookmarks.getFavorites());
                break;
            }
            case 1: {
                BookmarkListView listView = (BookmarkListView) first;
                Bookmark bookmark = (Bookmark) second;
                DialogHolder panel = listView.dialogPanel;
                MainActivity activity = (MainActivity) panel.activity;
                // The pending flag is cleared and any queued cache timeout callback is removed
                // before loadUrl, so a timeout queued earlier cannot run after the bookmark load
                // starts.
                activity.distributionLoadPending = false;
                activity.mainHandler.removeCallbacks(activity.cacheTimeoutRunnable);
                activity.webView.loadUrl(bookmark.url);
                android.app.Dialog dialog = ((AlertDialog[]) panel.dialogs)[0];
                if (dialog != null) dialog.dismiss();
                break;
            }
            case 2: {
                DownloadActivity activity = (DownloadActivity) first;
                DownloadRecord item = (DownloadRecord) second;
                LinearLayout content = new LinearLayout(activity);
                content.setOrientation(LinearLayout.VERTICAL);
                content.setPadding(activity.dpToPx(5), activity.dpToPx(6), activity.dpToPx(5), activity.dpToPx(6));
                android.graphics.drawable.GradientDrawable background = new android.graphics.drawable.GradientDrawable();
                background.setColor(Color.rgb(43, 46, 53));
                background.setCornerRadius(activity.dpToPx(14));
                background.setStroke(activity.dpToPx(1), Color.rgb(62, 67, 76));
                content.setBackground(background);
                // One-slot holder: each PopupAction is built before the window exists, so it gets
                // the array and can reach the window through slot 0 once it is filled at creation
                // below.
                final PopupWindow[] popup = new PopupWindow[1];
                // Favorite and export rows appear only for entries whose otherFile is false, and
                // the website row only when pageUrl is non-empty; all other rows always appear.
                // Each PopupAction mode number need not match the row order: delete uses 4 and
                // rename uses 3.
                if (!item.otherFile) {
                    activity.addMenuRow(content, item.favorite ? R.drawable.ic_heart_filled : R.drawable.ic_heart_outline,
                            activity.getString(item.favorite ? R.string.remove_special_favorite : R.string.special_favorite),
                            Color.rgb(245, 185, 60), false, new PopupAction(activity, popup, item, 0));
                }
                if (!item.otherFile) {
                    activity.addMenuRow(content, R.drawable.ic_downloads, activity.getString(R.string.export_marks) + "",
                            Color.rgb(96, 165, 250), true, new PopupAction(activity, popup, item, 1));
                }
                activity.addMenuRow(content, R.drawable.ic_copy, activity.getString(R.string.share),
                        Color.rgb(214, 220, 230), true, new PopupAction(activity, popup, item, 2));
                activity.addMenuRow(content, R.drawable.ic_delete, activity.getString(R.string.delete),
                        Color.rgb(248, 113, 113), true, new PopupAction(activity, popup, item, 4));
                activity.addMenuRow(content, R.drawable.ic_edit, activity.getString(R.string.rename),
                        Color.rgb(214, 220, 230), true, new PopupAction(activity, popup, item, 3));
                if (!item.pageUrl.isEmpty()) {
                    activity.addMenuRow(content, R.drawable.ic_globe, activity.getString(R.string.go_to_website),
                            Color.rgb(96, 165, 250), true, new PopupAction(activity, popup, item, 5));
                }
                activity.addMenuRow(content, R.drawable.ic_folder, activity.getString(R.string.download_directory),
                        Color.rgb(214, 220, 230), true, new PopupAction(activity, popup, item, 6));
                activity.addMenuRow(content, R.drawable.ic_video, activity.getString(R.string.item_info),
                        Color.rgb(214, 220, 230), true, new PopupAction(activity, popup, item, 7));
                int width = activity.dpToPx(196);
                // The focusable flag, together with the transparent background and outside touch,
                // lets a tap outside the popup close it.
                popup[0] = new PopupWindow(content, width, ViewGroup.LayoutParams.WRAP_CONTENT, true);
                popup[0].setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                popup[0].setOutsideTouchable(true);
                popup[0].setElevation(activity.dpToPx(12));
                // Measuring at the fixed width before showing gives the popup height that the
                // vertical placement below needs.
                content.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                int[] location = new int[2];
                v.getLocationOnScreen(location);
                Rect visibleFrame = new Rect();
                v.getWindowVisibleDisplayFrame(visibleFrame);
                // x right-aligns the popup with the clicked view, clamped 10 dp inside the visible
                // frame. With 1 px per dp, a 400 px frame and a 40 px view at x 0: 0+40-196 =
                // -156; the min with 400-196-10 = 194 keeps -156; the max with 10 gives 10.
                int x = Math.max(visibleFrame.left + activity.dpToPx(10), Math.min(location[0] + v.getWidth() - width, visibleFrame.right - width - activity.dpToPx(10)));
                // The popup starts 8 dp above the view's top. If its bottom would pass the point
                // 10 dp above the frame's bottom, it moves up to end 8 dp below the view's bottom,
                // but never higher than 10 dp below the frame's top.
                int y = location[1] - activity.dpToPx(8);
                if (y + content.getMeasuredHeight() > visibleFrame.bottom - activity.dpToPx(10)) {
                    y = Math.max(visibleFrame.top + activity.dpToPx(10), location[1] + v.getHeight() - content.getMeasuredHeight() + activity.dpToPx(8));
                }
                popup[0].showAtLocation(v, Gravity.NO_GRAVITY, x, y);
                break;
            }
            case 3: {
                AlertDialog[] dialogHolder = (AlertDialog[]) first;
                Runnable action = (Runnable) second;
                // The holder slot may still be empty, so the dismiss is guarded; the action runs
                // after it either way.
                android.app.Dialog dialog = dialogHolder[0];
                if (dialog != null) dialog.dismiss();
                action.run();
                break;
            }
            default: {
                // Same as mode 3, except the action is cast to ActionRunnable.
                AlertDialog[] dialogHolder = (AlertDialog[]) first;
                ActionRunnable action = (ActionRunnable) second;
                android.app.Dialog dialog = dialogHolder[0];
                if (dialog != null) dialog.dismiss();
                action.run();
                break;
            }
        }
    }
}
