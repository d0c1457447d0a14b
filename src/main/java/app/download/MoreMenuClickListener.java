/*
 * Handles a click by running the action picked by the actionId given at construction, mostly by
 * calling methods on the MainActivity it holds. Ids 0 to 7 map to address bar, history, tab,
 * contact, privacy, home page and splash actions, and any other id builds and shows a scrollable
 * menu dialog. The menu items and a hand-built language row all receive a one-element dialog array
 * before the dialog exists, and the dialog is stored in it just before it is shown.
 */
package app.download;

import android.app.AlertDialog;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cjcj.videoload.R;
import com.lannetra.videoload.MainActivity;


public final class MoreMenuClickListener implements View.OnClickListener {
    public final int actionId;
    public final MainActivity activity;

    public MoreMenuClickListener(MainActivity activity, int actionId) {
        this.actionId = actionId;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (actionId) {
            case 0:
                activity.navigateFromAddressBar();
                return;
            case 1:
                activity.focusAddressBar();
                return;
            case 2:
                // Back first goes through the web view's history. Only when there is none does it
                // close the current tab, and only if another tab remains, so with one tab and no
                // history nothing happens.
                if (activity.webView.canGoBack()) {
                    activity.navigateHistory(true);
                } else if (activity.tabs.entries.size() > 1) {
                    activity.tabs.closeTab(activity.tabs.current);
                }
                return;
            case 3:
                activity.navigateHistory(false);
                return;
            case 4:
                activity.showContactDialog();
                return;
            case 5:
                // ActionRunnable code 1 is handed to requirePrivacyUnlock rather than run
                // directly.
                UiUtils.requirePrivacyUnlock(activity, activity.bookmarkStore, new ActionRunnable(activity, 1), null);
                return;
            case 6:
                // Both this case and the next remove the splash, and this one also loads the home
                // page.
                activity.removeSplash();
                activity.loadHomePage();
                return;
            case 7:
                activity.removeSplash();
                return;
            default:
                // The favorite item toggles: its label reads unfavorite when the current page is
                // already a favorite, and the same flag is passed to its ActionTask.
                boolean favorited = activity.bookmarkStore.isFavorite(activity.currentPageUrl);
                String favoriteLabel = activity.getString(favorited ? R.string.unfavorite : R.string.favorite);
                LinearLayout layout = new LinearLayout(activity);
                layout.setOrientation(LinearLayout.VERTICAL);
                // A one-element array lets every item built below refer to the dialog, which is
                // only created at the end.
                AlertDialog[] dialogs = new AlertDialog[1];
                // The upgrade item and its divider appear only when this build check returns true.
                if (activity.isPlayStoreBuild()) {
                    layout.addView(activity.createMenuItem(R.drawable.ic_pro, activity.getString(R.string.upgrade_pro), new UpgradeProAction(activity), dialogs));
                    layout.addView(activity.createDivider());
                }
                layout.addView(activity.createMenuItem(R.drawable.ic_bookmark, favoriteLabel, new ActionTask(activity, favorited, 1), dialogs));
                layout.addView(activity.createDivider());
                layout.addView(activity.createMenuItem(R.drawable.ic_lock, activity.getString(R.string.privacy_password), new ActionRunnable(activity, 4), dialogs));
                layout.addView(activity.createDivider());
                layout.addView(activity.createMenuItem(R.drawable.ic_copy, activity.getString(R.string.copy_link), new ActionRunnable(activity, 5), dialogs));
                layout.addView(activity.createDivider());
                layout.addView(activity.createMenuItem(R.drawable.ic_history, activity.getString(R.string.history), new ActionRunnable(activity, 6), dialogs));
                layout.addView(activity.createDivider());
                layout.addView(activity.createMenuItem(R.drawable.ic_downloads, activity.getString(R.string.other_download_records), new ActionRunnable(activity, 7), dialogs));
                layout.addView(activity.createDivider());
                String languageLabel = activity.getString(R.string.language);
                int languageIndex = WindowUtils.getLanguageIndex(activity);
                // Index 0 shows the localized system default label, and any other index reads the
                // name from WindowUtils.languageNames.
                String languageName = languageIndex == 0 ? activity.getString(R.string.system_default) : WindowUtils.languageNames[languageIndex];
                ActionRunnable languageAction = new ActionRunnable(activity, 8);
                // The language row is built by hand instead of with createMenuItem so it can show
                // the current language on its right side.
                LinearLayout languageRow = new LinearLayout(activity);
                languageRow.setGravity(Gravity.CENTER_VERTICAL);
                languageRow.setPadding(activity.dp(18), activity.dp(7), activity.dp(18), activity.dp(7));
                ImageView globeIcon = new ImageView(activity);
                globeIcon.setImageResource(R.drawable.ic_globe);
                globeIcon.setPadding(activity.dp(3), activity.dp(3), activity.dp(3), activity.dp(3));
                languageRow.addView(globeIcon, new LinearLayout.LayoutParams(activity.dp(30), activity.dp(30)));
                TextView languageTitle = activity.createLabel(16, Color.rgb(23, 32, 51), languageLabel);
                languageTitle.setGravity(16);
                languageTitle.setSingleLine(true);
                TextUtils.TruncateAt ellipsize = TextUtils.TruncateAt.END;
                languageTitle.setEllipsize(ellipsize);
                // Width 0 with weight 1 gives the title all space left beside the 150 dp value
                // label, and both labels are single-line and ellipsized at the end.
                ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(0, activity.dp(42), 1.0F);
                params.setMargins(activity.dp(14), 0, activity.dp(10), 0);
                languageRow.addView(languageTitle, params);
                TextView languageValue = activity.createLabel(13, Color.rgb(112, 122, 140), languageName);
                languageValue.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                languageValue.setSingleLine(true);
                languageValue.setEllipsize(ellipsize);
                languageRow.addView(languageValue, new LinearLayout.LayoutParams(activity.dp(150), activity.dp(42)));
                // The row gets the shared dialog array, like the items made by createMenuItem.
                languageRow.setOnClickListener(new ClickActionListener(dialogs, languageAction, 4));
                layout.addView(languageRow);
                layout.addView(activity.createDivider());
                layout.addView(activity.createMenuItem(R.drawable.ic_settings, activity.getString(R.string.settings), new ActionRunnable(activity, 9), dialogs));
                ScrollView scroll = new ScrollView(activity);
                scroll.addView(layout);
                // The dialog is stored in dialogs[0] before show(), so click handlers given the
                // array can reach the open dialog; the close button has no listener of its own.
                dialogs[0] = new AlertDialog.Builder(activity)
                        .setTitle(R.string.more_features)
                        .setView(scroll)
                        .setNegativeButton(R.string.close, null)
                        .create();
                dialogs[0].show();
                return;
        }
    }
}
