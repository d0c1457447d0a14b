/*
 * Builds a horizontal search row with a single-line text field and a close button, hidden until
 * shown. A SearchTextWatcher built with the given BatchEditListener watches text changes; the
 * close button uses a ClickListener and the keyboard's search action an EditorActionListener.
 * hideKeyboard closes the soft keyboard for the field's window.
 */
package app.download;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.cjcj.videoload.R;

public final class SearchBar extends LinearLayout {
    public final EditText searchField;
    public boolean expanded;

    public SearchBar(Activity activity, BatchEditListener searchListener) {
        super(activity);
        // Padding is 12 dp converted to pixels: at density 2 it is 24 px, the bottom padding 12 px
        // and the square close button 96 px.
        int padding = Math.round(8 * 1.5f * getResources().getDisplayMetrics().density);
        setGravity(Gravity.CENTER_VERTICAL);
        setPadding(padding, 0, padding, padding / 2);

        searchField = new EditText(activity);
        searchField.setSingleLine(true);
        searchField.setTextSize(16);
        searchField.setTextColor(Color.WHITE);
        searchField.setHintTextColor(Color.rgb(150, 160, 178));
        searchField.setHint(R.string.search_downloaded);
        searchField.setContentDescription(activity.getString(R.string.search_downloaded));
        searchField.setImeOptions(EditorInfo.IME_ACTION_SEARCH);

        // Width 0 with weight 1 lets the field take all the width the close button leaves; -2 is a
        // wrap-content height.
        LayoutParams search = new LayoutParams(0, -2, 1);
        addView(searchField, search);

        ImageButton clear = new ImageButton(activity);
        clear.setImageResource(R.drawable.ic_close);
        clear.setColorFilter(Color.rgb(180, 190, 205));
        clear.setBackgroundColor(Color.TRANSPARENT);
        clear.setContentDescription(activity.getString(R.string.close_download_search));
        int closeSize = padding * 4;
        LayoutParams params = new LayoutParams(closeSize, closeSize);
        addView(clear, params);

        clear.setOnClickListener(new ClickListener(3, this));
        searchField.addTextChangedListener(new SearchTextWatcher(searchListener));
        searchField.setOnEditorActionListener(new EditorActionListener(this, 0));

        // The bar starts hidden and takes no layout space.
        setVisibility(GONE);
    }

    public final void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
    }

    // The query is applied while it is typed, so the search key only closes the keyboard.
    public final void submit() {
        hideKeyboard();
    }
}
