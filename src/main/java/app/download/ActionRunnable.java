/*
 * Runs one of many main-screen actions, picked by an integer code, so one Runnable type can serve
 * as click handler, deferred task or confirmation callback. Many branches build dialogs whose rows
 * or buttons hold further ActionRunnable instances, which chains the actions. The settings sheet
 * (9) leads to the clear-cache, clear-history and clear-cookies confirmations (12, 13, 14), and
 * these run the actual clearing (22, 21, 20). Lock-guarded entries (4, 7) reach 17 or 11 only
 * through UiUtils.requirePrivacyUnlock. The state read and written lives on the MainActivity and
 * in its "settings" preferences.
 */
package app.download;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.Toast;

import app.browser.BrowseHistory;
import com.cjcj.videoload.R;
import com.lannetra.videoload.DownloadActivity;
import com.lannetra.videoload.MainActivity;
import audio.RunnableTask;

import java.util.ArrayList;

public final class ActionRunnable implements Runnable {
    /**
     * Picks the branch in run(). Any code without its own case, such as 22, falls to the default
     * branch, which clears the WebView cache.
     */
    public final int action;
    public final MainActivity activity;

    public ActionRunnable(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        int downloadThreads;
        int selectedIndex;
        switch (this.action) {
            case 0:
                // The keyboard is requested only while the address bar is being edited and both
                // the view and its window have focus. In any other state this action does nothing.
                if (activity.addressEditing && activity.addressBar.hasFocus() && activity.addressBar.hasWindowFocus()) {
                    View addressBar = activity.addressBar;
                    InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService("input_method");
                    // The request is skipped when the input service is absent or the view is not
                    // attached to a window. Flag 1 is SHOW_IMPLICIT.
                    if (inputMethodManager != null && addressBar.isAttachedToWindow()) {
                        inputMethodManager.showSoftInput(addressBar, 1);
                    }
                    return;
                }
                return;
            case 1:
                // apply() updates the in-memory preferences at once, so updateDownloadBadge
                // already reads the cleared new_download flag.
                activity.getSharedPreferences("settings", 0).edit().putBoolean("new_download", false).apply();
                activity.updateDownloadBadge();
                activity.startActivity(new Intent(activity, DownloadActivity.class));
                return;
            case 2:
                // Falls back to the default home only while distributionLoadPending is still set.
                // Once that load has finished, this action is a no-op.
                if (activity.distributionLoadPending) {
                    activity.fallbackToDefaultHome("官网暂时无法访问，已进入普通浏览器");
                    return;
                }
                return;
            case 3:
                activity.showContactDialog();
                return;
            case 4:
                // The privacy-lock settings (action 17) open only after a successful unlock
                // against the bookmark store.
                UiUtils.requirePrivacyUnlock(activity, activity.bookmarkStore, new ActionRunnable(activity, 17), null);
                return;
            case 5:
                ((ClipboardManager) activity.getSystemService("clipboard")).setPrimaryClip(ClipData.newPlainText(activity.getString(R.string.webpage_link), activity.currentPageUrl));
                Toast.makeText(activity, R.string.link_copied, 0).show();
                return;
            case 6:
                MainActivity.showHistoryDialog(this.activity);
                return;
            case 7:
                // The other-files download list (action 11) sits behind the same privacy unlock.
                UiUtils.requirePrivacyUnlock(activity, activity.bookmarkStore, new ActionRunnable(activity, 11), null);
                return;
            case 8:
                // The shared name array is cloned, so replacing entry 0 with the localized
                // system-default label leaves WindowUtils.languageNames unchanged.
                String[] languageNames = WindowUtils.languageNames.clone();
                languageNames[0] = activity.getString(R.string.system_default);
                // Pre-checks the entry from WindowUtils.getLanguageIndex. The chosen index goes to
                // DialogActionListener mode 2.
                new AlertDialog.Builder(activity).setTitle(R.string.choose_language).setSingleChoiceItems(languageNames, WindowUtils.getLanguageIndex(activity), new DialogActionListener(2, activity)).setNegativeButton(R.string.cancel, null).show();
                return;
            case 9:
                // The one-element array lets the privacy-policy row's RunnableTask reach the
                // dialog, which exists only after show() at the end. Until then the slot is null.
                AlertDialog[] dialogs = new AlertDialog[1];
                LinearLayout linearLayout = new LinearLayout(activity);
                // Orientation 1 is vertical.
                linearLayout.setOrientation(1);
                linearLayout.setPadding(activity.dp(4), activity.dp(4), activity.dp(4), activity.dp(8));
                linearLayout.addView(activity.createArrowItem(activity.getString(R.string.clear_cache), new ActionRunnable(activity, 12)));
                linearLayout.addView(activity.createDivider());
                linearLayout.addView(activity.createArrowItem(activity.getString(R.string.clear_browsing_history), new ActionRunnable(activity, 13)));
                linearLayout.addView(activity.createDivider());
                linearLayout.addView(activity.createArrowItem(activity.getString(R.string.clear_cookies), new ActionRunnable(activity, 14)));
                linearLayout.addView(activity.createDivider());
                // Shows the stored download_threads value, 4 when unset. Tapping the row opens the
                // thread picker (action 15).
                linearLayout.addView(activity.createValueItem(activity.getString(R.string.download_threads), activity.getString(R.string.thread_count, Integer.valueOf(activity.getSharedPreferences("settings", 0).getInt("download_threads", 4))), new ActionRunnable(activity, 15)));
                linearLayout.addView(activity.createDivider());
                LinearLayout syncRow = new LinearLayout(activity);
                // Gravity 16 centers the row's children vertically.
                syncRow.setGravity(16);
                syncRow.setPadding(activity.dp(18), activity.dp(10), activity.dp(12), activity.dp(10));
                String syncLabel = activity.getString(R.string.sync_to_gallery);
                // Width 0 with weight 1 lets the label take all the width the switch leaves.
                syncRow.addView(activity.createLabel(16, Color.rgb(23, 32, 51), syncLabel), new LinearLayout.LayoutParams(0, activity.dp(44), 1.0f));
                Switch syncSwitch = new Switch(activity);
                // Reflects sync_gallery, default false. Toggles go to CheckedChangeListener mode
                // 0.
                syncSwitch.setChecked(activity.getSharedPreferences("settings", 0).getBoolean("sync_gallery", false));
                syncSwitch.setOnCheckedChangeListener(new CheckedChangeListener(activity, 0));
                syncRow.addView(syncSwitch);
                linearLayout.addView(syncRow);
                linearLayout.addView(activity.createDivider());
                // Keeps the localized "unknown" text if the package lookup throws; the exception
                // is dropped.
                String versionName = activity.getString(R.string.unknown);
                try {
                    versionName = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
                } catch (Exception e) {
                }
                linearLayout.addView(activity.createValueItem(activity.getString(R.string.version), versionName, null));
                // The upgrade row, and the about row further down, appear only when
                // isPlayStoreBuild() is true.
                if (activity.isPlayStoreBuild()) {
                    linearLayout.addView(activity.createDivider());
                    linearLayout.addView(activity.createValueItem(activity.getString(R.string.pro_upgrade_title), activity.getString(R.string.pro_edition), new UpgradeProAction(activity)));
                }
                linearLayout.addView(activity.createDivider());
                linearLayout.addView(activity.createValueItem(activity.getString(R.string.play_privacy_policy), activity.getString(R.string.play_privacy_summary), new RunnableTask(activity, dialogs, 15)));
                linearLayout.addView(activity.createDivider());
                if (activity.isPlayStoreBuild()) {
                    linearLayout.addView(activity.createValueItem(activity.getString(R.string.play_about_title), activity.getString(R.string.play_about_summary), new ActionRunnable(activity, 16)));
                }
                ScrollView scrollView = new ScrollView(activity);
                scrollView.addView(linearLayout);
                // Stores the shown dialog into the slot the privacy-policy row captured.
                dialogs[0] = new AlertDialog.Builder(activity).setTitle(R.string.settings).setView(scrollView).setNegativeButton(R.string.close, null).show();
                return;
            case 10:
                activity.removeSplash();
                return;
            case 11:
                // Opens the download screen with the other_files extra set to true.
                activity.startActivity(new Intent(activity, DownloadActivity.class).putExtra("other_files", true));
                return;
            case 12:
                // Confirming runs action 22, which has no case of its own and so reaches the
                // cache-clearing default branch.
                activity.showConfirmDialog(activity.getString(R.string.clear_cache), activity.getString(R.string.clear_cache_message), new ActionRunnable(activity, 22));
                return;
            case 13:
                // Confirming runs action 21, which wipes the stored history and each tab's back
                // stack.
                activity.showConfirmDialog(activity.getString(R.string.clear_browsing_history), activity.getString(R.string.cannot_be_undone), new ActionRunnable(activity, 21));
                return;
            case 14:
                // Confirming runs action 20, which removes all cookies.
                activity.showConfirmDialog(activity.getString(R.string.clear_cookies), activity.getString(R.string.clear_cookies_message), new ActionRunnable(activity, 20));
                return;
            case 15:
                // The four options are matched by position against threadLabels; entry 2 carries
                // the recommended label.
                int[] threadCounts = {1, 2, 4, 8};
                String[] threadLabels = new String[]{activity.getString(R.string.thread_count, 1), activity.getString(R.string.thread_count, 2), activity.getString(R.string.thread_count_recommended, 4), activity.getString(R.string.thread_count, 8)};
                downloadThreads = activity.getSharedPreferences("settings", 0).getInt("download_threads", 4);
                // Falls back to the recommended entry when the stored value is not one of the options
                selectedIndex = 2;
                // The loop has no break, but the counts are distinct, so at most one index
                // matches. A stored 8 checks index 3. A stored 3 matches nothing and leaves index
                // 2 (four threads) checked.
                for (int index = 0; index < 4; index++) {
                    if (threadCounts[index] == downloadThreads) {
                        selectedIndex = index;
                    }
                }
                // DialogClickListener gets threadCounts so it can turn the tapped index back into
                // a count (mode 3).
                new AlertDialog.Builder(activity).setTitle(R.string.download_threads).setSingleChoiceItems(threadLabels, selectedIndex, new DialogClickListener(activity, threadCounts, 3)).setNegativeButton(R.string.cancel, null).create().show();
                return;
            case 16:
                new AlertDialog.Builder(activity).setTitle(R.string.play_about_title).setMessage(R.string.play_about_message).setPositiveButton(R.string.close, null).show();
                return;
            case 17:
                UiUtils.showPrivacyLockSettings(activity);
                return;
            case 18:
                // Opens a new child tab on a blank page, then focuses the address bar so the user
                // can type a URL for it.
                activity.tabs.openChildTab(null).webView.loadUrl("about:blank");
                activity.focusAddressBar();
                return;
            case 19:
                activity.updateBookmarkIcon();
                return;
            case 20:
                // Cookie removal runs asynchronously. ResultCallback mode 1 receives the
                // completion result.
                CookieManager.getInstance().removeAllCookies(new ResultCallback(1, activity));
                return;
            case 21:
                VersatileHandler versatileHandler = activity.bookmarkStore;
                // The stored history is removed while holding the bookmark store's monitor, so
                // this edit does not interleave with other code that locks the same object.
                synchronized (versatileHandler) {
                    ((SharedPreferences) versatileHandler.holder).edit().remove("history").apply();
                }
                BrowseHistory tabs = activity.tabs;
                // The loop iterates over a copy of the tab list, not the live entries collection.
                ArrayList openTabs = new ArrayList<>(tabs.entries);
                int size = openTabs.size();
                for (int index = 0; index < size; index++) {
                    ((BrowserTab) openTabs.get(index)).webView.clearHistory();
                }
                activity.showToast(activity.getString(R.string.browsing_history_cleared));
                return;
            default:
                // Passing true also deletes the cache files on disk, not just the in-memory cache.
                activity.webView.clearCache(true);
                activity.showToast(activity.getString(R.string.cache_cleared));
                return;
        }
    }
}
