// App code (not a library stand-in): the app's small actions by kind, in the library's shrunk naming.
// Kind 5 is the app's extractors factory over a TS index (it builds the SampleStreamAdapter); kind 9
// is the audio-attributes event, for which the app's listeners take no callback.
package c0;

import java.util.function.Consumer;

import app.download.SampleStreamAdapter;
import app.download.TsIndex;

public final class a_2 implements Consumer<Object> {
    public final int a;
    public final Object b;

    public a_2(int kind, Object value) {
        a = kind;
        b = value;
    }

    /** createExtractors */
    public x.Extractor[] a() {
        return a == 5 ? new x.Extractor[] {new SampleStreamAdapter((TsIndex) b)} : new x.Extractor[0];
    }

    @Override
    public void accept(Object listener) {
    }
}
