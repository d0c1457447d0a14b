package audio;

import com.lannetra.videoload.DownloadService;

/**
 * One Runnable for several small actions; the kind picks the action and target is what it acts on.
 */
public final class ConfigurableTask implements Runnable {
    public final int kind;
    public final Object target;

    public ConfigurableTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 5:
                // Progress tick of the download service: tells the list what changed.
                ((DownloadService) this.target).broadcastUpdate();
                return;
            case 3:
                // A favourite was toggled in the tabs dialog: its favourites page is rebuilt.
                ((app.download.BrowserTabsDialog) this.target).showBookmarks();
                return;
            case 10: {
                // The sizes of the detected videos are known: the list is shown unless the
                // progress dialog was closed meanwhile.
                app.download.DownloadSizeCallback result = (app.download.DownloadSizeCallback) this.target;
                if (result.activity.isFinishing() || result.activity.isDestroyed() || !result.dialog.isShowing()) return;
                result.dialog.dismiss();
                result.activity.showDownloadableVideos(result.items);
                return;
            }
            case 4: {
                // Opens the keyboard for the search field once it has focus.
                android.widget.EditText field = ((app.download.SearchBar) this.target).searchField;
                ((android.view.inputmethod.InputMethodManager) field.getContext().getSystemService(android.content.Context.INPUT_METHOD_SERVICE))
                        .showSoftInput(field, android.view.inputmethod.InputMethodManager.SHOW_IMPLICIT);
                return;
            }
            default:
                return;
        }
    }
}
