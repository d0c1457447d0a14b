/*
 * Dispatches a click to one of five actions chosen by the action code, casting the untyped target
 * to match. Code 0 runs a BackgroundTask, 1 dismisses an AlertDialog, 2 opens the document picker
 * at a Downloads subfolder, and 3 collapses a SearchBar. Any other code clicks a Button. A target
 * of the wrong type throws ClassCastException.
 */
package app.download;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.Button;

import util.Strings;
import app.stream.DialogStyler;

public final class ClickListener implements View.OnClickListener {
	public final int action;
	public final Object target;
    public ClickListener(int action,Object target) {
	    this.action=action;
		this.target=target;
    }

	@Override public void onClick(View view) {
		if (action==0) {
			((BackgroundTask) target).run();
		} else if (action==1) {
			 ((AlertDialog) target).dismiss();
		} else if (action==2) {
			DialogStyler styler=(DialogStyler) target;
            String folderPath=Strings.concat(new StringBuilder(), 
			Environment.DIRECTORY_DOWNLOADS, "/VideoDownloader");
            // The document ID "primary:" plus a relative path names that folder on primary shared
            // storage within the platform's external-storage documents provider.
            Uri folderUri = DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:" + folderPath);
            WindowUtils.openDocumentPicker((Activity)styler.activity, folderUri, folderPath);
		} else if (action==3) {
		    SearchBar search=(SearchBar) target;
			// Clears the state and the text and hides the keyboard before the bar itself is
			// hidden.
			search.expanded = false;
       	    search.searchField.setText("");
       	    search.hideKeyboard();
			search.setVisibility(View.GONE);
		} else {
			((Button) target).performClick();
		}
    }
}
