/*
 * Forwards each edit of a text field to a BatchEditListener as a trimmed string; only
 * onTextChanged does anything.
 */
package app.download;

import android.text.Editable;
import android.text.TextWatcher;

public final class SearchTextWatcher implements TextWatcher {

   public final BatchEditListener handler;

   public SearchTextWatcher(BatchEditListener handler) {
      this.handler = handler;
  }

  @Override
  public final void afterTextChanged(Editable editable) {
  }

  @Override
  public final void beforeTextChanged(CharSequence text, int start, int count, int after) {
  }

  @Override
  public final void onTextChanged(CharSequence text, int start, int before, int count) {
      String query = text.toString().trim();
      // The handler must be in mode 0, because the other modes cast the value to AlertDialog.
      this.handler.accept(query);
  }
}
