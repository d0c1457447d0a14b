/*
 * Click handler for one BrowserTab entry in BrowserTabsDialog, with the action code picking the
 * job. Action 0 selects the tab and dismisses the dialog; any other code closes the tab and
 * redraws the list through showTabs, leaving the dialog open.
 */
package app.download;

import android.view.View;

public final class ItemClickListener implements View.OnClickListener {
    public ItemClickListener(BrowserTabsDialog dialog, BrowserTab item, int action) {
        this.action = action;
        this.dialog = dialog;
        this.item = item;
    }

    @Override
    public final void onClick(View view) {
        BrowserTab item;
        BrowserTabsDialog dialog;

        switch (this.action) {
            case 0:
                item = this.item;
                dialog = this.dialog;
                dialog.tabs.selectTab(item);
                dialog.dialog.dismiss();
                break;
            default:
                item = this.item;
                dialog = this.dialog;
                dialog.tabs.closeTab(item);
                dialog.showTabs();
                break;
        }
    }
    public final int action;
    public final BrowserTabsDialog dialog;
    public final BrowserTab item;

}
