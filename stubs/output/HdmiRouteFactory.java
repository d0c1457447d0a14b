// Stand-in for a piece of the outside media library: the audio route read from the HDMI plug
// intent and the output devices.
package output;

import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import common.PlaybackAttributes;

import java.util.List;

public final class HdmiRouteFactory {
    public final boolean hdmiPlugged;
    public final AudioDeviceInfo routedDevice;
    public final List<AudioDeviceInfo> devices;

    public HdmiRouteFactory(boolean hdmiPlugged, AudioDeviceInfo routedDevice, List<AudioDeviceInfo> devices) {
        this.hdmiPlugged = hdmiPlugged;
        this.routedDevice = routedDevice;
        this.devices = devices;
    }

    /** plugIntent is the sticky HDMI plug broadcast, or null when none was sent. */
    public static HdmiRouteFactory create(Context context, Intent plugIntent, PlaybackAttributes attributes, AudioDeviceInfo routedDevice, List<AudioDeviceInfo> devices) {
        boolean plugged = plugIntent != null && plugIntent.getIntExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, 0) == 1;
        return new HdmiRouteFactory(plugged, routedDevice, devices);
    }
}
