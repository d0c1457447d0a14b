// Stand-in for a piece of the outside media library (shrunk and renamed): the skip-silence event;
// the app's listeners take no such callback.
package j;

import java.util.function.Consumer;

public final class SkipSilenceChangedEvent implements Consumer<Object> {
    public final boolean a;

    public SkipSilenceChangedEvent(boolean skipSilenceEnabled) {
        a = skipSilenceEnabled;
    }

    @Override
    public void accept(Object listener) {
    }
}
