/*
 * In mode 0 any broadcast refreshes the download badge. In other modes it reacts only to
 * AUDIO_BECOMING_NOISY, and only while a page check is pending or a custom view is showing. It
 * then runs a script that pauses every video and audio element in the page and in each reachable
 * frame, and shows a speaker notice.
 */
package app.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cjcj.videoload.R;
import com.lannetra.videoload.MainActivity;

// 广播接收器
public final class MediaReceiver extends BroadcastReceiver {
	public final MainActivity activity;
	public final int mode;
    public MediaReceiver(MainActivity activity,int mode) {
	    this.mode=mode;
		this.activity = activity;
	}
    @Override public void onReceive(Context context, Intent intent) {
		if (mode==0) {
			activity.updateDownloadBadge();
		} else if ("android.media.AUDIO_BECOMING_NOISY".equals(intent.getAction()) &&
                (activity.pageCheckPending || activity.customView != null)) {
                // A RuntimeException from the script call is swallowed, so the notice is still
                // shown.
                try {
                    // Each step is wrapped in try, so a frame whose document cannot be read is
                    // skipped without stopping the rest. The null callback discards the result.
                    activity.webView.evaluateJavascript("(()=>{const pause=d=>{try{if(!d)return;d.querySelectorAll('video,audio').forEach(m=>{try{m.pause();}catch(e){}});d.querySelectorAll('iframe,frame').forEach(f=>{try{pause(f.contentDocument);}catch(e){}});}catch(e){}};pause(document);})()", null);
                } catch (RuntimeException ignored) {}
                MediaUtils.showAudioNotice(activity, activity.getString(R.string.speaker_switch_notice));
            }
	}
}
