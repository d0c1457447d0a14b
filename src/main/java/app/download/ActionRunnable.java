package app.download;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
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

/**
 * Runs one of several UI actions picked by the action code. Codes chain into one another: 4 leads
 * to 17, 7 leads to 11, 12 to 22, 13 to 21 and 14 to 20. Code 22 and any unknown code fall through
 * to the default branch, which clears the cache.
 */
public final class ActionRunnable implements Runnable {
    public final int action;
    public final MainActivity activity;

    public ActionRunnable(MainActivity mainActivity, int i) {
        this.action = i;
        this.activity = mainActivity;
    }

    @Override
    public final void run() {
        int downloadThreads;
        int selectedIndex;
        switch (this.action) {
            case 0:
                MainActivity mainActivity = this.activity;
                // The keyboard is requested only while the address bar is still being edited and
                // holds both view and window focus; otherwise the action does nothing.
                if (mainActivity.addressEditing && mainActivity.addressBar.hasFocus() && mainActivity.addressBar.hasWindowFocus()) {
                    View addressBar = mainActivity.addressBar;
                    InputMethodManager inputMethodManager = (InputMethodManager) mainActivity.getSystemService("input_method");
                    // showSoftInput needs a view attached to a window; a missing service or a
                    // detached bar skips the request.
                    if (inputMethodManager != null && addressBar.isAttachedToWindow()) {
                        inputMethodManager.showSoftInput(addressBar, 1);
                    }
                    return;
                }
                return;
            case 1:
                MainActivity activity = this.activity;
                int i2 = MainActivity.FLAGS;
                // The flag is cleared before the badge refresh so the badge reads the updated
                // setting.
                activity.getSharedPreferences("settings", 0).edit().putBoolean("new_download", false).apply();
                activity.updateDownloadBadge();
                activity.startActivity(new Intent(activity, DownloadActivity.class));
                return;
            case 2:
                MainActivity mainActivity2 = this.activity;
                // The fallback applies only while the distribution load is still pending; once it
                // has settled, this is a no-op.
                if (mainActivity2.distributionLoadPending) {
                    mainActivity2.fallbackToDefaultHome("官网暂时无法访问，已进入普通浏览器");
                    return;
                }
                return;
            case 3:
                MainActivity activity2 = this.activity;
                int i3 = MainActivity.FLAGS;
                activity2.showContactDialog();
                return;
            case 4:
                MainActivity mainActivity3 = this.activity;
                // The privacy lock settings (action 17) open only after the unlock succeeds.
                UiUtils.requirePrivacyUnlock(mainActivity3, mainActivity3.bookmarkStore, new ActionRunnable(mainActivity3, 17), null);
                return;
            case 5:
                MainActivity activity3 = this.activity;
                int i4 = MainActivity.FLAGS;
                ((ClipboardManager) activity3.getSystemService("clipboard")).setPrimaryClip(ClipData.newPlainText(activity3.getString(R.string.webpage_link), activity3.currentPageUrl));
                Toast.makeText(activity3, R.string.link_copied, 0).show();
                return;
            case 6:
                MainActivity.showHistoryDialog(this.activity);
                return;
            case 7:
                MainActivity mainActivity4 = this.activity;
                // The other-files download list (action 11) opens only after the unlock succeeds.
                UiUtils.requirePrivacyUnlock(mainActivity4, mainActivity4.bookmarkStore, new ActionRunnable(mainActivity4, 11), null);
                return;
            case 8:
                Context context = this.activity;
                int i5 = MainActivity.FLAGS;
                // The shared name array is cloned, so replacing entry 0 with the localized
                // system-default label leaves WindowUtils.languageNames unchanged.
                String[] strArr = (String[]) WindowUtils.languageNames.clone();
                strArr[0] = context.getString(R.string.system_default);
                new AlertDialog.Builder(context).setTitle(R.string.choose_language).setSingleChoiceItems(strArr, WindowUtils.getLanguageIndex(context), new DialogActionListener(2, context)).setNegativeButton(R.string.cancel, null).show();
                return;
            case 9:
                MainActivity mainActivity5 = this.activity;
                int i6 = MainActivity.FLAGS;
                // One-element holder so items built below can reach the dialog; it is filled only
                // when show() returns.
                AlertDialog[] alertDialogArr = new AlertDialog[1];
                LinearLayout linearLayout = new LinearLayout(mainActivity5);
                linearLayout.setOrientation(1);
                linearLayout.setPadding(mainActivity5.dp(4), mainActivity5.dp(4), mainActivity5.dp(4), mainActivity5.dp(8));
                linearLayout.addView(mainActivity5.createArrowItem(mainActivity5.getString(R.string.clear_cache), new ActionRunnable(mainActivity5, 12)));
                linearLayout.addView(mainActivity5.createDivider());
                linearLayout.addView(mainActivity5.createArrowItem(mainActivity5.getString(R.string.clear_browsing_history), new ActionRunnable(mainActivity5, 13)));
                linearLayout.addView(mainActivity5.createDivider());
                linearLayout.addView(mainActivity5.createArrowItem(mainActivity5.getString(R.string.clear_cookies), new ActionRunnable(mainActivity5, 14)));
                linearLayout.addView(mainActivity5.createDivider());
                // The default of 4 threads must match the default used when the thread picker
                // opens.
                linearLayout.addView(mainActivity5.createValueItem(mainActivity5.getString(R.string.download_threads), mainActivity5.getString(R.string.thread_count, Integer.valueOf(mainActivity5.getSharedPreferences("settings", 0).getInt("download_threads", 4))), new ActionRunnable(mainActivity5, 15)));
                linearLayout.addView(mainActivity5.createDivider());
                LinearLayout linearLayout2 = new LinearLayout(mainActivity5);
                linearLayout2.setGravity(16);
                linearLayout2.setPadding(mainActivity5.dp(18), mainActivity5.dp(10), mainActivity5.dp(12), mainActivity5.dp(10));
                String string = mainActivity5.getString(R.string.sync_to_gallery);
                linearLayout2.addView(mainActivity5.createLabel(16, Color.rgb(23, 32, 51), string), new LinearLayout.LayoutParams(0, mainActivity5.dp(44), 1.0f));
                Switch syncSwitch = new Switch(mainActivity5);
                syncSwitch.setChecked(mainActivity5.getSharedPreferences("settings", 0).getBoolean("sync_gallery", false));
                syncSwitch.setOnCheckedChangeListener(new CheckedChangeListener(mainActivity5, 0));
                linearLayout2.addView(syncSwitch);
                linearLayout.addView(linearLayout2);
                linearLayout.addView(mainActivity5.createDivider());
                String string2 = mainActivity5.getString(R.string.unknown);
                // If the package lookup fails, the version shows the "unknown" text.
                try {
                    string2 = mainActivity5.getPackageManager().getPackageInfo(mainActivity5.getPackageName(), 0).versionName;
                } catch (Exception e) {
                }
                linearLayout.addView(mainActivity5.createValueItem(mainActivity5.getString(R.string.version), string2, null));
                // The pro upgrade entry, and the about entry below, appear only in Play Store
                // builds.
                if (mainActivity5.isPlayStoreBuild()) {
                    linearLayout.addView(mainActivity5.createDivider());
                    linearLayout.addView(mainActivity5.createValueItem(mainActivity5.getString(R.string.pro_upgrade_title), mainActivity5.getString(R.string.pro_edition), new UpgradeProAction(mainActivity5)));
                }
                linearLayout.addView(mainActivity5.createDivider());
                linearLayout.addView(mainActivity5.createValueItem(mainActivity5.getString(R.string.play_privacy_policy), mainActivity5.getString(R.string.play_privacy_summary), new RunnableTask(mainActivity5, alertDialogArr, 15)));
                linearLayout.addView(mainActivity5.createDivider());
                if (mainActivity5.isPlayStoreBuild()) {
                    linearLayout.addView(mainActivity5.createValueItem(mainActivity5.getString(R.string.play_about_title), mainActivity5.getString(R.string.play_about_summary), new ActionRunnable(mainActivity5, 16)));
                }
                ScrollView scrollView = new ScrollView(mainActivity5);
                scrollView.addView(linearLayout);
                alertDialogArr[0] = new AlertDialog.Builder(mainActivity5).setTitle(R.string.settings).setView(scrollView).setNegativeButton(R.string.close, null).show();
                return;
            case 10:
                MainActivity mainActivity6 = this.activity;
                int i7 = MainActivity.FLAGS;
                mainActivity6.removeSplash();
                return;
            case 11:
                Context context2 = this.activity;
                int i8 = MainActivity.FLAGS;
                context2.startActivity(new Intent(context2, DownloadActivity.class).putExtra("other_files", true));
                return;
            case 12:
                MainActivity mainActivity7 = this.activity;
                int i9 = MainActivity.FLAGS;
                mainActivity7.showConfirmDialog(mainActivity7.getString(R.string.clear_cache), mainActivity7.getString(R.string.clear_cache_message), new ActionRunnable(mainActivity7, 22));
                return;
            case 13:
                MainActivity mainActivity8 = this.activity;
                int i10 = MainActivity.FLAGS;
                mainActivity8.showConfirmDialog(mainActivity8.getString(R.string.clear_browsing_history), mainActivity8.getString(R.string.cannot_be_undone), new ActionRunnable(mainActivity8, 21));
                return;
            case 14:
                MainActivity mainActivity9 = this.activity;
                int i11 = MainActivity.FLAGS;
                mainActivity9.showConfirmDialog(mainActivity9.getString(R.string.clear_cookies), mainActivity9.getString(R.string.clear_cookies_message), new ActionRunnable(mainActivity9, 20));
                return;
            case 15:
                MainActivity mainActivity10 = this.activity;
                int i12 = MainActivity.FLAGS;
                // Index order must match threadLabels; 4 is the recommended entry at index 2.
                int[] threadCounts = {1, 2, 4, 8};
                String[] threadLabels = new String[]{mainActivity10.getString(R.string.thread_count, 1), mainActivity10.getString(R.string.thread_count, 2), mainActivity10.getString(R.string.thread_count_recommended, 4), mainActivity10.getString(R.string.thread_count, 8)};
                downloadThreads = mainActivity10.getSharedPreferences("settings", 0).getInt("download_threads", 4);
                // Falls back to the recommended entry when the stored value is not one of the options
                selectedIndex = 2;
                for (int index = 0; index < 4; index++) {
                    if (threadCounts[index] == downloadThreads) {
                        selectedIndex = index;
                    }
                }
                // The listener receives threadCounts, whose order matches the labels.
                new AlertDialog.Builder(mainActivity10).setTitle(R.string.download_threads).setSingleChoiceItems(threadLabels, selectedIndex, new DialogClickListener(mainActivity10, threadCounts, 3)).setNegativeButton(R.string.cancel, null).create().show();
                return;
            case 16:
                MainActivity mainActivity11 = this.activity;
                int i13 = MainActivity.FLAGS;
                new AlertDialog.Builder(mainActivity11).setTitle(R.string.play_about_title).setMessage(R.string.play_about_message).setPositiveButton(R.string.close, null).show();
                return;
            case 17:
                MainActivity mainActivity12 = this.activity;
                int i14 = MainActivity.FLAGS;
                UiUtils.showPrivacyLockSettings(mainActivity12);
                return;
            case 18:
                MainActivity mainActivity13 = this.activity;
                // Loads a blank page into the tab returned for null, then moves focus to the
                // address bar.
                mainActivity13.tabs.openChildTab(null).webView.loadUrl("about:blank");
                mainActivity13.focusAddressBar();
                return;
            case 19:
                MainActivity mainActivity14 = this.activity;
                int i15 = MainActivity.FLAGS;
                mainActivity14.updateBookmarkIcon();
                return;
            case 20:
                MainActivity mainActivity15 = this.activity;
                int i16 = MainActivity.FLAGS;
                // Cookie removal is asynchronous; completion is reported through ResultCallback.
                CookieManager.getInstance().removeAllCookies(new ResultCallback(1, mainActivity15));
                return;
            case 21:
                MainActivity mainActivity16 = this.activity;
                VersatileHandler versatileHandler = mainActivity16.bookmarkStore;
                // Locks the shared store while the stored history key is removed.
                synchronized (versatileHandler) {
                    ((SharedPreferences) versatileHandler.holder).edit().remove("history").apply();
                }
                BrowseHistory tabs = mainActivity16.tabs;
                // Iterates a copy, so changes to tabList during the loop do not disturb iteration.
                ArrayList openTabs = new ArrayList<>((ArrayList) tabs.entries);
                int size = openTabs.size();
                // Each open WebView also loses its back/forward list, not just the stored history.
                for (int index = 0; index < size; index++) {
                    ((BrowserTab) openTabs.get(index)).webView.clearHistory();
                }
                mainActivity16.showToast(mainActivity16.getString(R.string.browsing_history_cleared));
                return;
            default:
                MainActivity mainActivity17 = this.activity;
                // Passing true clears disk cache files as well as the in-memory cache.
                mainActivity17.webView.clearCache(true);
                mainActivity17.showToast(mainActivity17.getString(R.string.cache_cleared));
                return;
        }
    }
}
