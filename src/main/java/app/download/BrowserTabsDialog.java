/*
 * Builds an AlertDialog with a two-button header (favorites and tabs) above a content area that is
 * rebuilt each time a header button is pressed. The constructor builds the layout once and wires
 * the buttons to showBookmarks and showTabs. Content stays empty until one of those runs. Both
 * start with updateTabs, which restyles the header, refreshes the tab count and empties
 * contentLayout, so each page is added to a cleared area. showBookmarks reads favorites from the
 * MainActivity held by host.owner and may add a toggle for the current http(s) page. showTabs
 * lists the BrowseHistory entries, with select and close actions on each row.
 */
package app.download;

import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cjcj.videoload.R;
import com.lannetra.videoload.MainActivity;

import app.browser.BrowseHistory;
import audio.ConfigurableTask;
import callback.ActivityHost;

import java.util.ArrayList;

public final class BrowserTabsDialog {
    public final AlertDialog dialog;
    public final MainActivity activity;
    public final BrowseHistory tabs;
    public final ActivityHost host;
    public final ActionRunnable refresher;

    public final LinearLayout tabBar;

    public final TextView favoritesTab;

    public final TextView tabsTab;

    public final LinearLayout contentLayout;

    public BrowserTabsDialog(MainActivity activity, BrowseHistory tabs, ActivityHost host, ActionRunnable refresher) {
        this.activity = activity;
        this.tabs = tabs;
        this.host = host;
        this.refresher = refresher;

        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Padding is in dp through dp(), so it scales with screen density.
        layout.setPadding(dp(12), dp(14), dp(12), dp(4));

        tabBar = new LinearLayout(activity);
        tabBar.setPadding(dp(4), dp(4), dp(4), dp(4));
        // A light rounded track; the selected header button later gets a white background on top
        // of it, as a segmented control.
        tabBar.setBackground(createBackground(0xfff1f5f9, 14));

        // createTabButton adds each button to tabBar as it is created, so this call order fixes
        // favorites first and tabs second in the bar.
        favoritesTab = createTabButton(R.string.browser_favorites);

        tabsTab = createTabButton(R.string.browser_tabs);

        layout.addView(tabBar);

        LinearLayout contentLayout = new LinearLayout(activity);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        this.contentLayout = contentLayout;
        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
        LinearLayout.LayoutParams lpContent = new LinearLayout.LayoutParams(-1, -2);
        lpContent.topMargin = dp(12);
        layout.addView(contentLayout, lpContent);

        // The close button has a null listener, so pressing it only dismisses the dialog, which
        // AlertDialog buttons do by default.
        this.dialog = new AlertDialog.Builder(activity).setView(layout).setNegativeButton(R.string.close, null).create();
        this.favoritesTab.setOnClickListener(view -> showBookmarks());
        this.tabsTab.setOnClickListener(view -> showTabs());
    }

    public final void showBookmarks() {
        updateTabs(false);
        ViewGroup contentLayout = this.contentLayout;
        ActivityHost host = this.host;
        // A one-element array holding this dialog, handed to DialogHolder below.
        AlertDialog[] dialogs = {this.dialog};
        // onChanged is passed to the toggle task built for the favorite button.
        ConfigurableTask onChanged = new ConfigurableTask(3, this);
        MainActivity mainActivity = (MainActivity) host.owner;
        ArrayList bookmarks = mainActivity.bookmarkStore.getFavorites();
        ScrollView scrollView = new ScrollView(mainActivity);
        // With fillViewport off, the bookmark list keeps its own height inside the scroll view
        // rather than being stretched to fill it.
        scrollView.setFillViewport(false);
        LinearLayout panel = new LinearLayout(mainActivity);
        panel.setOrientation(LinearLayout.VERTICAL);
        // A null currentPageUrl becomes "", which fails the http(s) test below, so no favorite button
        // is shown.
        String url = mainActivity.currentPageUrl == null ? "" : mainActivity.currentPageUrl.trim();
        // The favorite toggle is only offered for http(s) pages
        boolean isWebPage = url.startsWith("https://") || url.startsWith("http://");
        if (isWebPage) {
            boolean isFavorite = mainActivity.bookmarkStore.isFavorite(url);
            // Mode 2 task for this url; it runs through RunnableClickListener when the button is
            // clicked.
            BackgroundTask toggleTask = new BackgroundTask(mainActivity, url, onChanged, 2);
            float density = mainActivity.getResources().getDisplayMetrics().density;
            Button button = new Button(mainActivity);
            button.setAllCaps(false);
            button.setText(isFavorite ? R.string.unfavorite_current_page : R.string.favorite_current_page);
            button.setTextSize(16.0f);
            button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            button.setTextColor(-14326805);
            button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            // Sizes are dp values converted by truncation, e.g. 56dp at density 2.75 gives 154 px.
            int minHeight = (int) (56.0f * density);
            button.setMinHeight(minHeight);
            button.setMinimumHeight(minHeight);
            int horizontalPadding = (int) (density * 16.0f);
            int verticalPadding = (int) (density * 14.0f);
            button.setPaddingRelative(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
            MediaUtils.updateFavoriteButton(button, isFavorite);
            // The same 12dp value is used as corner radius, icon padding and the button's bottom
            // margin.
            float radius = 12.0f * density;
            int spacing = (int) radius;
            button.setCompoundDrawablePadding(spacing);
            GradientDrawable background = new GradientDrawable();
            background.setColor(0xffeff6ff);
            background.setCornerRadius(radius);
            // At least 1 px, so on a density below 1, where (int) density would be 0, the border
            // still shows.
            background.setStroke(Math.max(1, (int) density), -4203522);
            // With a null mask the ripple is clipped to the rounded background drawable.
            button.setBackground(new RippleDrawable(ColorStateList.valueOf(606430187), background, null));
            // The selected state mirrors whether the page is a favorite.
            button.setSelected(isFavorite);
            button.setOnClickListener(new RunnableClickListener(toggleTask, 0));
            ViewGroup.MarginLayoutParams buttonParams = new LinearLayout.LayoutParams(-1, -2);
            int margin = (int) (4.0f * density);
            buttonParams.setMargins(margin, 0, margin, spacing);
            button.setLayoutParams(buttonParams);
            panel.addView(button);
            // The divider separates the toggle button from the bookmark list or empty message
            // below it.
            panel.addView(mainActivity.createDivider());
        }
        // Visible list height is capped at five 68dp rows: 3 bookmarks give dp(204), 8 give
        // dp(340) and the rest scroll.
        LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(-1, mainActivity.dp(Math.min(5, bookmarks.size()) * 68));
        // With no bookmarks only a message is shown and scrollView is never added to the panel.
        if (bookmarks.isEmpty()) {
            String message = mainActivity.getString(R.string.no_bookmarks_message);
            TextView emptyView = mainActivity.createLabel(14, Color.rgb(112, 122, 140), message);
            emptyView.setPadding(mainActivity.dp(20), mainActivity.dp(16), mainActivity.dp(20), mainActivity.dp(18));
            panel.addView(emptyView);
        } else {
            panel.addView(scrollView, listParams);
        }
        if (!bookmarks.isEmpty()) {
            // DialogHolder receives the same listParams and scrollView objects already placed in
            // the panel, along with the page url and toggle flag.
            BookmarkListView listView = new BookmarkListView(mainActivity, mainActivity.bookmarkStore, new DialogHolder(mainActivity, dialogs, isWebPage, panel, url, listParams, scrollView));
            scrollView.addView(listView);
            // Rows are added only here, after the list view is inside the scroll view.
            listView.rebuildList(bookmarks);
        }
        // The panel is attached last, after updateTabs has already emptied contentLayout.
        contentLayout.addView(panel);
    }

    public final void showTabs() {
        updateTabs(true);
        TextView newTabButton = createLabel(15, -14326805, "＋  " + this.activity.getString(R.string.browser_new_tab));
        newTabButton.setGravity(Gravity.CENTER_VERTICAL);
        newTabButton.setPadding(dp(12), 0, dp(12), 0);
        this.contentLayout.addView(newTabButton, new LinearLayout.LayoutParams(-1, dp(48)));
        // Mode 2 click listener for the new-tab action.
        newTabButton.setOnClickListener(new TabsDialogClickListener(this, 2));
        ScrollView scrollView = new ScrollView(this.activity);
        // Each tab takes 86dp (an 80dp row plus a 6dp margin), capped at half the screen: at
        // density 2 on a 2000 px screen, 3 tabs give 516 px and 20 tabs give 1000.
        int listHeight = Math.min(this.activity.getResources().getDisplayMetrics().heightPixels / 2, dp(this.tabs.entries.size() * 86));
        this.contentLayout.addView(scrollView, new LinearLayout.LayoutParams(-1, listHeight));
        LinearLayout tabList = new LinearLayout(this.activity);
        tabList.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(tabList);
        BrowseHistory history = this.tabs;
        // Fails with a NullPointerException here if tabs is null, before any rows are built.
        history.getClass();
        // Rows are built from a copy, so later changes to entries do not affect the loop.
        for (Object item : new ArrayList<>(history.entries)) {
            BrowserTab entry = (BrowserTab) item;
            boolean isActiveTabForListPosition = this.tabs.isActiveTab(entry);
            LinearLayout row = new LinearLayout(this.activity);
            // 16 is Gravity.CENTER_VERTICAL.
            row.setGravity(16);
            row.setPadding(dp(12), dp(8), dp(4), dp(8));
            // The active tab gets a blue tint; other tabs get a neutral gray.
            row.setBackground(createBackground(isActiveTabForListPosition ? 0xffeff6ff : 0xfff8fafc, 12));
            LinearLayout.LayoutParams lpRowParams = new LinearLayout.LayoutParams(-1, dp(80));
            lpRowParams.bottomMargin = dp(6);
            tabList.addView(row, lpRowParams);

            LinearLayout column = new LinearLayout(this.activity);
            column.setOrientation(LinearLayout.VERTICAL);
            column.setGravity(16);
            // Zero width with weight 1 makes the text column take all width the 48dp close button
            // leaves.
            row.addView(column, new LinearLayout.LayoutParams(0, -1, 1.0f));
            // An empty title falls back to the url; both branches of the inner test give the same
            // result.
            String title = entry.title.isEmpty() ? entry.url : entry.title.isEmpty() ? entry.url : entry.title;
            // A tab with neither title nor url, or showing about:blank, is labelled as a new tab.
            if (title.isEmpty() || "about:blank".equals(title)) {
                title = this.activity.getString(R.string.browser_new_tab);
            }
            // The active tab is marked by a dot prefix and the accent color.
            TextView titleLabel = createLabel(15, isActiveTabForListPosition ? -14326805 : -14800581, (isActiveTabForListPosition ? "●  " : "") + title);
            titleLabel.setSingleLine();
            titleLabel.setEllipsize(TextUtils.TruncateAt.END);
            column.addView(titleLabel);
            TextView urlLabel = createLabel(12, -10193781, entry.url);
            urlLabel.setSingleLine();
            // Middle ellipsis keeps both ends of a long URL. The LTR text direction lays URLs out
            // left to right in RTL locales too.
            urlLabel.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            urlLabel.setTextDirection(View.TEXT_DIRECTION_LTR);
            column.addView(urlLabel);
            // Mode 0 on the text column selects the tab; mode 1 on the close button closes it.
            column.setOnClickListener(new ItemClickListener(this, entry, 0));
            TextView closeButton = createLabel(25, -10193781, "×");
            closeButton.setGravity(17);
            // Screen readers hear the close label followed by the tab title, e.g. a close label
            // then ": " then the page title.
            closeButton.setContentDescription(this.activity.getString(R.string.browser_close_tab) + ": " + title);
            row.addView(closeButton, new LinearLayout.LayoutParams(dp(48), dp(48)));
            closeButton.setOnClickListener(new ItemClickListener(this, entry, 1));
        }
    }

    /**
     * True selects the tabs page, false selects favorites. Restyles both tabs, refreshes the tab
     * count and clears contentLayout, so callers add content only after it.
     */
    public final void updateTabs(boolean tabsSelected) {
        // The 11dp corners sit inside the track's 14dp corners and 4dp padding; the selected
        // button is white and the other is transparent.
        this.favoritesTab.setBackground(createBackground(tabsSelected ? Color.TRANSPARENT : Color.WHITE, 11));
        this.tabsTab.setBackground(createBackground(tabsSelected ? Color.WHITE : Color.TRANSPARENT, 11));
        this.favoritesTab.setSelected(!tabsSelected);
        this.tabsTab.setSelected(tabsSelected);
        this.favoritesTab.setTextColor(tabsSelected ? -10193781 : -14326805);
        this.tabsTab.setTextColor(tabsSelected ? -14326805 : -10193781);
        TextView textView = this.tabsTab;
        StringBuilder sb = new StringBuilder();
        sb.append(this.activity.getString(R.string.browser_tabs));
        sb.append(" (");
        ArrayList list = this.tabs.entries;
        sb.append(list.size());
        sb.append(")");
        textView.setText(sb.toString());
        this.contentLayout.removeAllViews();
    }

    /**
     * Adds the button to tabBar with weight 1 so both header buttons share the width equally;
     * tabBar must be assigned before this is called.
     */
    public final TextView createTabButton(int labelRes) {
        TextView button = createLabel(15, -13418155, activity.getString(labelRes));
        button.setGravity(Gravity.CENTER);
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(44), 1);
        tabBar.addView(button, params);
        return button;
    }

    /**
     * setTextSize with a bare number uses sp units, so text follows the user's font scale.
     */
    public final TextView createLabel(int textSize, int color, String text) {
        TextView textView = new TextView(this.activity);
        textView.setText(text);
        textView.setTextSize(textSize);
        textView.setTextColor(color);
        return textView;
    }

    /**
     * cornerRadius is given in dp and converted here.
     */
    public final GradientDrawable createBackground(int color, int cornerRadius) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(color);
        gradientDrawable.setCornerRadius(dp(cornerRadius));
        return gradientDrawable;
    }

    /**
     * Rounds to the nearest pixel, e.g. 12dp at density 2.625 is 31.5 and becomes 32.
     */
    public final int dp(int value) {
        return Math.round(value * this.activity.getResources().getDisplayMetrics().density);
    }
}
