// App code (not a library stand-in): the app's small actions by kind, in the shrunk library's package.
// Kind 5 is the app's extractors factory over a TS index (it builds the SampleStreamAdapter); kind 9
// is the audio-attributes event, for which the app's listeners take no callback.
package c0;

import java.util.function.Consumer;

import app.download.SampleStreamAdapter;
import app.download.TsIndex;

public final class TsPlayerAction implements Consumer<Object> {
    public final int kind;
    public final Object value;

    public TsPlayerAction(int kind, Object value) {
        this.kind = kind;
        this.value = value;
    }

    public x.Extractor[] createExtractors() {
        return kind == 5 ? new x.Extractor[] {new SampleStreamAdapter((TsIndex) value)} : new x.Extractor[0];
    }

    @Override
    public void accept(Object listener) {
    }
}
