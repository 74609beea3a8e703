/*
 * Runs RunServer (on a thread or in a child JVM) and SimpleRunServer, each opening a portal to one
 * shared I_Monitor on a loopback port. The tests read and write stats under /Portal/Appl with
 * monitor get and set requests. startMonitor writes a portal config that points at the port and a
 * monitor config that listens on it; every server started later uses portalConfig. The monitor
 * numbers portals in arrival order, so awaitPortal compares the index count before and after a
 * start. All tests share the monitor and its portals, and the last test compacts and renumbers
 * them.
 */
package runserver;

import static org.junit.Assert.*;

import hypercast.ByteArrayUtility;
import hypercast.HyperCastConfig;
import hypercast.MonitorAndControl.I_Monitor;
import hypercast.MonitorAndControl.MonMessage;
import hypercast.NotificationHandler;
import hypercast.I_OverlaySocket;
import hypercast.util.XmlUtil;

import java.io.File;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.BeforeClass;
import org.junit.Test;

/** RunServer and SimpleRunServer serving their stats through a portal to a monitor on loopback. */
public class RunServerTest {
    /**
     * Temporary folder for the config files and the crypto tree used by -cryptoDir.
     */
    static File dir;
    static String portalConfig;
    static I_Monitor monitor;

    @BeforeClass
    public static void startMonitor() throws Exception {
        // Binding port 0 gets a free port number from the OS; the socket is closed so the monitor
        // can bind that number.
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        dir = Files.createTempDirectory("runserver").toFile();
        // The portal needs Host and Port to connect; the monitor config below only needs Port,
        // since it listens.
        portalConfig = write("portal.xml", "<Config><Public><Monitor><Host>localhost</Host><Port>" + port + "</Port></Monitor></Public></Config>");
        monitor = HyperCastConfig.createConfig(write("monitor.xml",
                "<Config><Public><Monitor><Port>" + port + "</Port></Monitor></Public></Config>")).createMonitor();
    }

    static String write(String name, String text) throws Exception {
        return write(name, text.getBytes("UTF-8"));
    }

    static String write(String name, byte[] bytes) throws Exception {
        File f = new File(dir, name);
        // Creates parent folders, so names such as grm/crypto/a1/cert-a1.der get their subfolders.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), bytes);
        // Returns the path so the file can be passed as a config or key argument.
        return f.getPath();
    }

    /** Waits until one more portal than before has reached the monitor and returns its index. */
    static int awaitPortal(int before) throws Exception {
        // Polls every 50 ms for up to 100 rounds, about 5 s in all.
        for (int i = 0; i < 100 && monitor.getAllPortalIndices().length == before; i++)
            Thread.sleep(50);
        assertEquals(before + 1, monitor.getAllPortalIndices().length);
        // The new portal takes the next index, which equals the old count: with portals 0..2
        // known, it is 3.
        return before;
    }

    static int startServer(int sockets, boolean start, String overrides) throws Exception {
        // The count is taken before the start so a fast portal is not missed.
        int before = monitor.getAllPortalIndices().length;
        // The RunServer runs in this JVM on its own thread, which is never joined.
        new Thread(new RunServer(sockets, start, portalConfig, "hypercast.xml", overrides)).start();
        return awaitPortal(before);
    }

    static Process startChild(String... args) throws Exception {
        // The child uses the same java binary and class path as the test, with runserver.RunServer
        // as its main class and args after it.
        String[] command = new String[args.length + 4];
        command[0] = System.getProperty("java.home") + "/bin/java";
        command[1] = "-cp";
        command[2] = System.getProperty("java.class.path");
        command[3] = "runserver.RunServer";
        System.arraycopy(args, 0, command, 4, args.length);
        // Stderr is merged into stdout so a usage message can be read from one stream.
        return new ProcessBuilder(command).redirectErrorStream(true).start();
    }

    static MonMessage get(int portal, String... stats) throws Exception {
        MonMessage request = monitor.createGetRequest();
        for (String stat : stats)
            request.addStat(XmlUtil.createXPath("/Portal/Appl/" + stat));
        // A timeout gives null, which text() then cannot read.
        return monitor.sendMessage(portal, request, 5000);
    }

    static MonMessage set(int portal, String stat, String value) throws Exception {
        MonMessage request = monitor.createSetRequest();
        // XmlUtil.getXmlValue wraps the value in an element built from the stat name, carried in
        // the set request.
        request.addStat(XmlUtil.createXPath("/Portal/Appl/" + stat), XmlUtil.getXmlValue(XmlUtil.createDocument(), stat, value));
        return monitor.sendMessage(portal, request, 5000);
    }

    /** The value of the single stat asked for, or "ERROR: message". */
    static String read(int portal, String stat) throws Exception {
        return text(get(portal, stat), 0);
    }

    static String text(MonMessage reply, int i) throws Exception {
        // An error stat's text is prefixed, for example "ERROR: No such stat: Socket[2]".
        return (reply.isStatError(i) ? "ERROR: " : "") + XmlUtil.getScalarValue(reply.getStatValue(i));
    }

    @Test
    public void startedServerServesItsStatsWithOverrides() throws Exception {
        // The overrides are two XPath=value pairs joined by '&', applied to every socket's config.
        int p = startServer(3, true, "/Config/Public/Node/GeoAddress=10,50&/Config/Public/OverlayID=started");
        MonMessage reply = get(p, "NumOfSockets", "Socket[1]/Node/GeoAddress", "Socket[3]/Running", "Socket[2]/OverlayID", "CurrentTime");
        assertEquals("3", text(reply, 0));
        assertEquals("10,50", text(reply, 1));
        assertEquals("true", text(reply, 2));
        assertEquals("started", text(reply, 3));
        // CurrentTime must be within a minute of the test's own clock.
        assertTrue(Math.abs(Long.parseLong(text(reply, 4)) - System.currentTimeMillis()) < 60000);
        assertTrue(read(p, "Socket[1]/Node/GeoAddress").startsWith("10,50"));
        assertTrue(monitor.isPortalActive(p));
    }

    @Test
    public void nostartLeavesSocketsOutOfTheOverlay() throws Exception {
        // With start false, sockets exist but have not joined: Running is false, State is 0 and
        // there are no neighbors.
        int p = startServer(2, false, "/Config/Public/OverlayID=nostart");
        assertEquals("false", read(p, "Socket[2]/Running"));
        assertEquals("0", read(p, "Socket[1]/Node/State"));
        assertEquals("", read(p, "Socket[1]/Node/Neighbors"));
    }

    @Test
    public void numOfSocketsGrowsAndShrinksTheSocketTable() throws Exception {
        int p = startServer(2, false, "/Config/Public/OverlayID=resize");
        // The set reply echoes the new value, and the added sockets are not running.
        assertEquals("5", text(set(p, "NumOfSockets", "5"), 0));
        assertEquals("false", read(p, "Socket[5]/Running"));
        set(p, "NumOfSockets", "1");
        assertEquals("1", read(p, "NumOfSockets"));
        // Shrinking to 1 removes sockets 2 and up, so their paths answer an error naming
        // Socket[2].
        assertEquals("ERROR: No such stat: Socket[2]", read(p, "Socket[2]/Running"));
    }

    @Test
    public void runningJoinsAndLeavesTheOverlay() throws Exception {
        int p = startServer(3, false, "/Config/Public/OverlayID=ring");
        set(p, "Socket[1]/Running", "true");
        // A socket joining alone is expected to reach State 2, the state the loop below counts
        // exactly once among three.
        assertEquals("2", read(p, "Socket[1]/Node/State"));
        set(p, "Socket[2]/Running", "true");
        set(p, "Socket[3]/Running", "true");
        String[] address = new String[4];
        int leaders = 0;
        for (int k = 1; k <= 3; k++) {
            address[k] = read(p, "Socket[" + k + "]/Node/LogicalAddress");
            if (read(p, "Socket[" + k + "]/Node/State").equals("2"))
                leaders++;
        }
        assertEquals(1, leaders);
        String neighbors = read(p, "Socket[1]/Node/Neighbors");
        // Socket 1's neighbor text must contain both other sockets' logical addresses.
        assertTrue(neighbors, neighbors.contains(address[2]) && neighbors.contains(address[3]));
        set(p, "Socket[3]/Running", "false");
        assertEquals("0", read(p, "Socket[3]/Node/State"));
        // After socket 3 leaves, its State is back to 0 and socket 1's only neighbor is socket 2.
        assertEquals(address[2], read(p, "Socket[1]/Node/Neighbors"));
        // A socket with no set name is named by its logical address.
        assertEquals(address[1], read(p, "Socket[1]/Node/Name"));
    }

    @Test
    public void badPathsAndValuesAnswerErrors() throws Exception {
        int p = startServer(1, false, "/Config/Public/OverlayID=errors");
        // One request mixes an unknown stat, a non-numeric index, an unknown node stat and KillApp
        // read as a get; the bad stats must not spoil the valid Running stat at index 4.
        MonMessage reply = get(p, "NoSuchStat", "Socket[x]/Running", "Socket[1]/Node/Nope", "KillApp", "Socket[1]/Running");
        assertEquals("ERROR: No such stat: NoSuchStat", text(reply, 0));
        assertTrue(reply.isStatError(1) && reply.isStatError(2) && reply.isStatError(3));
        assertEquals("false", text(reply, 4));
        // CurrentTime and Node/State reject writes, and Running rejects a value that is not a
        // boolean.
        assertTrue(set(p, "CurrentTime", "5").isStatError(0));
        assertTrue(set(p, "Socket[1]/Running", "maybe").isStatError(0));
        assertTrue(set(p, "Socket[1]/Node/State", "1").isStatError(0));
    }

    @Test
    public void killAppEndsTheProcess() throws Exception {
        int before = monitor.getAllPortalIndices().length;
        // A separate process, because KillApp ends the whole JVM.
        Process child = startChild("-ns", "1", "-pc", portalConfig);
        int p = awaitPortal(before);
        // The process ends before answering, so sendMessage gives null.
        assertNull(set(p, "KillApp", "true"));
        assertEquals(0, child.waitFor());
        assertFalse(monitor.isPortalActive(p));
    }

    @Test
    public void badArgumentsPrintTheUsage() throws Exception {
        for (String[] args : new String[][] {{"-ns", "0"}, {"-ns", "x"}, {"-bogus"}}) {
            Process child = startChild(args);
            // All output is read until end of stream before waitFor, so a full pipe cannot stall
            // the child.
            String output = new String(child.getInputStream().readAllBytes());
            // Each bad argument set (zero sockets, a non-number, an unknown flag) must end with
            // exit code 1.
            assertEquals(1, child.waitFor());
            assertTrue(output, output.contains("usage:"));
        }
    }

    @Test
    public void setNameNamesSocketsWithCertifiedKeys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair ca = generator.generateKeyPair();
        // A self-signed CA certificate is placed in the layout the server is expected to read
        // under -cryptoDir.
        write("grm/crypto/cert-CA-HC.der", certificate("CA", ca, ca).getEncoded());
        KeyPair stranger = generator.generateKeyPair();
        for (String name : new String[] {"a1", "b2", "c3", "d4"}) {
            KeyPair pair = generator.generateKeyPair();
            // Each name gets a subfolder from its first two characters: "a1" goes in
            // grm/crypto/a1/.
            String sub = "grm/crypto/" + name.substring(0, 2) + "/";
            // c3's certificate names CN=CA as issuer but is signed by an unrelated key, so
            // checking it against the CA must fail.
            write(sub + "cert-" + name + ".der", certificate(name, pair, name.equals("c3") ? stranger : ca).getEncoded());
            write(sub + "privkey-" + name + ".der", pair.getPrivate().getEncoded());
        }
        // Overwrites d4's key with plain text, so its certificate reads but its key does not.
        write("grm/crypto/d4/privkey-d4.der", "not a key");
        int before = monitor.getAllPortalIndices().length;
        Process child = startChild("-ns", "3", "-pc", portalConfig, "-cryptoDir", dir.getPath(), "-o", "/Config/Public/OverlayID=named");
        try {
            int p = awaitPortal(before);
            // A comma list names sockets 1 and 2 in order.
            assertFalse(set(p, "SetName", "a1,b2").isStatError(0));
            assertEquals("a1", read(p, "Socket[1]/Node/Name"));
            assertEquals("b2", read(p, "Socket[2]/Node/Name"));
            // "2:a1" names Socket[3], so the prefix counts sockets from 0.
            assertFalse(set(p, "SetName", "2:a1").isStatError(0));
            assertEquals("a1", read(p, "Socket[3]/Node/Name"));
            assertTrue(set(p, "SetName", "x:a1").isStatError(0));
            // zz9 has no files at all, so reading its certificate fails first.
            assertTrue(text(set(p, "SetName", "zz9"), 0).contains("Could not read certificate"));
            assertTrue(text(set(p, "SetName", "d4"), 0).contains("Could not read private key"));
            assertTrue(text(set(p, "SetName", "c3"), 0).contains("verify"));
        } finally {
            // The child would keep running otherwise, so it is ended even when an assertion fails.
            child.destroy();
        }
    }

    @Test
    public void fileBlocksKeepTheirFirstArrivalAndOutOfRangeNumbersAreDropped() throws Exception {
        HyperCastConfig config = HyperCastConfig.createConfig("hypercast.xml", "/Config/Public/OverlayID=blocks");
        RunServerCallback callback = new RunServerCallback();
        I_OverlaySocket receiver = config.createOverlaySocket(callback, new NotificationHandler());
        // The callback is set up after the socket is made, because making the socket needs the
        // callback first.
        callback.setSocket(receiver);
        I_OverlaySocket sender = config.createOverlaySocket(new SilentNullCallback(), new NotificationHandler());
        receiver.joinOverlay();
        sender.joinOverlay();
        sender.sendToAll(sender.createMessage(fileBlock(0, 0)));
        long first = callback.getReceiveTimeOfNthBlock(0, 0);
        // A wait of 20 ms, so an overwritten arrival time would differ from the first.
        Thread.sleep(20);
        sender.sendToAll(sender.createMessage(fileBlock(0, 0)));
        // The repeat of block (0, 0) keeps its first time and counts as one duplicate of file
        // block 0.
        assertEquals(first, callback.getReceiveTimeOfNthBlock(0, 0));
        assertEquals(1, callback.getNumOfDuplicates(0));
        // A sequence number or file block ID of Integer.MAX_VALUE - 1 is dropped: block 0 still
        // has one arrival, and the unknown block reports -1.
        sender.sendToAll(sender.createMessage(fileBlock(0, Integer.MAX_VALUE - 1)));
        sender.sendToAll(sender.createMessage(fileBlock(Integer.MAX_VALUE - 1, 0)));
        assertEquals(1, callback.getNumOfArrivals(0));
        assertEquals(-1, callback.getNumOfArrivals(Integer.MAX_VALUE - 1));
    }

    static byte[] fileBlock(int fileBlockID, int msgSeqNo) {
        // The payload is 9 bytes: a type byte, then two 4-byte big-endian integers at offsets 1
        // and 5; fileBlock(1, 2) holds bytes 0,0,0,1 then 0,0,0,2.
        byte[] payload = new byte[9];
        payload[0] = RunServerCallback.FILE_BLOCK;
        System.arraycopy(ByteArrayUtility.toByteArray(fileBlockID), 0, payload, 1, 4);
        System.arraycopy(ByteArrayUtility.toByteArray(msgSeqNo), 0, payload, 5, 4);
        return payload;
    }

    static X509Certificate certificate(String name, KeyPair subject, KeyPair issuer) throws Exception {
        // When issuer and subject are the same, the certificate is self-signed under its own CN;
        // otherwise the issuer name is CN=CA, whichever key signs.
        X500Principal issuerName = new X500Principal(issuer == subject ? "CN=" + name : "CN=CA");
        // The serial comes from nanoTime, the certificate is valid for 86,400,000 ms (one day)
        // from now, and it is signed SHA256withRSA with the issuer's private key.
        return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(issuerName,
                BigInteger.valueOf(System.nanoTime()), new Date(), new Date(System.currentTimeMillis() + 86400000L),
                new X500Principal("CN=" + name), subject.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(issuer.getPrivate())));
    }

    @Test
    public void simpleRunServerServesTheSocketsItIsHanded() throws Exception {
        HyperCastConfig config = HyperCastConfig.createConfig("hypercast.xml", "/Config/Public/OverlayID=simple");
        I_OverlaySocket socket = config.createOverlaySocket(new SilentNullCallback(), new NotificationHandler());
        socket.joinOverlay();
        int before = monitor.getAllPortalIndices().length;
        // The constructor opens the portal, so the new portal is awaited only after it.
        SimpleRunServer server = new SimpleRunServer(portalConfig, socket);
        int p = awaitPortal(before);
        assertEquals("true", read(p, "Socket[1]/Running"));
        I_OverlaySocket second = config.createOverlaySocket(new SilentNullCallback(), new NotificationHandler());
        server.addSocket(second);
        // Adding the same socket twice counts once, giving 2.
        server.addSocket(second);
        assertEquals("2", read(p, "NumOfSockets"));
        // The second socket never joined, so it reports false.
        assertEquals("false", read(p, "Socket[2]/Running"));
        // Removing the first socket moves the second one up to Socket[1].
        server.removeSocket(socket);
        assertEquals("1", read(p, "NumOfSockets"));
        assertEquals("false", read(p, "Socket[1]/Running"));
        // A SimpleRunServer only serves the sockets it is handed, so NumOfSockets cannot be
        // written.
        assertTrue(set(p, "NumOfSockets", "4").isStatError(0));
    }

    @Test
    public void monitorRenumbersPortalsOnClearAndCompact() throws Exception {
        // An in-process portal that stays alive through the renumbering below.
        startServer(1, false, "/Config/Public/OverlayID=renumber");
        int before = monitor.getAllPortalIndices().length;
        Process child = startChild("-ns", "2", "-pc", portalConfig);
        int p = awaitPortal(before);
        // SIGSTOP freezes the child while its TCP connection stays open.
        new ProcessBuilder("kill", "-STOP", Long.toString(child.pid())).start().waitFor();
        // a stop reaches the threads one by one: wait until none of them can still answer
        for (File task : new File("/proc/" + child.pid() + "/task").listFiles())
            while (task.exists() && !Files.readString(new File(task, "stat").toPath()).matches("(?s).*\\) [Tt] .*"))
                Thread.sleep(10);
        MonMessage request = monitor.createGetRequest();
        request.addStat(XmlUtil.createXPath("/Portal/Appl/NumOfSockets"));
        // The short timeout gives null, yet the portal still counts as active because its
        // connection is open.
        assertNull(monitor.sendMessage(p, request, 300));
        assertTrue(monitor.isPortalActive(p));
        // After the kill, the test polls up to about 5 s for the monitor to mark the portal
        // inactive.
        child.destroyForcibly().waitFor();
        for (int i = 0; i < 100 && monitor.isPortalActive(p); i++)
            Thread.sleep(50);
        // Compacting drops inactive portals, so all indices are active and there are no more than
        // before the child came.
        monitor.compactPortalList();
        int alive = monitor.getAllPortalIndices().length;
        assertEquals(alive, monitor.getActivePortalIndices().length);
        assertTrue(alive <= before);
        // Clearing forgets every portal; the connected ones reconnect, and the loop waits until
        // they are all back.
        monitor.clearPortalList();
        assertEquals(0, monitor.getAllPortalIndices().length);
        for (int i = 0; i < 100 && monitor.getActivePortalIndices().length < alive; i++)
            Thread.sleep(50);
        assertEquals(alive, monitor.getAllPortalIndices().length);
        // The renumbered portals 0..alive-1 must each answer.
        for (int i = 0; i < alive; i++)
            assertNotNull(get(i, "NumOfSockets"));
    }
}
