/*
 * Handles a dialog button click according to the kind fixed at construction, and casts target to
 * the type that kind needs. Kind 0 clears a DownloadActivity's dual selection and reloads its
 * list. Kind 1 stores the clicked index in an int array, and kind 2 applies a chosen app language
 * for a MainActivity. Kind 3 runs a Runnable, kind 4 interrupts a Thread, and any other kind opens
 * the privacy lock settings for an Activity. A target of the wrong type for its kind fails with
 * ClassCastException when clicked.
 */
package app.download;

import android.app.Activity;
import android.app.LocaleManager;
import android.content.DialogInterface;
import android.os.Build;
import android.os.LocaleList;

import com.lannetra.videoload.DownloadActivity;
import com.lannetra.videoload.MainActivity;

public final class DialogActionListener implements DialogInterface.OnClickListener {

    public final Object target;
    public final int kind;

    public DialogActionListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onClick(DialogInterface d, int w) {
        switch (kind) {
            case 0: {
                final DownloadActivity host = (DownloadActivity) target;
                host.dualSelectedIds.clear();
                host.reloadList();
                return;
            }
            case 1: {
                final int[] deleteLocalFile = (int[]) target;
                // Slot 0 of the caller's array receives the clicked item index, so the array needs
                // at least one element and the caller reads the choice from it later.
                deleteLocalFile[0] = w;
                return;
            }
            case 2: {
                final MainActivity host = (MainActivity) target;
                d.dismiss();
                // The clicked position indexes WindowUtils.languageOptions, and the tag is saved
                // to preferences before it is applied, so the choice is stored on every path.
                String tag = WindowUtils.languageTagOf(WindowUtils.languageOptions[w]);
                host.getSharedPreferences("app_language", 0).edit().putString("language_tag", tag).apply();
                if (Build.VERSION.SDK_INT >= 33) {
                    LocaleManager localeManager = host.getSystemService(LocaleManager.class);
                    if (localeManager != null) {
                        // An empty tag maps to the empty locale list, which tells the system to
                        // use its default language for the app; below API 33, or without a
                        // LocaleManager, the activity is recreated instead.
                        localeManager.setApplicationLocales(tag.isEmpty() ? LocaleList.getEmptyLocaleList()
                                : LocaleList.forLanguageTags(tag));
                        return;
                    }
                }
                host.recreate();
                return;
            }
            case 3: {
                final Runnable action = (Runnable) target;
                action.run();
                return;
            }
            case 4: {
                ((Thread) target).interrupt();
                return;
            }
            default: {
                final Activity host = (Activity) target;
                UiUtils.showPrivacyLockSettings(host);
            }
        }
    }
}
