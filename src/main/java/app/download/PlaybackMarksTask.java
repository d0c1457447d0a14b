package app.download;

/**
 * Actions of the marks row. Kind 0 starts, pauses or resumes a mark at the playback position, 1
 * refreshes the row after an export, 2 finishes the mark, 3 switches between playing the marks
 * and the original, and any other kind opens the list of marks.
 */
public final class PlaybackMarksTask implements Runnable {
    public final PlaybackMarks marks;
    public final int kind;

    public PlaybackMarksTask(PlaybackMarks marks, int kind) {
        this.marks = marks;
        this.kind = kind;
    }

    @Override
    public final void run() {
        PlaybackMarks marks = this.marks;
        switch (kind) {
            case 0: {
                int position = marks.player.getPosition();
                // Pausing saves the part so far; the mark still awaits its end, and a resume opens
                // the next part at the position then.
                if (marks.markStart >= 0) {
                    marks.endMark(position);
                } else {
                    marks.markStart = position;
                    marks.awaitingEnd = true;
                }
                break;
            }
            case 1:
                break;
            case 2:
                marks.endMark(marks.player.getPosition());
                marks.awaitingEnd = false;
                break;
            case 3:
                marks.resumePending = false;
                if (marks.playingMarks) {
                    marks.playingMarks = false;
                } else {
                    marks.startPlayingMarksFrom(0);
                }
                break;
            default:
                marks.showMarksDialog();
                return;
        }
        marks.refreshUi();
        marks.player.updateMarkToolsButton();
    }
}
