// Stand-in for a piece of the outside media library: told once the audio manager is ready.
package util;

public class AudioOutputListener {
    public volatile boolean ready;

    public void notifyReady() {
        ready = true;
    }
}
