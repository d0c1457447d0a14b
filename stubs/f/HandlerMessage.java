// Stand-in for a piece of the outside media library (Media3's HandlerWrapper.Message, shrunk and
// renamed).
package f;

import android.os.Message;

public final class HandlerMessage {
    public Message message;

    public void sendToTarget() {
        Message message = this.message;
        this.message = null;
        message.sendToTarget();
    }
}
