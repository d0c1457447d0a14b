// Stand-in for a piece of the outside media library (shrunk and renamed): the skip-silence event;
// the app's listeners take no such callback.
package j;

import java.util.function.Consumer;

public final class w_2 implements Consumer<Object> {
    public final boolean a;

    public w_2(boolean skipSilenceEnabled) {
        a = skipSilenceEnabled;
    }

    @Override
    public void accept(Object listener) {
    }
}
