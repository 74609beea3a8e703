package runserver;

import hypercast.I_OverlayMessage;
import hypercast.I_ReceiveCallback;

/**
 * Takes overlay messages without handling them and only reports each one's payload size and source
 * on standard error.
 */
class NullCallback implements I_ReceiveCallback {
    public void ReceiveCallback(I_OverlayMessage msg) {
        System.err.println("NullCallback received a message of " + msg.getPayloadLength() + " bytes from " + msg.getSourceAddress());
    }
}
