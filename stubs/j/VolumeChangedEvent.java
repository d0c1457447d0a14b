// Stand-in for a piece of the outside media library (shrunk and renamed): the volume-changed event;
// the app's listeners take no volume callback.
package j;

import java.util.function.Consumer;

public final class VolumeChangedEvent implements Consumer<Object> {
    public final float volume;

    public VolumeChangedEvent(float volume) {
        this.volume = volume;
    }

    @Override
    public void accept(Object listener) {
    }
}
