/* Stand-in for the overlay-socket library: an overlay socket, which is also a stats element. */
package hypercast;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

public interface I_OverlaySocket extends I_Stats {
    void joinOverlay();

    void leaveOverlay();

    I_OverlayMessage createMessage(byte[] payload);

    void sendToAll(I_OverlayMessage msg);

    void sendToNode(I_OverlayMessage msg, I_LogicalAddress address);

    int getHopLimit();

    void installTrustedNamingCertificate(X509Certificate certificate);

    void setName(X509Certificate certificate, PrivateKey key) throws GeneralSecurityException;
}
