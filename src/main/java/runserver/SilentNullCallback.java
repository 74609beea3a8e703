/*
 * Receive callback that discards every overlay message without replying or logging.
 */
package runserver;

import hypercast.I_OverlayMessage;
import hypercast.I_ReceiveCallback;

class SilentNullCallback implements I_ReceiveCallback {
    public void ReceiveCallback(I_OverlayMessage msg) { }
}
