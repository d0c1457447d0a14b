// Stand-in for a piece of the outside media library: the audio route as last seen (routed device
// and HDMI plug state).
package output;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import common.PlaybackAttributes;

import java.util.Arrays;
import java.util.List;

public final class HdmiState {
    public final Context context;
    public PlaybackAttributes attributes;
    public AudioDeviceInfo routedDevice;
    public HdmiRouteFactory route;

    public HdmiState(Context context, PlaybackAttributes attributes) {
        this.context = context;
        this.attributes = attributes;
    }

    public List<AudioDeviceInfo> getDevices() {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return Arrays.asList(audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS));
    }

    public void update(HdmiRouteFactory route) {
        this.route = route;
    }
}
