/* Stand-in for the overlay-socket library: receives the messages delivered to a socket. */
package hypercast;

public interface I_ReceiveCallback {
    void ReceiveCallback(I_OverlayMessage msg);
}
