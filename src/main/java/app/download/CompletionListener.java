/*
 * Reacts to a MediaPlayer reaching the end, and kind chooses the target: 0 a DualPlayerOverlay, 1
 * a VideoTextureView, anything else a VideoPlayerActivity. Kind 0 and the default kind close the
 * open mark at the end position. When mark playback is active they restart it from the first mark;
 * they then save progress, and if mark playback is not active they loop the video from zero. Kind
 * 1 only clears the view's play state and passes the event on to the view's own completion
 * listener.
 */
package app.download;

import android.media.MediaPlayer;

import com.lannetra.videoload.VideoPlayerActivity;

/**
 * Handles playback completion: ends the current mark and either continues mark playback or loops from the start.
 */
public final class CompletionListener implements MediaPlayer.OnCompletionListener {
    /**
     * Picks which branch of onCompletion runs and what target is cast to; a kind that does not
     * match the target's type throws ClassCastException at completion time.
     */
    public final int kind;
    public final Object target;

    public CompletionListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        switch (kind) {
            case 0: {
                DualPlayerOverlay overlay = (DualPlayerOverlay) target;
                VideoTextureView player = overlay.videoView;
                // Set before the mark and progress updates and cleared only when the video is
                // looped here; while mark playback continues it stays true.
                overlay.restartPending = true;
                PlaybackMarks marks = overlay.markToolsPanel;
                // Closes any open mark at the end of the video, at the current position.
                marks.endMark(marks.player.getPosition());
                if (marks.playingMarks) {
                    marks.startPlayingMarksFrom(0);
                }
                marks.refreshUi();
                overlay.saveProgress();
                if (!marks.playingMarks) {
                    overlay.restartPending = false;
                    player.seekTo(0);
                    player.start();
                }
                overlay.updatePlayIcon();
                return;
            }
            case 1: {
                VideoTextureView view = (VideoTextureView) target;
                // Ignores callbacks from a player the view no longer holds, and completions raised
                // while a seek is in progress.
                if (view.mediaPlayer == mediaPlayer && !view.seeking) {
                    view.playWhenReady = false;
                    if (view.audioFocusHolder != null) {
                        view.audioFocusHolder.releaseFocusIfIdle();
                    }
                    if (view.completionListener != null) {
                        view.completionListener.onCompletion(mediaPlayer);
                    }
                }
                return;
            }
            default: {
                VideoPlayerActivity player = (VideoPlayerActivity) target;
                player.ended = true;
                if (player.markToolsPanel != null) {
                    player.markToolsPanel.endMark(player.markToolsPanel.player.getPosition());
                    if (player.markToolsPanel.playingMarks) {
                        player.markToolsPanel.startPlayingMarksFrom(0);
                    }
                    player.markToolsPanel.refreshUi();
                }
                // The stored position is reset to 0 before saving, so a reopened video starts from
                // the beginning.
                player.video.playbackPositionMs = 0;
                player.database.save(player.video);
                // When there is no mark panel the video always loops.
                if (player.markToolsPanel == null || !player.markToolsPanel.playingMarks) {
                    player.ended = false;
                    player.videoView.seekTo(0);
                    player.videoView.start();
                }
                player.updatePlayPauseIcon();
                return;
            }
        }
    }
}
