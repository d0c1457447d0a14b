/*
 * Routes a click in the tabs dialog by the action number fixed at construction: the two page
 * buttons swap what the dialog shows and keep it open, while every other action closes it.
 */
package app.download;

import android.view.View;

/**
 * Action 0 shows bookmarks and 1 shows tabs. Any other value dismisses the dialog and then runs
 * its refresher.
 */
public final class TabsDialogClickListener implements View.OnClickListener {
    public TabsDialogClickListener(BrowserTabsDialog dialog, int action) {
        this.action = action;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                this.dialog.showBookmarks();
                return;
            case 1:
                this.dialog.showTabs();
                return;
            default:
                BrowserTabsDialog browserTabsDialog = this.dialog;
                // The dialog is dismissed first, and only then does the refresher it was built
                // with run, on the same click.
                browserTabsDialog.dialog.dismiss();
                browserTabsDialog.refresher.run();
                return;
        }
    }
    public final int action;
    public final BrowserTabsDialog dialog;

}
