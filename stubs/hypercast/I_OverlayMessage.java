/* Stand-in for the overlay-socket library: a message carried by the overlay. */
package hypercast;

public interface I_OverlayMessage {
    byte[] getPayload();

    int getPayloadLength();

    int getHopLimit();

    I_LogicalAddress getSourceAddress();
}
