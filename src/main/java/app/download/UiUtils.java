/*
 * Static helpers for building dialog UI in dp units, plus the privacy lock. The lock's enabled
 * flag and password live in the "privacy_lock" preferences, and the static unlocked flag marks an
 * unlock for the current process. requirePrivacyUnlock runs the action at once when no lock is in
 * force; otherwise it shows a password dialog whose buttons are wired on show by
 * BookmarkDialogShowListener. showPrivacyLockSettings edits the same preferences through
 * SaveButtonShowListener. The file also tests whether a URL's host belongs to one fixed site.
 */
package app.download;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.text.InputType;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.cjcj.videoload.R;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;

// 通用 UI 构建工具
public abstract class UiUtils {
    /**
     * volatile, so a change made on one thread is seen by the others. It lives only as long as the
     * process.
     */
    public static volatile boolean unlocked;
	/**
	 * Lowercase scheme names, common host parts and page or video words. Lookups are
	 * case-sensitive, so callers must lowercase first.
	 */
	public static final HashSet ignoredHostWords=
	new HashSet(Arrays.asList("http", "https", "www", "com", "net", "org",
    "cn", "html", "htm", "php", "index", "home", "page", "web", "website",
    "video", "videos", "play", "player", "watch", "download", "downloads",
    "mobile", "wap"));
	
    /** Create standardized dialog container layout */
    public static LinearLayout createContainer(Activity activity) {
        LinearLayout container=new LinearLayout(activity);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setPadding(dp(activity,22), dp(activity,4),
							 dp(activity,22), dp(activity,8));
        return container;
    }

    /** Convert dp units to physical pixels */
    public static int dp(Context context, int value) {
        // Rounds to the nearest pixel. At density 1.5, 22dp gives 33px.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    public static TextView createTextView(Activity activity,
	      String text, int textSize, int color) {
        TextView view=new TextView(activity);
        view.setText(text);
        view.setTextSize(textSize);
        view.setTextColor(color);
        return view;
    }
    
    public static LinearLayout.LayoutParams matchWidthParams(int height) {
        return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
    }

    /**
     * True only when the lock is enabled and this process has not unlocked. A missing preference
     * counts as disabled.
     */
    public static boolean isPrivacyLockEnabled(Activity activity) {
        return activity.getSharedPreferences("privacy_lock", Activity.MODE_PRIVATE)
            .getBoolean("enabled", false) && !unlocked;
    }
	
	/**
	 * When the lock is in force, onUnlocked does not run here. It is handed, along with
	 * cancelAction, input and the forgot-password link, to the show listener that handles the
	 * dialog's buttons.
	 */
	public static void requirePrivacyUnlock(Activity activity, VersatileHandler bookmark, Runnable onUnlocked, DownloadActionTask cancelAction) {
        if (!isPrivacyLockEnabled(activity)) {
            onUnlocked.run();
            return;
        }
        EditText input=createTextField(activity, activity.getString(R.string.enter_privacy_password));
		ViewGroup container=createContainer(activity);
		container.addView(input, matchWidthParams(dp(activity,50)));
		TextView forgotPasswordLink = createTextView(activity,
				activity.getString(R.string.forgot_password), 14, Color.rgb(37, 99, 235));
			forgotPasswordLink.setGravity(Gravity.END | Gravity.CENTER_VERTICAL); // Align the link to the right
			forgotPasswordLink.setPadding(0, dp(activity, 10), 0, 0);
        container.addView(forgotPasswordLink,
		matchWidthParams(dp(activity,44)));
        AlertDialog dialog = new AlertDialog.Builder(activity)
			.setTitle(R.string.enter_privacy_password)
            .setMessage(R.string.privacy_password_session_message)
            .setView(container)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.confirm, null)
            .create();
        // Back or an outside tap cancels the dialog and runs cancelAction through CancelListener.
        dialog.setOnCancelListener(new CancelListener(cancelAction, 0));
        // Buttons exist only once the dialog is shown, so the confirm handling is attached in the
        // show listener.
        dialog.setOnShowListener(new BookmarkDialogShowListener(dialog, cancelAction,
			activity, input, onUnlocked, forgotPasswordLink, bookmark));
		dialog.show();
        // Focus is requested after show so the password field is ready for typing.
        input.requestFocus();
    }
	
    public static void showPrivacyLockSettings(Activity activity) {
        SharedPreferences settings=activity.getSharedPreferences("privacy_lock", Activity.MODE_PRIVATE);
		ViewGroup container=createContainer(activity);
        LinearLayout switchRow=new LinearLayout(activity);
        switchRow.setGravity(Gravity.CENTER_VERTICAL);
        switchRow.addView(createTextView(activity, activity.getString(R.string.enable_privacy_password),
											 16, Color.rgb(23, 32, 51)),
		new LinearLayout.LayoutParams(0, dp(activity,52), 1));
		Switch enableSwitch=new Switch(activity);
        // The switch starts from the stored flag; an absent flag means off.
        enableSwitch.setChecked(settings.getBoolean("enabled", false));
        switchRow.addView(enableSwitch);
        container.addView(switchRow, matchWidthParams(dp(activity,52)));
        container.addView(createTextView(activity, activity.getString(R.string.password_plaintext),
										 13, Color.rgb(91, 102, 120)));
				
		EditText input=createTextField(activity, activity.getString(R.string.enter_password));
        // Pre-filled with the stored password, which the password input type shows masked.
        input.setText(settings.getString("password", ""));
        container.addView(input, matchWidthParams(dp(activity,50)));
        TextView hint= createTextView(activity, 
			activity.getString(R.string.privacy_password_protection_hint), 13, Color.rgb(112, 122, 140));
			hint.setPadding(0, dp(activity,10), 0, 0);
        container.addView(hint, matchWidthParams(-2/*WRAP_CONTENT*/));
        // The field is editable only while the switch is on; the CheckedChangeListener (mode 1)
        // receives the field for later switch changes.
        input.setEnabled(enableSwitch.isChecked());
        enableSwitch.setOnCheckedChangeListener(new CheckedChangeListener(input, 1));

        AlertDialog dialog=new AlertDialog.Builder(activity).setTitle(R.string.privacy_password)
         .setView(container).setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.save, null).create();
      
		// 对话框显示后接管保存按钮的点击处理
		dialog.setOnShowListener(new SaveButtonShowListener(activity, 
        dialog, settings, input, enableSwitch));
		dialog.show();
	}

    /** Display system short notifications */
    public static void toast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
	
	/**
	 * Single-line text field masked as a password by combining the text class with the password
	 * variation.
	 */
	public static EditText createTextField(Activity activity, String hint) {
        EditText input=new EditText(activity);
        input.setSingleLine(true);
        input.setHint(hint);
        input.setInputType(InputType.TYPE_CLASS_TEXT |
		InputType.TYPE_TEXT_VARIATION_PASSWORD);
        return input;
    }

    /**
     * Matches the exact host or any subdomain. The leading dot in the suffix test means
     * "m.videosite.example" matches but "xvideosite.example" does not. A null host, such as from a
     * relative URL, or any parse exception gives false.
     */
    public static boolean isHomeSiteHost(String url) {
        try {
            String host=Uri.parse(url).getHost();
            if (host == null) return false;
            host=host.toLowerCase(Locale.ROOT);
            return host.equals("videosite.example") || host.endsWith(".videosite.example");
        } catch (Exception unused_) {
            return false;
        }
    }
}
