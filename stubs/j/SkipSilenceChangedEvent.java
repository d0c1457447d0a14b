// Stand-in for a piece of the outside media library (shrunk and renamed): the skip-silence event;
// the app's listeners take no such callback.
package j;

import java.util.function.Consumer;

public final class SkipSilenceChangedEvent implements Consumer<Object> {
    public final boolean skipSilenceEnabled;

    public SkipSilenceChangedEvent(boolean skipSilenceEnabled) {
        this.skipSilenceEnabled = skipSilenceEnabled;
    }

    @Override
    public void accept(Object listener) {
    }
}
