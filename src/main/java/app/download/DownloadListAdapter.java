/*
 * Adapts a list of DownloadRecord objects to rows on the download screen, drawing completed items
 * and in-progress items with two different layouts. Each row is wrapped in a FrameLayout tagged
 * with the item's key and id. getView returns a wrapper untouched when the key still matches,
 * updates a row in place when the id matches, and otherwise rebuilds the row with DownloadActivity
 * helpers. updateItems keeps a parallel list of keys and signals a change only when that key
 * sequence differs, so the formatter's keys decide both redraws and reuse.
 */
package app.download;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cjcj.videoload.R;
import com.lannetra.videoload.DownloadActivity;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class DownloadListAdapter extends BaseAdapter {
    public final Context context;

    /**
     * Kept parallel to keys: after updateItems, keys at index i is formatKey of items at index i.
     */
    public final ArrayList<DownloadRecord> items = new ArrayList<>();
    /**
     * Only its activity field is read, during a full rebuild of a row.
     */
    public final DownloadLabelFormatter activityHolder;
    /**
     * Its keys decide whether updateItems notifies the list and whether getView can return a
     * wrapper unchanged.
     */
    public final DownloadLabelFormatter keyFormatter;
    public final ArrayList<String> keys = new ArrayList<>();
    /**
     * Only its activity field is read, when a row with the same id is updated in place.
     */
    public final DownloadLabelFormatter actionHolder;

    public DownloadListAdapter(
            Context context,
            DownloadLabelFormatter activityHolder,
            DownloadLabelFormatter keyFormatter,
            DownloadLabelFormatter actionHolder
    ) {
        this.context = context;
        this.activityHolder = activityHolder;
        this.keyFormatter = keyFormatter;
        this.actionHolder = actionHolder;
    }

    /**
     * Both lists are always replaced, but a change is signalled only when the key sequence
     * differs. For example, keys [a, b] to [a, b] stay silent, while [a, b] to [b, a] notifies,
     * because List.equals compares element by element in order.
     */
    public final void updateItems(List<DownloadRecord> newItems) {
        ArrayList<String> newItemKeys = new ArrayList<>();
        for (DownloadRecord item : newItems) {
            newItemKeys.add(this.keyFormatter.formatKey(item));
        }
        // The comparison must run before keys is cleared below, or it would compare against the
        // new values.
        boolean unchanged = this.keys.equals(newItemKeys);
        this.items.clear();
        this.items.addAll(newItems);
        this.keys.clear();
        this.keys.addAll(newItemKeys);
        // When unchanged, rows already on screen keep their current views until the list view next
        // calls getView.
        if (!unchanged) {
            this.notifyDataSetChanged();
        }
    }

    @Override
    public final int getCount() {
        return this.items.size();
    }

    @Override
    public final Object getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public final long getItemId(int position) {
        // The record id doubles as the row id; with hasStableIds true, the list view relies on an
        // id naming the same record across updates.
        return this.items.get(position).id;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        FrameLayout wrapper;
        // Any recycled view that is not a FrameLayout is dropped and a fresh wrapper is made.
        if (convertView instanceof FrameLayout) {
            wrapper = (FrameLayout) convertView;
        } else {
            wrapper = new FrameLayout(this.context);
        }
        DownloadRecord item = this.items.get(position);
        String itemKey = this.keyFormatter.formatKey(item);
        ViewTag tag = wrapper.getTag() instanceof ViewTag ? (ViewTag) wrapper.getTag() : null;
        // Same key as last time means, as far as the key tells, nothing visible changed, so the
        // wrapper and its tag are returned as is.
        if (tag != null && itemKey.equals(tag.key)) {
            return wrapper;
        }
        boolean reused = false;
        // Try to update the existing row in place before rebuilding it
        if (tag != null && tag.itemId == item.id && wrapper.getChildCount() == 1) {
            View inner = wrapper.getChildAt(0);
            DownloadActivity activity = this.actionHolder.activity;
            // In-place reuse needs the same record id and a wrapper holding exactly one child; a
            // different record always falls through to a rebuild.
            boolean retainedVisibleRow = false;
            if ("completed".equals(item.status)) {
                // The inner row's tag holds the signature set when it was built; a match means
                // only the selection styling may need refreshing.
                if (activity.buildItemSignature(item).equals(inner.getTag())) {
                    // In selection mode the check uses selectedIds; otherwise it uses
                    // dualSelectedIds, even when dual mode is off.
                    boolean selected = activity.isSelectionMode
                            ? activity.selectedIds.contains(item.id)
                            : activity.dualSelectedIds.contains(item.id);
                    inner.setBackgroundColor((activity.isSelectionMode || activity.isDualMode) && selected
                            ? Color.rgb(30, 64, 104)
                            : Color.rgb(39, 41, 45));
                    ViewGroup group = (ViewGroup) inner;
                    View checkbox = group.getChildAt(0);
                    // Only rows built while a mode was active have a TextView checkbox as first
                    // child; otherwise the first child is the thumbnail and nothing is styled.
                    if ((activity.isSelectionMode || activity.isDualMode) && checkbox instanceof TextView) {
                        activity.styleCheckBox((TextView) checkbox, selected);
                    }
                    retainedVisibleRow = true;
                }
            } else {
                // Rows not yet completed are refreshed by bindItemView, and its boolean result
                // decides whether this row is kept or rebuilt.
                retainedVisibleRow = activity.bindItemView(inner, item);
            }
            if (retainedVisibleRow) reused = true;
        }
        if (!reused) {
            // A full rebuild discards whatever the wrapper held before.
            wrapper.removeAllViews();
            DownloadActivity activity = this.activityHolder.activity;
            View view;
            if ("completed".equals(item.status)) {
                // An item with no entry in fileAvailability counts as a missing file.
                boolean fileExists = Boolean.TRUE.equals(activity.fileAvailability.get(item.id));
                LinearLayout row = new LinearLayout(activity);
                row.setGravity(Gravity.CENTER_VERTICAL);
                // This signature is what later calls compare against in the reuse branch above.
                row.setTag(activity.buildItemSignature(item));
                row.setPadding(activity.dpToPx(10), activity.dpToPx(9), activity.dpToPx(2), activity.dpToPx(9));
                boolean selectionActive = activity.isSelectionMode || activity.isDualMode;
                boolean selected = activity.isSelectionMode
                        ? activity.selectedIds.contains(item.id)
                        : activity.dualSelectedIds.contains(item.id);
                // The highlighted colour is used only when a mode is active and the item is
                // selected in that mode's set.
                row.setBackgroundColor(selectionActive && selected ? Color.rgb(30, 64, 104) : Color.rgb(39, 41, 45));
                LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, activity.dpToPx(94));
                rowParams.setMargins(0, 0, 0, activity.dpToPx(8));
                row.setLayoutParams(rowParams);
                if (selectionActive) {
                    // A colour of -1 is the int form of opaque white.
                    TextView checkbox = activity.createTextView(17, -1, "");
                    activity.styleCheckBox(checkbox, selected);
                    LinearLayout.LayoutParams checkboxParams = new LinearLayout.LayoutParams(activity.dpToPx(30), activity.dpToPx(30));
                    checkboxParams.setMargins(0, 0, activity.dpToPx(9), 0);
                    row.addView(checkbox, checkboxParams);
                }
                ViewGroup thumb = activity.createThumbnailView(item, 92, 66);
                // The duration badge is added only for records that are not other files, and sits
                // over the thumbnail's bottom-end corner.
                if (!item.otherFile) {
                    TextView duration = activity.createTextView(10, -1, MediaUtils.formatDuration(item.durationMs));
                    duration.setGravity(Gravity.CENTER);
                    duration.setBackgroundColor(Color.argb(180, 0, 0, 0));
                    thumb.addView(duration, new FrameLayout.LayoutParams(activity.dpToPx(45), activity.dpToPx(20), Gravity.BOTTOM | Gravity.END));
                }
                row.addView(thumb);
                LinearLayout textBox = new LinearLayout(activity);
                textBox.setOrientation(LinearLayout.VERTICAL);
                textBox.setPadding(activity.dpToPx(12), 0, activity.dpToPx(5), 0);
                TextView title = activity.createTextView(16, -1, item.fileName);
                title.setSingleLine(true);
                title.setEllipsize(TextUtils.TruncateAt.END);
                textBox.addView(title);
                // A missing file replaces size and date with a red prompt to visit the website.
                String subtitle = fileExists
                        ? MediaUtils.formatBytes(item.downloadedBytes) + "  ·  " + DateFormat.getDateInstance(DateFormat.SHORT).format(new Date(item.createdAt))
                        : activity.getString(R.string.source_missing_go_to_website);
                TextView subtitleView = activity.createTextView(12, fileExists ? Color.rgb(159, 167, 180) : Color.rgb(239, 68, 68), subtitle);
                subtitleView.setSingleLine(true);
                subtitleView.setEllipsize(TextUtils.TruncateAt.END);
                LinearLayout meta = new LinearLayout(activity);
                meta.setGravity(Gravity.CENTER_VERTICAL);
                meta.addView(subtitleView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                if (item.favorite) {
                    ImageView icon = new ImageView(activity);
                    icon.setImageResource(R.drawable.ic_heart_filled);
                    icon.setColorFilter(Color.rgb(245, 185, 60));
                    icon.setContentDescription(activity.getString(R.string.special_favorite));
                    LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(activity.dpToPx(15), activity.dpToPx(15));
                    iconParams.setMargins(activity.dpToPx(6), 0, 0, 0);
                    meta.addView(icon, iconParams);
                }
                LinearLayout.LayoutParams metaParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                metaParams.setMargins(0, activity.dpToPx(8), 0, 0);
                textBox.addView(meta, metaParams);
                long resumePosition = item.playbackPositionMs;
                // The resume line needs an existing file, a position above zero and at least 3
                // seconds left. For example, with a duration of 60000 ms, position 57000 is hidden
                // because 60000 is not below 60000, while 56999 is shown.
                if (fileExists && resumePosition > 0L && resumePosition + 3000L < item.durationMs) {
                    String resumeText = activity.getString(R.string.last_watched_at, MediaUtils.formatDuration(resumePosition));
                    TextView playbackView = activity.createTextView(11, Color.rgb(96, 165, 250), resumeText);
                    textBox.addView(playbackView);
                }
                row.addView(textBox, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
                View more = activity.createIconButton(R.drawable.ic_more, 46, activity.getString(R.string.more_actions));
                more.setOnClickListener(new ClickActionListener(activity, item, 2));
                // The more button is always created but attached only outside selection and dual
                // modes, so the whole row receives taps in those modes.
                if (!selectionActive) row.addView(more);
                // fileExists is captured here, so the listener keeps the availability known at
                // build time until the row is rebuilt.
                row.setOnClickListener(new DownloadItemClickListener(activity, item, fileExists));
                view = row;
            } else {
                // In-progress rows keep their changing views in a holder stored as the row tag,
                // which bindItemView and the row action listeners work through.
                ItemViewHolder holder = new ItemViewHolder();
                LinearLayout row = new LinearLayout(activity);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setPadding(activity.dpToPx(9), activity.dpToPx(9), activity.dpToPx(4), activity.dpToPx(9));
                row.setBackgroundColor(Color.rgb(39, 41, 45));
                row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, activity.dpToPx(108)));
                row.setTag(holder);
                LinearLayout.LayoutParams thumbParams = new LinearLayout.LayoutParams(activity.dpToPx(82), activity.dpToPx(82));
                holder.thumbnail = new FrameLayout(activity);
                row.addView(holder.thumbnail, thumbParams);
                LinearLayout textColumn = new LinearLayout(activity);
                textColumn.setOrientation(LinearLayout.VERTICAL);
                textColumn.setPadding(activity.dpToPx(12), 0, activity.dpToPx(8), 0);
                LinearLayout.LayoutParams colParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
                row.addView(textColumn, colParams);
                holder.title = activity.createTextView(16, -1, "");
                holder.title.setSingleLine(true);
                holder.title.setEllipsize(TextUtils.TruncateAt.END);
                textColumn.addView(holder.title);
                holder.progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
                // The bar runs on a 0 to 1000 scale, so whatever binds progress must scale it to
                // that range.
                holder.progress.setMax(1000);
                LinearLayout.LayoutParams progParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, activity.dpToPx(5));
                progParams.setMargins(0, activity.dpToPx(9), 0, activity.dpToPx(6));
                textColumn.addView(holder.progress, progParams);
                LinearLayout statusRow = new LinearLayout(activity);
                statusRow.setGravity(Gravity.CENTER_VERTICAL);
                holder.status = activity.createTextView(12, Color.rgb(174, 181, 193), "");
                holder.status.setSingleLine(true);
                LinearLayout.LayoutParams sttsParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
                statusRow.addView(holder.status, sttsParams);
                holder.path = activity.createTextView(12, Color.rgb(59, 130, 246), "");
                holder.path.setSingleLine(true);
                holder.path.setEllipsize(TextUtils.TruncateAt.END);
                holder.path.setMaxWidth(activity.dpToPx(150));
                statusRow.addView(holder.path);
                textColumn.addView(statusRow);
                FrameLayout closeFrame = new FrameLayout(activity);
                View closeBtn = activity.createIconButton(R.drawable.ic_close, 30, activity.getString(R.string.delete));
                closeBtn.setPadding(activity.dpToPx(6), activity.dpToPx(6), activity.dpToPx(6), activity.dpToPx(6));
                // The delete, website and resume buttons share one listener class, told apart by
                // action 1, 2 or 3, and each receives the holder.
                closeBtn.setOnClickListener(new DownloadRowActionListener(activity, holder, 1));
                FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(activity.dpToPx(30), activity.dpToPx(30), Gravity.TOP | Gravity.END);
                closeFrame.addView(closeBtn, closeParams);
                LinearLayout actionRow = new LinearLayout(activity);
                View webBtn = activity.createIconButton(R.drawable.ic_globe, 36, activity.getString(R.string.go_to_website));
                webBtn.setOnClickListener(new DownloadRowActionListener(activity, holder, 2));
                holder.toggle = activity.createIconButton(R.drawable.ic_resume, 36, activity.getString(R.string.resume));
                holder.toggle.setOnClickListener(new DownloadRowActionListener(activity, holder, 3));
                actionRow.addView(webBtn);
                actionRow.addView(holder.toggle);
                FrameLayout.LayoutParams actionParams = new FrameLayout.LayoutParams(activity.dpToPx(72), activity.dpToPx(40), Gravity.BOTTOM | Gravity.END);
                closeFrame.addView(actionRow, actionParams);
                LinearLayout.LayoutParams frameParams = new LinearLayout.LayoutParams(activity.dpToPx(76), LinearLayout.LayoutParams.MATCH_PARENT);
                row.addView(closeFrame, frameParams);
                // The new row is filled right away, so it never shows the empty placeholder texts.
                activity.bindItemView(row, item);
                view = row;
            }
            // The wrapper child takes its height from the row's own params: 94dp for completed
            // rows and 108dp for in-progress rows.
            wrapper.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, view.getLayoutParams().height));
        }
        // The tag is written on every path except the unchanged-key early return, so the next call
        // can compare key and id.
        wrapper.setTag(new ViewTag(itemKey, item.id));
        return wrapper;
    }

    @Override
    public final boolean hasStableIds() {
        // Valid only while record ids are unique within items, since the list view matches rows to
        // records by these ids.
        return true;
    }
}
