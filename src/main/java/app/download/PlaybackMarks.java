/*
 * Keeps a per-video list of marked time ranges, lets the user record new ones while watching, and
 * can play back only those ranges. Ranges live in a ChunkIndex loaded from the video_marks
 * preferences under the video id and written back by saveMarks. While a mark is open, markStart
 * holds its start; each onPlaybackTick updates pauseTime and stores a snapshot with the open range
 * at most once per second, and endMark closes it. With playingMarks set, ticks and seeks are
 * redirected through findGap, and refreshUi syncs the buttons and the SegmentSeekBar. The player
 * holder is a DualPlayerOverlay for kind 3 and a VideoPlayerActivity for any other kind.
 */
package app.download;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.Gravity;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.cjcj.videoload.R;
import com.lannetra.videoload.VideoPlayerActivity;

import java.util.List;

public final class PlaybackMarks {
    public final BaseActivity activity;
    public final VersatileHandler player;
    public final SegmentSeekBar markView;
    public final String key;
    public final SharedPreferences prefs;
    public final ChunkIndex marks;
    /**
     * -1 means no mark is open; any value of 0 or more is the open mark's start position.
     */
    public int markStart = -1;
    /**
     * Last ticked position while a mark is open; adjustSeekTarget ends the mark here rather than
     * at the seek target.
     */
    public int pauseTime;
    public boolean resumePending;
    public boolean playingMarks;
    public boolean awaitingEnd;
    public boolean readOnly;
    /**
     * elapsedRealtime of the last snapshot write, used to space writes at least one second apart.
     */
    public long lastSaveTime;
    public TextView markButton;
    public TextView finishButton;
    public TextView playOriginalButton;
    public TextView countLabel;

    public PlaybackMarks(BaseActivity activity, long videoId, VersatileHandler player, SegmentSeekBar markView) {
        this.activity = activity;
        this.player = player;
        this.markView = markView;
        // The preference key is the id in decimal, e.g. 42 gives "42".
        this.key = Long.toString(videoId);
        this.prefs = activity.getSharedPreferences("video_marks", 0);
        this.marks = ChunkIndex.parseRanges(this.prefs.getString(this.key, ""));
    }

    /**
     * Returns false and leaves the player alone unless mark playback is on. Otherwise it seeks to
     * findGap's target for the current position and resumes; a negative target restarts from
     * position 0 through startPlayingMarksFrom.
     */
    public final boolean seekToNextMark() {
        if (!this.playingMarks) {
            return false;
        } else {
            int position = this.player.getPosition();
            int duration = this.player.getCurrentStream();
            int target = this.marks.findGap(position, duration);
            if (target >= 0) {
                this.player.seekTo(target);
                this.player.resume();
            } else {
                this.startPlayingMarksFrom(0);
            }

            return true;
        }
    }

    /**
     * Takes a seek position and returns the one to use. An open mark is closed at pauseTime, so
     * dragging never stretches it to the target. During mark playback the position becomes
     * findGap's result, or the first range's start when that result is negative.
     */
    public final int adjustSeekTarget(int position) {
        if (this.markStart >= 0) {
            this.endMark(this.pauseTime);
            this.refreshUi();
            this.showToast(R.string.mark_paused_for_seek);
        }

        if (this.playingMarks) {
            int duration = this.player.getCurrentStream();
            int target = this.marks.findGap(position, duration);
            position = target >= 0 ? target : ((Size) this.marks.getRanges().get(0)).start;
        }

        return position;
    }

    /**
     * The four views must exist before refreshUi runs, because refreshUi does nothing while
     * markButton is null.
     */
    public final HorizontalScrollView createView() {
        HorizontalScrollView scrollView = new HorizontalScrollView(this.activity);
        scrollView.setHorizontalScrollBarEnabled(false);
        LinearLayout row = new LinearLayout(this.activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        scrollView.addView(row);
        // Each button runs a PlaybackMarksTask with its own code: 0, 2, 3 and 4.
        this.markButton = this.createButton(row, new PlaybackMarksTask(this, 0));
        this.finishButton = this.createButton(row, new PlaybackMarksTask(this, 2));
        this.playOriginalButton = this.createButton(row, new PlaybackMarksTask(this, 3));
        this.countLabel = this.createButton(row, new PlaybackMarksTask(this, 4));
        this.refreshUi();
        return scrollView;
    }

    public final TextView createButton(LinearLayout row, Runnable action) {
        TextView button = new TextView(this.activity);
        button.setTextSize(13.0F);
        button.setTextColor(-1);
        button.setGravity(Gravity.CENTER);
        button.setPadding(this.dp(12), 0, this.dp(12), 0);
        button.setBackgroundResource(android.R.drawable.list_selector_background);
        // -2 is WRAP_CONTENT, so each button is as wide as its text and 44dp tall.
        row.addView(button, new LinearLayout.LayoutParams(-2, this.dp(44)));
        button.setOnClickListener(new RunnableClickListener(action, 5));
        return button;
    }

    /**
     * markStart is reset and the marks are saved whether or not addRange accepts the range; only a
     * false result shows the too-short toast.
     */
    public final void endMark(int position) {
        if (this.markStart >= 0) {
            boolean added = this.marks.addRange(this.markStart, position);
            this.markStart = -1;
            this.saveMarks();
            if (!added) {
                this.showToast(R.string.mark_too_short);
            }

        }
    }

    /**
     * Rounds dp times density, e.g. 44dp at density 2.75 gives 121 pixels.
     */
    public final int dp(int value) {
        return Math.round((float) value * this.activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Drops a pending resume and closes any open mark at the live player position; saveMarks then
     * runs again even when endMark has already saved.
     */
    public final void onStop() {
        this.resumePending = false;
        if (this.markStart >= 0) {
            this.endMark(this.player.getPosition());
        }

        this.saveMarks();
        this.refreshUi();
    }

    /**
     * The mark button reads pause while a mark is open, resume while awaitingEnd, and start
     * otherwise, and is GONE (8) in read-only mode. The finish button shows only while
     * awaitingEnd. The play toggle and the count need at least one range and no awaitingEnd, and
     * the count is also hidden when read-only.
     */
    public final void refreshUi() {
        if (this.markButton != null) {
            this.markButton.setText(this.markStart >= 0 ? R.string.pause_mark : (this.awaitingEnd ? R.string.resume_mark : R.string.start_mark));
            this.markButton.setVisibility(this.readOnly ? 8 : 0);
            this.markButton.setTextColor(this.markStart >= 0 ? Color.rgb(255, 120, 120) : -1);
            this.finishButton.setText(R.string.finish_mark);
            this.finishButton.setVisibility(this.awaitingEnd ? 0 : 8);
            this.playOriginalButton.setText(this.activity.getString(this.playingMarks ? R.string.play_original : R.string.play_marks) + "");
            this.playOriginalButton.setVisibility(!this.awaitingEnd && !this.marks.entries.isEmpty() ? 0 : 8);
            this.playOriginalButton.setTextColor(Color.rgb(245, 185, 60));
            this.countLabel.setText(this.activity.getString(R.string.mark_count, new Object[]{this.marks.getRanges().size()}));
            this.countLabel.setVisibility(!this.readOnly && !this.awaitingEnd && !this.marks.entries.isEmpty() ? 0 : 8);
            // The seek bar is drawn with the saved ranges plus the open mark, from markStart to
            // the current position.
            this.markView.segments = this.marks;
            this.markView.maxValue = this.player.getCurrentStream();
            this.markView.highlightStart = this.markStart;
            this.markView.highlightEnd = this.player.getPosition();
            this.markView.invalidate();
            // Shows the controls and schedules their hiding again, so the changed buttons become
            // visible.
            switch (this.player.kind) {
                case 3: {
                    DualPlayerOverlay overlay = (DualPlayerOverlay) this.player.holder;
                    overlay.setControlsVisible(true);
                    overlay.scheduleHideControls();
                    break;
                }
                default: {
                    VideoPlayerActivity playerActivity = (VideoPlayerActivity) this.player.holder;
                    playerActivity.setControlsVisible(true);
                    playerActivity.scheduleHideControls();
                    break;
                }
            }
        }
    }

    public final void saveMarks() {
        // apply() queues the write in the background and does not wait for it to finish.
        this.prefs.edit().putString(this.key, this.marks.serialize()).apply();
    }

    /**
     * Pauses playback and updates the play icon before the dialog opens, so the video does not
     * keep running behind it.
     */
    public final void showMarksDialog() {
        switch (this.player.kind) {
            case 3: {
                DualPlayerOverlay overlay = (DualPlayerOverlay) this.player.holder;
                overlay.videoView.pause();
                overlay.updatePlayIcon();
                break;
            }
            default: {
                VideoPlayerActivity playerActivity = (VideoPlayerActivity) this.player.holder;
                playerActivity.videoView.pause();
                playerActivity.updatePlayPauseIcon();
                break;
            }
        }

        LinearLayout layout = new LinearLayout(this.activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(this.dp(16), this.dp(8), this.dp(16), this.dp(8));
        ScrollView scrollView = new ScrollView(this.activity);
        scrollView.addView(layout);
        // Created before the rows are built because every row and button listener receives the
        // dialog.
        final AlertDialog dialog = (new AlertDialog.Builder(this.activity)).setTitle(R.string.marked_parts).setView(scrollView).setPositiveButton(R.string.close, null).setNegativeButton(R.string.gif_directory, new MarkActionListener(this, 2)).setNeutralButton(R.string.delete_all_marks, new MarkActionListener(this, 3)).create();
        TextView exportHighlightsButton = new TextView(activity);
        exportHighlightsButton.setText("" + activity.getString(R.string.export_highlights));
        exportHighlightsButton.setTextSize(15.0F);
        exportHighlightsButton.setTextColor(Color.rgb(37, 99, 235));
        exportHighlightsButton.setGravity(Gravity.CENTER);
        exportHighlightsButton.setBackgroundResource(android.R.drawable.list_selector_background);
        LinearLayout buttonsRow = new LinearLayout(activity);
        buttonsRow.setGravity(Gravity.CENTER_VERTICAL);
        layout.addView(buttonsRow, new LinearLayout.LayoutParams(-1, -2));
        exportHighlightsButton.setMinHeight(dp(56));
        buttonsRow.addView(exportHighlightsButton, new LinearLayout.LayoutParams(0, -2, 1.0F));

        TextView exportButton = new TextView(activity);
        exportButton.setText("" + activity.getString(R.string.export_gif));
        exportButton.setTextSize(15.0F);
        exportButton.setTextColor(Color.rgb(37, 99, 235));
        exportButton.setGravity(Gravity.CENTER);
        exportButton.setMinHeight(dp(56));
        exportButton.setBackgroundResource(android.R.drawable.list_selector_background);
        buttonsRow.addView(exportButton, new LinearLayout.LayoutParams(0, -2, 1.0F));

        // The GIF export button gets listener code 0 and the highlights button code 1, the reverse
        // of their order in the row.
        exportButton.setOnClickListener(new PlayVideoListener(0, dialog, this));
        exportHighlightsButton.setOnClickListener(new PlayVideoListener(1, dialog, this));

        int index = 0;
        // index is zero-based for DeleteMarkClickListener, while the row label shows number, one
        // higher.
        for (Size range : (List<Size>) this.marks.getRanges()) {
            int number = index + 1;
            LinearLayout row = new LinearLayout(this.activity);
            row.setGravity(Gravity.CENTER_VERTICAL);
            layout.addView(row);
            TextView rangeView = new TextView(this.activity);
            rangeView.setText(number + "   " + MediaUtils.formatDuration(range.start) + " – " + MediaUtils.formatDuration(range.end) + "   ▶");
            rangeView.setTextColor(Color.rgb(23, 32, 51));
            rangeView.setTextSize(15.0F);
            rangeView.setGravity(Gravity.CENTER_VERTICAL);
            row.addView(rangeView, new LinearLayout.LayoutParams(0, this.dp(52), 1.0F));
            rangeView.setOnClickListener(new DialogButtonListener(this, dialog, range, 4));
            TextView deleteView = new TextView(this.activity);
            deleteView.setText(R.string.delete);
            deleteView.setTextSize(13.0F);
            deleteView.setTextColor(Color.rgb(190, 50, 50));
            deleteView.setGravity(Gravity.CENTER);
            row.addView(deleteView, new LinearLayout.LayoutParams(this.dp(64), this.dp(48)));
            deleteView.setOnClickListener(new DeleteMarkClickListener(index, dialog, this));
            index = number;
        }

        dialog.show();
        if (dialog.getWindow() != null) {
            // Height is 52dp per range plus 188dp, capped at 420dp and at three quarters of the
            // screen. Example: 3 ranges give 344dp, which is 688 pixels at density 2; on a
            // 2000-pixel screen the cap is 1500, so 688 is used. Six ranges give 500dp, capped to
            // 420dp.
            dialog.getWindow().setLayout(-1, Math.min(dp(Math.min(420, this.marks.getRanges().size() * 52 + 188)), this.activity.getResources().getDisplayMetrics().heightPixels * 3 / 4));
        }

    }

    /**
     * playingMarks is set only when findGap returns a target; with a negative result nothing
     * changes and mark playback does not start.
     */
    public final void startPlayingMarksFrom(int position) {
        int duration = this.player.getCurrentStream();
        int target = this.marks.findGap(position, duration);
        if (target >= 0) {
            this.playingMarks = true;
            this.player.seekTo(target);
            this.player.resume();
        }
    }

    /**
     * Does nothing until the player is ready. A pending resume is consumed on the first ready tick
     * instead of the normal work.
     */
    public final void onPlaybackTick() {
        if (this.player.isReady()) {
            if (this.resumePending) {
                this.resumePending = false;
                this.startPlayingMarksFrom(0);
                this.refreshUi();
            } else {
                int position = this.player.getPosition();
                if (this.markStart >= 0) {
                    this.pauseTime = position;
                    long now = SystemClock.elapsedRealtime();
                    // Persist the open mark at most once per second.
                    if (now - this.lastSaveTime > 1000L) {
                        // Saves a copy with the open range added and leaves marks itself
                        // unchanged, so storage already holds the open range before endMark runs.
                        ChunkIndex snapshot = ChunkIndex.parseRanges(this.marks.serialize());
                        snapshot.addRange(this.markStart, position);
                        this.prefs.edit().putString(this.key, snapshot.serialize()).apply();
                        this.lastSaveTime = now;
                    }
                }

                if (this.playingMarks) {
                    boolean playing;
                    switch (this.player.kind) {
                        case 3: {
                            DualPlayerOverlay overlay = (DualPlayerOverlay) this.player.holder;
                            playing = overlay.active && overlay.videoView.isPlaying();
                            break;
                        }
                        default: {
                            VideoPlayerActivity playerActivity = (VideoPlayerActivity) this.player.holder;
                            playing = playerActivity.prepared && playerActivity.videoView.isPlaying();
                            break;
                        }
                    }

                    // Position is corrected only while the video is actually playing.
                    if (playing) {
                        int target = this.marks.findGap(position, this.player.getCurrentStream());
                        // A negative target restarts from the first mark; a target equal to the
                        // position is skipped so no seek is issued on every tick.
                        if (target < 0) {
                            this.startPlayingMarksFrom(0);
                        } else if (target != position) {
                            this.player.seekTo(target);
                        }
                    }
                }

                // The seek bar is refreshed on every ready tick, whether or not a mark is open.
                int duration = this.player.getCurrentStream();
                this.markView.segments = this.marks;
                this.markView.maxValue = duration;
                this.markView.highlightStart = this.markStart;
                this.markView.highlightEnd = position;
                this.markView.invalidate();
            }

        }
    }

    public final void showToast(int messageId) {
        // 0 is Toast.LENGTH_SHORT.
        Toast.makeText(this.activity, messageId, 0).show();
    }
}
