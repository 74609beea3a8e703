/*
 * Stand-in for the overlay-socket library's overlay socket, in-process only: the sockets of one
 * JVM with the same OverlayID form one overlay. Each picks a random point as its logical
 * address; its neighbours are its predecessor and successor in the ring of joined members
 * sorted by address; the greatest address is the leader. A message is handed to the target's
 * callback with a hop limit one less.
 */
package hypercast;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.apache.xpath.XPath;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class OverlaySocket implements I_OverlaySocket {
    /** The joined members of each overlay, sorted by address; also the lock of every overlay. */
    private static final Map<String, List<OverlaySocket>> overlays = new HashMap<String, List<OverlaySocket>>();
    private static int created = 0;
    private static final Random random = new Random();

    private final String overlayId;
    private final String geoAddress;
    private final int hopLimit;
    private final String physicalAddress;
    private final I_ReceiveCallback callback;
    private final Address address = new Address(random.nextInt(10000), random.nextInt(10000));
    private final StatsProcessor stats = new StatsProcessor(this, true, true);
    private String statsName;
    private X509Certificate trusted;
    private volatile String name;

    OverlaySocket(HyperCastConfig config, I_ReceiveCallback callback) {
        overlayId = config.getTextAttribute("/Config/Public/OverlayID");
        geoAddress = config.getTextAttribute("/Config/Public/Node/GeoAddress");
        hopLimit = Integer.parseInt(config.getTextAttribute("/Config/Public/HopLimit"));
        this.callback = callback;
        String host;
        try {
            host = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            host = "localhost";
        }
        synchronized (overlays) {
            physicalAddress = host + ":" + (++created);
        }
        stats.addStatsElement("Running", new Value(), 1, 1);
        stats.addStatsElement("OverlayID", new Value(), 1, 1);
        Node node = new Node();
        stats.addStatsElement("Node", node, 1, 1);
        for (String stat : new String[] {"State", "LogicalAddress", "Neighbors", "Name", "GeoAddress", "PhysicalAddress"})
            node.children.addStatsElement(stat, new Value(), 1, 1);
    }

    /** The Node branch of this socket's stats. */
    class Node extends Value {
        final StatsProcessor children = new StatsProcessor(this, true, true);

        public Element[] getStats(Document doc, XPath path) throws HyperCastStatsException {
            return children.getStatsResult(doc, path);
        }

        public Element[] setStats(Document doc, XPath path, Element value) throws HyperCastStatsException {
            return children.setStatsResult(doc, path, value);
        }
    }

    /** One stat of this socket, told apart by its name. */
    class Value extends SimpleStats {
        protected String getStats() {
            switch (statisticsName) {
                case "Running": return Boolean.toString(members().contains(OverlaySocket.this));
                case "OverlayID": return overlayId;
                case "State": return Integer.toString(state());
                case "LogicalAddress": return address.toString();
                case "Neighbors": return neighbors();
                case "Name": return name != null ? name : address.toString();
                case "GeoAddress": return geoAddress;
                default: return physicalAddress;
            }
        }

        protected String setStats(String value) throws HyperCastStatsException {
            if (!"Running".equals(statisticsName))
                throw new HyperCastStatsException("Stat " + statisticsName + " is not writable", 2);
            if (value.equals("true"))
                joinOverlay();
            else if (value.equals("false"))
                leaveOverlay();
            else
                throw new HyperCastStatsException("Running takes true or false, not " + value, 4);
            return value;
        }
    }

    private List<OverlaySocket> members() {
        synchronized (overlays) {
            List<OverlaySocket> members = overlays.get(overlayId);
            if (members == null)
                overlays.put(overlayId, members = new ArrayList<OverlaySocket>());
            return members;
        }
    }

    private int state() {
        synchronized (overlays) {
            List<OverlaySocket> members = members();
            if (!members.contains(this))
                return 0;
            return members.get(members.size() - 1) == this ? 2 : 1;
        }
    }

    private String neighbors() {
        synchronized (overlays) {
            List<OverlaySocket> members = members();
            int i = members.indexOf(this);
            if (i < 0 || members.size() < 2)
                return "";
            OverlaySocket predecessor = members.get((i + members.size() - 1) % members.size());
            OverlaySocket successor = members.get((i + 1) % members.size());
            return predecessor == successor ? predecessor.address.toString()
                    : predecessor.address + " " + successor.address;
        }
    }

    public void joinOverlay() {
        synchronized (overlays) {
            List<OverlaySocket> members = members();
            if (members.contains(this))
                return;
            int i = 0;
            while (i < members.size() && members.get(i).address.compareTo(address) < 0)
                i++;
            members.add(i, this);
        }
    }

    public void leaveOverlay() {
        synchronized (overlays) {
            members().remove(this);
        }
    }

    public I_OverlayMessage createMessage(byte[] payload) {
        return new Message(payload, hopLimit, address);
    }

    public void sendToAll(I_OverlayMessage msg) {
        for (OverlaySocket member : joinedOthers())
            member.deliver(msg);
    }

    public void sendToNode(I_OverlayMessage msg, I_LogicalAddress target) {
        for (OverlaySocket member : joinedOthers())
            if (member.address.equals(target))
                member.deliver(msg);
    }

    private List<OverlaySocket> joinedOthers() {
        synchronized (overlays) {
            List<OverlaySocket> others = new ArrayList<OverlaySocket>(members());
            others.remove(this);
            return others;
        }
    }

    private void deliver(I_OverlayMessage msg) {
        callback.ReceiveCallback(new Message(msg.getPayload(), msg.getHopLimit() - 1, msg.getSourceAddress()));
    }

    public int getHopLimit() {
        return hopLimit;
    }

    public void installTrustedNamingCertificate(X509Certificate certificate) {
        trusted = certificate;
    }

    /** Takes the certificate's subject CN as name once the certificate and the key check out. */
    public void setName(X509Certificate certificate, PrivateKey key) throws GeneralSecurityException {
        if (trusted == null || certificate == null || key == null)
            throw new GeneralSecurityException("A trusted certificate, a certificate and a key are needed");
        certificate.verify(trusted.getPublicKey());
        byte[] challenge = new byte[32];
        new SecureRandom().nextBytes(challenge);
        Signature signature = Signature.getInstance("SHA256with" + key.getAlgorithm());
        signature.initSign(key);
        signature.update(challenge);
        byte[] signed = signature.sign();
        signature.initVerify(certificate);
        signature.update(challenge);
        if (!signature.verify(signed))
            throw new GeneralSecurityException("The key does not belong to the certificate");
        try {
            for (Rdn rdn : new LdapName(certificate.getSubjectX500Principal().getName()).getRdns())
                if (rdn.getType().equalsIgnoreCase("CN"))
                    name = rdn.getValue().toString();
        } catch (InvalidNameException e) {
            throw new GeneralSecurityException("Bad certificate subject: " + e.getMessage());
        }
    }

    public Element[] getStats(Document doc, XPath path) throws HyperCastStatsException {
        return stats.getStatsResult(doc, path);
    }

    public Element[] setStats(Document doc, XPath path, Element value) throws HyperCastStatsException {
        return stats.setStatsResult(doc, path, value);
    }

    public Element[] getReadSchema(Document doc, XPath path) throws HyperCastStatsException {
        return stats.getReadSchemaResult(doc, path);
    }

    public Element[] getWriteSchema(Document doc, XPath path) throws HyperCastStatsException {
        return stats.getWriteSchemaResult(doc, path);
    }

    public String getStatsName() {
        return statsName;
    }

    public void setStatsName(String name) {
        statsName = name;
    }

    /** A logical address: a point, ordered by x then y, printed "x,y". */
    static class Address implements I_LogicalAddress, Comparable<Address> {
        final int x, y;

        Address(int x, int y) {
            this.x = x;
            this.y = y;
        }

        public int compareTo(Address other) {
            return x != other.x ? Integer.compare(x, other.x) : Integer.compare(y, other.y);
        }

        public boolean equals(Object other) {
            return other instanceof Address && compareTo((Address) other) == 0;
        }

        public int hashCode() {
            return 31 * x + y;
        }

        public String toString() {
            return x + "," + y;
        }
    }

    static class Message implements I_OverlayMessage {
        private final byte[] payload;
        private final int hopLimit;
        private final I_LogicalAddress source;

        Message(byte[] payload, int hopLimit, I_LogicalAddress source) {
            this.payload = payload;
            this.hopLimit = hopLimit;
            this.source = source;
        }

        public byte[] getPayload() {
            return payload;
        }

        public int getPayloadLength() {
            return payload.length;
        }

        public int getHopLimit() {
            return hopLimit;
        }

        public I_LogicalAddress getSourceAddress() {
            return source;
        }
    }
}
