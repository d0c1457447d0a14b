/*
 * Builds a vertical list of bookmarks, grouping bookmarks that share a registrable domain under
 * collapsible headers. rebuildList works out a grouping key for each bookmark from a suffix rule
 * set held by the shared VersatileHandler instance. A group with one bookmark becomes a plain row;
 * a larger group becomes a header, followed by its rows only when its key is in expandedHosts. Row
 * taps and the edit and delete buttons hand the bookmark to ClickActionListener and
 * BookmarkActionRunnable, while header taps hand over the host key. After each rebuild the owning
 * panel is synced: the bookmark icon is refreshed, the scroll height is resized, and the dialog is
 * dismissed when nothing is left.
 */
package app.download;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cjcj.videoload.R;
import com.lannetra.videoload.MainActivity;

import java.net.IDN;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

// 收藏列表视图
public final class BookmarkListView extends LinearLayout {
    public final DialogHolder dialogPanel;
	public final Activity activity;
    /**
     * Keys of the groups whose headers are open. rebuildList drops any key that no longer names a
     * group.
     */
    public final HashSet expandedHosts=new HashSet();
    /**
     * suffixList is the process-wide VersatileHandler, and its holder is read as a HashSet of
     * suffix rules.
     */
    public final VersatileHandler bookmarks,suffixList;

    public BookmarkListView(Activity activity, VersatileHandler bookmarks, DialogHolder dialogPanel) {
        super(activity);
		this.activity=activity;
        this.bookmarks = bookmarks;
        this.dialogPanel = dialogPanel;
        VersatileHandler shared;
        // Creates the shared handler lazily under a class lock, so two views built at the same
        // time cannot each create one.
        synchronized (VersatileHandler.class) {
            if (VersatileHandler.instance == null) {
                VersatileHandler.instance = new VersatileHandler(activity);
            }
            shared = VersatileHandler.instance;
        }
        suffixList = shared;
        setOrientation(VERTICAL);
    }

    /**
     * Grouped rows get a 36dp start indent instead of 20dp and a light tinted background, so they
     * read as nested under their header. The text block takes all spare width and opens the
     * bookmark (mode 1). Two 40dp buttons follow it: edit (code 0) and delete (code 1).
     */
    public LinearLayout createBookmarkRow(Bookmark bookmark, boolean grouped) {
        LinearLayout row=new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        // Relative padding, so the indent sits on the leading side in right-to-left layouts too.
        row.setPaddingRelative(dp(grouped ? 36 : 20), dp(7), dp(8), dp(7));
        if (grouped) row.setBackgroundColor(Color.rgb(246, 248, 251));
        LinearLayout text=new LinearLayout(activity);
        text.setOrientation(VERTICAL); text.setGravity(Gravity.CENTER_VERTICAL);
        text.setBackgroundResource(android.R.drawable.list_selector_background);
        text.addView(createTextView(16, Color.rgb(23, 32, 51), bookmark.title));
        LayoutParams urlParams=new LayoutParams(-1, -2);
        urlParams.topMargin = dp(3);
        text.addView(createTextView(12, Color.rgb(112, 122, 140), bookmark.url), urlParams);
        text.setOnClickListener(new ClickActionListener(this, bookmark, 1));
        row.addView(text, new LayoutParams(0, -1, 1));
        row.addView(createIconButton(R.drawable.ic_edit, R.string.edit_bookmark,
		            new BookmarkActionRunnable(this,bookmark,0)), new LayoutParams(dp(40), dp(40)));
        row.addView(createIconButton(R.drawable.ic_close, R.string.delete_bookmark,
		            new BookmarkActionRunnable(this,bookmark,1)), new LayoutParams(dp(40), dp(40)));
        return row;
    }

    /**
     * The icon is tinted grey, the label resource becomes the accessibility description, and a tap
     * runs action through RunnableClickListener.
     */
    public ImageButton createIconButton(int icon, int label, Runnable action) {
        ImageButton button=new ImageButton(activity);
        button.setImageResource(icon);
        button.setColorFilter(Color.rgb(112, 122, 140));
        button.setContentDescription(activity.getString(label));
        button.setPadding(dp(9), dp(9), dp(9), dp(9));
        button.setBackgroundResource(android.R.drawable.list_selector_background);
        button.setOnClickListener(new RunnableClickListener(action, 0));
        return button;
    }
	
	/**
	 * Rounds to the nearest pixel. At density 2.75, 7dp gives 19.25, which rounds to 19px.
	 */
	public int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
	/**
	 * Single line with an end ellipsis, so a long title or URL cannot wrap out of the fixed 68dp
	 * row.
	 */
	public TextView createTextView(int sp, int color, String text) {
        TextView view=new TextView(activity);
        view.setText(text);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setSingleLine(true);
        view.setEllipsize(TextUtils.TruncateAt.END);
        return view;
    }
// 根据收藏数量和用户交互刷新列表显示
    public void rebuildList(ArrayList bookmarkList) {
        // The list is rebuilt from scratch on each call. The LinkedHashMap keeps groups in the
        // order their first bookmark appears.
        removeAllViews();
        LinkedHashMap grouped=new LinkedHashMap();
        int count=bookmarkList.size(); int index=0;
        for (;index<count;) {
            Bookmark bookmark=(Bookmark) bookmarkList.get(index++);
            // The key starts as the full URL, so a URL without a usable host is grouped by its
            // whole text.
            String host=bookmark.url;
            HashSet suffixes=(HashSet) suffixList.holder;
            // 按公共后缀规则取可注册域名作为分组键，解析失败时保留已得到的值
            String parsedHost;
            try {
                parsedHost=Uri.parse(host).getHost();
            } catch (Exception unused) {
                parsedHost=null;
            }
            if (parsedHost != null && !parsedHost.isEmpty()) {
                // Lowercasing uses the root locale to avoid locale-specific case rules, and one
                // trailing dot is stripped, so "Example.COM." and "example.com" share a key.
                host=parsedHost.toLowerCase(Locale.ROOT).replaceAll("\\.$", "");
                // IPv6 literals (which contain a colon) and all-digit dotted addresses skip suffix
                // matching and are grouped by the address as it stands.
                if (!host.contains(":") && !host.matches("[0-9.]+")) {
                    String asciiHost;
                    try {
                        // Converts Unicode labels to their ASCII form so they can match ASCII
                        // rules. Invalid input throws, and the lowercased host is then kept as the
                        // key.
                        asciiHost=IDN.toASCII(host);
                    } catch (IllegalArgumentException unused) {
                        asciiHost=null;
                    }
                    if (asciiHost != null) {
                        String[] labels=asciiHost.split("\\.");
                        // Counts the trailing labels that form the public suffix. The default of 1
                        // treats an unlisted last label as the suffix.
                        int suffixLabels=1;
                        for (int i=0; i<labels.length; i++) {
                            // Each pass tests the candidate built by joinLabels from label i. A
                            // "!" exception rule ends the search with one label fewer than the
                            // candidate. A plain rule can only lengthen the suffix. A "*." rule,
                            // checked only when i > 0 so there is a label to stand for the
                            // wildcard, counts one label more.
                            String suffix=VersatileHandler.joinLabels(labels, i);
                            if (suffixes.contains("!".concat(suffix))) {
                                suffixLabels=labels.length - i - 1;
                                break;
                            }
                            if (suffixes.contains(suffix)) {
                                suffixLabels=Math.max(suffixLabels, labels.length - i);
                            }
                            if (i > 0 && suffixes.contains("*.".concat(suffix))) {
                                suffixLabels=Math.max(suffixLabels, labels.length - i + 1);
                            }
                        }
                        // The key starts one label before the suffix. With five labels and a
                        // two-label suffix it starts at index 2. The max with 0 stops a host that
                        // is itself a suffix, such as a bare two-label suffix (index -1), from
                        // going negative.
                        host=VersatileHandler.joinLabels(labels, Math.max(0, labels.length - suffixLabels - 1));
                    }
                }
            }
            ((List) grouped.computeIfAbsent(host, new MultiModeFunction(0))).add(bookmark);
        }
        // Counts every 68dp view added, including headers, to size the panel below.
        int children=0;
        Set groupHostList=grouped.keySet();
        // Drops expanded keys whose group has vanished, so a host that later comes back starts
        // collapsed.
        expandedHosts.retainAll(groupHostList);
        for (Iterator it=grouped.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry entry=(Map.Entry) it.next();
            List groupList=(List) entry.getValue();
            // A lone bookmark gets an unindented row and no header.
            if (groupList.size() == 1) {
                addView(createBookmarkRow((Bookmark) groupList.get(0), false),
				new LayoutParams(-1, dp(68)));
                children++;
                continue;
            }
            String host=(String) entry.getKey();
            boolean open=expandedHosts.contains(host);
            LinearLayout header=new LinearLayout(activity);
            header.setGravity(Gravity.CENTER_VERTICAL);
            header.setPadding(dp(20), 0, dp(20), 0);
            header.setBackgroundResource(android.R.drawable.list_selector_background);
            // The host label takes the spare width, followed by the group size in parentheses and
            // a 30dp arrow that points down when open and right when closed.
            header.addView(createTextView(16, Color.rgb(23, 32, 51), host), new LayoutParams(0, -2, 1));
            header.addView(createTextView(13, Color.rgb(112, 122, 140),
                                         "(" + groupList.size() + ")"));
            TextView arrow=createTextView(20, Color.rgb(37, 99, 235),
                                         open ? "▾" : "▸");
            arrow.setGravity(Gravity.END | Gravity.CENTER_VERTICAL); // 分组箭头靠右并垂直居中
            header.addView(arrow, new LayoutParams(dp(30), -1));
            // The header passes its host key with mode 0, distinct from the bookmark click mode 1
            // used on rows.
            header.setOnClickListener(new ClickActionListener(this, host, 0));
            addView(header, new LayoutParams(-1, dp(68)));
            children++;
            if (open) {
                for (Iterator mem=groupList.iterator(); mem.hasNext(); ) {
				   Bookmark bookmark=(Bookmark) mem.next();
                   addView(createBookmarkRow(bookmark, true),
				   new LayoutParams(-1, dp(68))); children++;
				}
            }
        }
        // The DialogHolder fields are untyped and are cast to the concrete types the panel is
        // built from. A mismatch would throw ClassCastException here.
        DialogHolder panel=dialogPanel;
        LinearLayout.LayoutParams layout=(LinearLayout.LayoutParams) panel.params; ViewGroup panelElement=(LinearLayout) panel.container;
        MainActivity mainActivity=(MainActivity) panel.activity;
        mainActivity.updateBookmarkIcon();
        if (panel.isWebPage) {
            // Only for a web page, and only if the panel's first child is a Button, is that
            // button's favorite state refreshed.
            if (panelElement.getChildAt(0) instanceof Button) {
				String pageUrl=(String) panel.pageUrl;
                MediaUtils.updateFavoriteButton((Button)panelElement.getChildAt(0), mainActivity.bookmarkStore.isFavorite(pageUrl));
            }
        }
        // Height is capped at 340dp, and longer lists scroll. For example, 3 views give 204dp,
        // while 6 views give 408dp, which is capped to 340dp.
        int listHeight=Math.min(340, children * 68);
        layout.height = mainActivity.dp(listHeight);
        ((ScrollView) panel.scroll).setLayoutParams(layout);
        // With no rows left, the first dialog in the array is dismissed if it is set.
        if (children==0) {
            Dialog mainDialog=((AlertDialog[]) panel.dialogs)[0];
            if (mainDialog != null) mainDialog.dismiss();
        }
    }
}
