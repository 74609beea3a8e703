/*
 * Starts a set of HyperCast overlay sockets and exposes them, plus a few control values, through
 * one monitor-and-control portal. main installs the BC security provider, builds the certificate
 * and key factories, parses the command line and hands the settings to the constructor, which
 * builds the socket configuration, a shared StatsProcessor and a SocketTable. run then optionally
 * joins every socket to the overlay before opening the portal. Remote reads and writes reach the
 * stats elements registered with the StatsProcessor, which can resize the table, report the time,
 * stop the process or give sockets certified names loaded from DER files.
 */
package runserver;

import hypercast.HyperCastConfig;
import hypercast.HyperCastStatsException;
import hypercast.I_OverlaySocket;
import hypercast.I_ReceiveCallback;
import hypercast.I_Stats;
import hypercast.MonitorAndControl.I_Portal;
import hypercast.NotificationHandler;
import hypercast.SimpleStats;
import hypercast.StatsProcessor;
import hypercast.util.XmlUtil;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.xpath.XPath;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The runServer class will start a list of sockets, create their portals,
 * and then hand them to a singled portal server socket which is
 * created by RunServer
 */

public class RunServer implements I_Stats, Runnable {
    protected final static boolean debug = false;

    // configuration used for creating the experimental sockets
    protected HyperCastConfig config = null;

    /**
     * Single processor shared by the application-level stats and every socket in the table, so one
     * portal query can reach all of them.
     */
    private StatsProcessor statsProcessor;
    /**
     * Created in the constructor; the stats element classes read and resize it from portal
     * requests.
     */
    private SocketTable socketTable;

    public static int FILE_BLOCK_SIZE = 8192;
    public static final int MIN_BYTES_PER_FILE_BLOCK = 9;
    public static int NUM_OF_PINGS = 30;
    public static int DELAY_BETWEEN_PINGS = 50;


    //  ------------------------------
    private final int initialSocketCount;
    /**
     * When true, run calls joinOverlay on every initial socket before the portal opens.
     */
    private final boolean startSocketsAutomatically;
    private final String portalConfigurationFilename;
    private final String socketConfigurationFilename;
    /**
     * Overrides joined with "&" by main and passed with the socket configuration filename to
     * HyperCastConfig.createConfig.
     */
    private final String configurationOverrides;


    /**
     * Assigned only in run, so KillApp can close it only after run has opened it.
     */
    protected I_Portal portal;

    public static void main(String[] args) {
        /* Process Arguments */
        int initialSocketCount = 1;
        boolean startSocketsAutomatically = false; // default value
        String portalConfigurationFilename = "RunServerSocket.xml";
        String socketConfigurationFilename = "hypercast.xml";

        Vector configurationOverrides = new Vector();
        // The factories below ask for provider "BC" by name, so it must be registered first; it is
        // inserted at position 2 only when absent.
        if (Security.getProvider("BC") == null)
            Security.insertProviderAt(new org.bouncycastle.jce.provider.BouncyCastleProvider(), 2);
            
        // Both factories are static and used later by SetName; any failure here ends the process
        // with status 1 before arguments are parsed.
        try {
            certificateFactory = CertificateFactory.getInstance(certificateFormat, "BC");
            keyFactory = KeyFactory.getInstance(asymmetricEncryptionAlgorithm, "BC");
            
            
        } catch (CertificateException e) {
            System.err.println("Could not instanciate CertificateFactory ("+certificateFormat+")\n"+e);
            System.exit(1);
        } catch (NoSuchAlgorithmException e) {
            System.err.println("Could not instanciate KeyFactory ("+asymmetricEncryptionAlgorithm+")\n"+e);
            System.exit(1);
        } catch (NoSuchProviderException e) {
            System.err.println("Could not instanciate "+certificateFormat+" certificate factory, or "+asymmetricEncryptionAlgorithm+" key factory, provider BC unknown: "+e);
            System.exit(1);
        }

        // Options that take a value pre-increment index inside the length check, so index then
        // points at the value; when no value follows, usage is called and the process exits.
        for (int index = 0; index < args.length; index++) {
            if (args[index].equals("-ns")) {
                if (args.length < ++index + 1)
                    usage();
                try {
                    initialSocketCount = Integer.parseInt(args[index]);
                    if (initialSocketCount <= 0)
                        throw new NumberFormatException();
                } catch (NumberFormatException e) {
                    System.err.println("Bad argument for number of socket (-ns): " + args[index]);
                    usage();
                }
            } else if (args[index].equals("-start"))
                startSocketsAutomatically = true;

            else if (args[index].equals("-nostart"))
                startSocketsAutomatically = false;

            else if (args[index].equals("-pc")) {
                if (args.length < ++index + 1)
                    usage();
                portalConfigurationFilename = args[index];
            } else if (args[index].equals("-sc")) {
                if (args.length < ++index + 1)
                    usage();
                socketConfigurationFilename = args[index];
            } else if (args[index].startsWith("-o")) {
                if (args.length < ++index + 1)
                    usage();
                configurationOverrides.add(args[index]);
            }
            else if (args[index].equals("-cryptoDir")) {
                if (args.length < ++index + 1)
                    usage();
                cryptoBaseDir = args[index];
            }
            else if (args[index].equals("-h") || args[index].equals("-help"))
                usage();
            else
                usage();
        }

        // Organize config overrides.
        //  note that we don't have a check as the type for each entry.
        //  we just merge all valid config overrides into a single string
        //  that is then passed to the RunServer.
        StringBuffer configurationOverrideBuffer = new StringBuffer();
        // Trims each override and joins them with "&" and no trailing separator; for example "a=1"
        // and " b=2 " become "a=1&b=2", and no overrides give an empty string.
        for (int index = 0; index < configurationOverrides.size(); index++) {
            configurationOverrideBuffer.append(((String) configurationOverrides.get(index)).trim());
            configurationOverrideBuffer.append((index == configurationOverrides.size() - 1) ? "" : "&");
        }

        RunServer runServer = new RunServer(initialSocketCount,
                startSocketsAutomatically,
                portalConfigurationFilename,
                socketConfigurationFilename,
                configurationOverrideBuffer.toString());

        // The server work runs on a separate thread named "Run Server"; main returns once it is
        // started.
        Thread runServerThread = new Thread(runServer, "Run Server");
        runServerThread.start();
    }

    /**
     * Prints the help text and always ends the process with status 1, so callers in main never
     * continue past it.
     */
    private static void usage() {
        System.err.println("usage:\njava runserver.RunServer [-ns <number of sockets>] [-nostart|-start]:\n" +
                "               [-pc <portal config filename>] [-sc <socket config filename>]\n" +
                "\n" +
                "-help:  Display this message\n" +
                "-h:     Display this message\n" +
                "-ns number of sockets:  The number of experimental sockets created by RunServer\n" +
                "-nostart | -start:      Whether or not to automatically start (call joinOverlay)\n" +
                "                        at RunServer start time. (Default is nostart)\n" +
                "-pc portal config file: The config filename for portal's socket\n" +
                "-sc socket config file: The config filename for experimental sockets\n");
        System.exit(1);
    }

    /**
     * Order matters: the configuration must exist before the table creates sockets from it, and
     * the StatsProcessor must exist before each new socket is registered with it.
     */
    public RunServer(int initialSocketCount,
                     boolean startSocketsAutomatically,
                     String portalConfigurationFilename,
                     String socketConfigurationFilename,
                     String configurationOverrides) {
        this.initialSocketCount = initialSocketCount;
        this.startSocketsAutomatically = startSocketsAutomatically;
        this.portalConfigurationFilename = portalConfigurationFilename;
        this.socketConfigurationFilename = socketConfigurationFilename;
        this.configurationOverrides = configurationOverrides;

        // Sets the name later given to createPortal in run.
        setStatsName("Appl");

        createOverlayAndConfig(this.socketConfigurationFilename,
                this.configurationOverrides);

        // Currently, make this simple: All socket share the same StatsProcessor
        statsProcessor = new StatsProcessor(this, true, true);

        // create socket table and fill it with initial number of sockets
        socketTable = new SocketTable(this.initialSocketCount, config, statsProcessor);

        // Adds the four application-level elements after the table has already registered its
        // "Socket" entries.
        initStatisticsStructure();
    }

    /**
     * Sockets are joined before the portal exists, so nothing can reach them remotely during
     * joining.
     */
    public void run() {
        if (startSocketsAutomatically)
            socketTable.startAllSockets();

        // The portal is built from a separate configuration file and receives this object as its
        // I_Stats root, so portal requests arrive at getStats and setStats.
        portal = HyperCastConfig.createConfig(portalConfigurationFilename).createPortal(this, statisticsName);
        portal.openPortal();
    }

    private void createOverlayAndConfig(String socketConfigurationFilename,
                                        String configurationOverrides) {
        // Loads the socket configuration with the merged overrides, then sets four private
        // attributes (keystore password, private key alias, private key password and group key)
        // that sockets created from this config will see.
        config = HyperCastConfig.createConfig(socketConfigurationFilename, configurationOverrides);
        config.setPrivateTextAttribute(XmlUtil.createXPath("/Private/KeyStorePassword"), "KEYSTORE_PASSWORD");
        config.setPrivateTextAttribute(XmlUtil.createXPath("/Private/PrivateKeyAlias"), "testpair");
        config.setPrivateTextAttribute(XmlUtil.createXPath("/Private/PrivateKeyPassword"), "PRIVATE_KEY_PASSWORD");
        config.setPrivateTextAttribute(XmlUtil.createXPath("/Private/GroupKey"), "GROUP_KEY_16BYTE");
    }

    /**
     * Each name registered here becomes a path the portal can read or write, served by the
     * matching inner class.
     */
    private void initStatisticsStructure() {
        statsProcessor.addStatsElement("NumOfSockets", new SocketNumQuery(), 1, 1);
        statsProcessor.addStatsElement("CurrentTime", new CurrentTime(), 1, 1);
        statsProcessor.addStatsElement("KillApp", new KillApp(), 1, 1);
        statsProcessor.addStatsElement("SetName", new SetName(), 1, 1);
    }

    /**
     * Write-only control value: writing it can end the whole process.
     */
    class KillApp extends SimpleStats {
        protected String getStats() {
            return null;
        }

        protected String setStats(String statsValue) throws HyperCastStatsException {
            // Only the exact string "true" acts; any other value is returned unchanged and nothing
            // happens.
            if (statsValue.equals("true")) {
                try {
                    System.out.println("Closing Portal...");
                    portal.closePortal();
                } finally {
                    // exit even if closing the portal fails
                    System.exit(0);
                }
            }
            return statsValue;
        }

        /**
         * Writes are typed as boolean in the schema given to portal clients.
         */
        public Element[] getWriteSchema(Document doc, XPath statsPath) throws HyperCastStatsException {
            return XmlUtil.createSchemaElement(doc, statisticsName, "xsd:Boolean", null, null);
        }
    }

    /**
     * Gives sockets certified names by loading a certificate and private key per name and
     * installing the CA certificate as the trusted naming root.
     */
    class SetName extends SimpleStats {
        protected String getStats() {
            return null;
        }

        /**
         * Two input forms: "<index>:<name>" names one socket, while "n0,n1,..." gives the name at
         * position i to socket i.
         */
        protected String setStats(String statsValue) throws HyperCastStatsException {
        	String currentName = null;
        	try {
        		String cryptoDir = cryptoBaseDir+"/grm/crypto";
            	// The CA certificate is read on every write, before the input is parsed; if it
            	// cannot be read the write fails with code 5.
            	X509Certificate caCert = readX509Certificate(cryptoDir+"/cert-CA-HC.der", certificateFactory);
            	if (statsValue.indexOf(":") != -1) {
            		StringTokenizer tk = new StringTokenizer(statsValue, ":");
            		// Exactly two tokens are required; "2:abc" names socket 2 "abc", while "2:a:b"
            		// yields three tokens and is rejected with code 6.
            		if (tk.countTokens() == 2) {
            			try {
                			int index = Integer.parseInt(tk.nextToken());
                			currentName = tk.nextToken();
                			// With cryptoDir "d/grm/crypto" and name "abc1" the certificate path
                			// is "d/grm/crypto/ab/cert-abc1.der" and the key path
                			// "d/grm/crypto/ab/privkey-abc1.der".
                			String certifiedName = cryptoFileName(cryptoDir, "cert-", currentName);
                			String privKeyName = cryptoFileName(cryptoDir, "privkey-", currentName);
                			X509Certificate cert = readX509Certificate(certifiedName, certificateFactory);
                			PrivateKey key = readPrivateKey(privKeyName, keyFactory);
                			System.err.println("RunServer SetName index: " + index + " string: " + currentName + 
                					" cert filename: "+ certifiedName + " key filename: "+ privKeyName + 
                					" cert: "+ ((cert == null) ? "null" : "not null")+
                					" key: "+ ((key == null) ? "null" : "not null"));
                			// The trusted CA certificate is installed before setName so the socket
                			// can check the new certificate against it.
                			socketTable.get(index).installTrustedNamingCertificate(caCert);
                			socketTable.get(index).setName(cert, key);
                			return statsValue;
            			} catch (NumberFormatException nfe) {
            				throw new HyperCastStatsException(
            				       "Format of set name for individually addressed socket is <socket index>:<name>: " + nfe, 
            				       6);
            			}
            		}
            		else {
            			throw new HyperCastStatsException(
            			       "Format of set name for individually addressed socket is <socket index>:<name>: " + statsValue, 
            			       6);
            		}
            	}
            	else {
            		// Names are applied in order from socket 0; if there are more names than
            		// sockets, get throws and the names already applied stay in place.
            		int index = 0;
            		StringTokenizer tk = new StringTokenizer(statsValue, ",");
            		while (tk.hasMoreTokens()) {
            			currentName = tk.nextToken();
            			String certifiedName = cryptoFileName(cryptoDir, "cert-", currentName);
            			String privKeyName = cryptoFileName(cryptoDir, "privkey-", currentName);
            			X509Certificate cert = readX509Certificate(certifiedName, certificateFactory);
            			PrivateKey key = readPrivateKey(privKeyName, keyFactory);
            			socketTable.get(index).installTrustedNamingCertificate(caCert);
            			socketTable.get(index).setName(cert, key);
            			index++;
                	}
                	return "RunServer SetName: " + statsValue;
            	}
        	} catch (Exception e) {
        		String errorMsg = "Exception caught while setting name ("+currentName+", All names: "+statsValue+"): "+e;
        		System.err.println(errorMsg);
        		throw new HyperCastStatsException(
        			errorMsg, 5);
        	}
        }

        public Element[] getWriteSchema(Document doc, XPath statsPath) throws HyperCastStatsException {
            return XmlUtil.createSchemaElement(doc, statisticsName, "xsd:String", null, null);
        }
    }

    /**
     * Reading gives the current table size; writing resizes the table to the given count.
     */
    class SocketNumQuery extends SimpleStats {
        protected String getStats() {
            return Integer.toString(socketTable.size());
        }

        protected String setStats(String inputString) throws HyperCastStatsException {
            //TODO: Needs to add parameter checking
            int newSocketCount = Integer.parseInt(inputString);
            // Zero is accepted and removes every socket; negative counts are rejected with code 4
            // before the table is touched.
            if (newSocketCount < 0)
                throw new HyperCastStatsException("Number of sockets must not be negative: " + inputString, 4);
            socketTable.setSocketCount(newSocketCount);
            return inputString;
        }

        public Element[] getReadSchema(Document doc, XPath statsPath) throws HyperCastStatsException {
            return XmlUtil.createSchemaElement(doc, statisticsName, "xsd:Integer", null, null);
        }

        public Element[] getWriteSchema(Document doc, XPath statsPath) throws HyperCastStatsException {
            return XmlUtil.createSchemaElement(doc, statisticsName, "xsd:Integer", null, null);
        }
    }

    /**
     * Read-only value giving the server clock in milliseconds since the epoch.
     */
    class CurrentTime extends SimpleStats {
        protected String getStats() {
            return Long.toString(System.currentTimeMillis());
        }

        /**
         * Any write is refused with code 2.
         */
        protected String setStats(String inputString) throws HyperCastStatsException {
            // Don't allow client to set the StatsValue of this return
            throw new HyperCastStatsException(statisticsName, 2);
        }

        public Element[] getReadSchema(Document doc, XPath statsPath) throws HyperCastStatsException {
            return XmlUtil.createSchemaElement(doc, statisticsName, "xsd:Long", null, null);
        }
    }

    /**
     * The four I_Stats methods pass the portal's XPath straight to the shared StatsProcessor,
     * which picks the registered element that matches it.
     */
    public Element[] getStats(Document resultDoc, XPath xpath) throws HyperCastStatsException {
        return statsProcessor.getStatsResult(resultDoc, xpath);
    }

    public Element[] setStats(Document resultDoc, XPath xpath, Element value) throws HyperCastStatsException {
        return statsProcessor.setStatsResult(resultDoc, xpath, value);
    }

    public Element[] getReadSchema(Document root, XPath xpath) throws HyperCastStatsException {
        return statsProcessor.getReadSchemaResult(root, xpath);
    }

    public Element[] getWriteSchema(Document root, XPath xpath) throws HyperCastStatsException {
        return statsProcessor.getWriteSchemaResult(root, xpath);
    }

    private String statisticsName = null;

    public String getStatsName() {
        return statisticsName;
    }

    public void setStatsName(String statisticsName) {
        this.statisticsName = statisticsName;
    }

    /**
     * Shared static callback, used only by the no-argument createSocket.
     */
    protected static final I_ReceiveCallback nullCallback = new NullCallback();

    /*
     * SocketTable is a mechanism to store all the sockets currently in use by the application.
     * It is conceptually a list of I_OverlaySockets and starts with the initial number of sockets.
     */
    class SocketTable {
        /**
         * Starts empty so that the first setSocketCount from the constructor takes the growing
         * branch and creates every initial socket.
         */
        private I_OverlaySocket[] socketTable = new I_OverlaySocket[0];
        private HyperCastConfig config;
        StatsProcessor statsProcessor = null;
        /**
         * All sockets are registered under this one name, so the portal addresses them as a series
         * of "Socket" elements.
         */
        String statsName = "Socket";

        public SocketTable(int socketCount, HyperCastConfig config, StatsProcessor statsProcessor) {
            super();
            this.config = config;
            this.statsProcessor = statsProcessor;
            setSocketCount(socketCount);
        }

        /**
         * An index outside 0..size()-1 throws ArrayIndexOutOfBoundsException.
         */
        public synchronized I_OverlaySocket get(int index) {
            return socketTable[index];
        }

        public synchronized int size() {
            return socketTable.length;
        }

        /**
         * Joins every socket in index order; sockets added later by setSocketCount are not joined
         * by this call.
         */
        public synchronized void startAllSockets() {
            for (int i = 0; i < socketTable.length; i++) {
                socketTable[i].joinOverlay();
            }
        }

        /*
         * setRunningSocketSeries(x, y, true): join sockets [x, y]
         * setRunningSocketSeries(x, y, false): leave sockets [x, y]
         */
        public synchronized void setRunningSocketSeries(int start, int stop, boolean joinTheOverlay) {
            // The range is inclusive at both ends; when start is greater than stop and both are in
            // bounds, neither loop runs.
            if (start < 0 || stop >= size())
                throw new IndexOutOfBoundsException(
                        "Range [" + start + ", " + stop + "] is out of range "
                                + "for SocketTable with " + size() + " entries");

            if (joinTheOverlay) {
                for (int i = start; i <= stop; i++)
                    socketTable[i].joinOverlay();
            } else {
                for (int i = start; i <= stop; i++)
                    socketTable[i].leaveOverlay();
            }
        }

        /*
         * After this call, the socket table size is completely determined by the parameter
         */
        public synchronized void setSocketCount(int newSocketCount) {
            // Shrinking keeps the lowest indexes; going from 3 to 1 copies entry 0, then handles
            // entry 2 and then entry 1, each removed from the StatsProcessor and then told to
            // leave the overlay.
            if (newSocketCount < socketTable.length) {
                I_OverlaySocket[] newSocketTable = new I_OverlaySocket[newSocketCount];
                System.arraycopy(socketTable, 0, newSocketTable, 0, newSocketCount);
                for (int i = socketTable.length - 1; i >= newSocketCount; i--) {
                    statsProcessor.removeStatsElement(socketTable[i]);
                    socketTable[i].leaveOverlay();
                }
                socketTable = newSocketTable;
            } else if (newSocketCount > socketTable.length) {
                I_OverlaySocket[] newSocketTable = new I_OverlaySocket[newSocketCount];
                System.arraycopy(socketTable, 0, newSocketTable, 0, socketTable.length);

                for (int i = socketTable.length; i < newSocketCount; i++) {
                    // Sockets created by resizing get a SilentNullCallback, not the shared
                    // nullCallback.
                    I_OverlaySocket newSocket = createSocket(new SilentNullCallback());
                    newSocketTable[i] = newSocket;
                    addNewTableEntryToStatsProcessor(newSocket);
                }
                socketTable = newSocketTable;
            }// else: Old number of socket == new number ==> No use to do anything
        }

        private I_OverlaySocket createSocket(I_ReceiveCallback callback) {
            return config.createOverlaySocket(callback,
                    new NotificationHandler());
        }

        private I_OverlaySocket createSocket() {
            return config.createOverlaySocket(nullCallback,
                    new NotificationHandler());
        }

        private void addNewTableEntryToStatsProcessor(I_OverlaySocket socket) {
            // Registers the socket under the shared "Socket" name; the 0 and -1 arguments are
            // passed through to the StatsProcessor as they stand.
            statsProcessor.addStatsElement(statsName, socket, 0, -1);
        }

        private void removeAllTableEntryInStatsProcessor() {
            statsProcessor.removeAllStatsElement(statsName);
        }
    }
    
    
    private static CertificateFactory certificateFactory;
    private static KeyFactory keyFactory;
    private static String certificateFormat = "X.509";
    private static String asymmetricEncryptionAlgorithm = "RSA";
    /**
     * Set only by the -cryptoDir option; SetName builds its crypto directory from it.
     */
    private static String cryptoBaseDir;

    /**
     * Builds "<cryptoDir>/<first two characters of name>/<prefix><name>.der"; a name shorter than
     * two characters makes substring throw.
     */
    private static String cryptoFileName(String cryptoDir, String prefix, String name) throws IOException {
        String fileName = cryptoDir+"/"+name.substring(0,2)+"/"+prefix+name+".der";
        // Both paths are made canonical so that ".." segments and links are resolved before the
        // prefix check.
        String basePath = new File(cryptoDir).getCanonicalPath();
        String filePath = new File(fileName).getCanonicalPath();
        // The trailing separator makes the check need a real child path, so a sibling such as
        // "cryptoX" does not pass for "crypto"; any name that resolves outside cryptoDir raises
        // IOException.
        if (!filePath.startsWith(basePath + File.separator))
            throw new IOException("Name does not denote a file in " + cryptoDir + ": " + name);
        return fileName;
    }
    
/**
 * Reads the whole file as PKCS#8 bytes and builds the key with the given factory; every read or
 * parse error is printed and then turned into InvalidKeySpecException, so the method never returns
 * null.
 */
private static java.security.PrivateKey readPrivateKey(String filename, KeyFactory keyFactory) throws java.security.spec.InvalidKeySpecException {
	java.security.PrivateKey privateKey = null;
	try {
		java.io.FileInputStream fis = new java.io.FileInputStream(filename);
        DataInputStream dis = new DataInputStream(fis);
        // The buffer is sized from available() and then filled completely with readFully.
        byte[] keyBytes = new byte[dis.available()];
        dis.readFully(keyBytes);
        dis.close();
		privateKey = keyFactory.generatePrivate(new java.security.spec.PKCS8EncodedKeySpec(keyBytes));
	}
	catch (java.io.FileNotFoundException fe) {
		System.err.println(fe);
	}
	catch (java.io.IOException ioe) {
	 	System.err.println(ioe);
	 }
	catch (java.security.spec.InvalidKeySpecException ike){
		System.err.println(ike);
   	}

	// an unreadable key is an error, not a null key
	if (privateKey == null) throw new java.security.spec.InvalidKeySpecException("Could not read private key " + filename);
	return(privateKey);
}


/**
 * Same pattern as readPrivateKey: reads the file fully, parses it as one certificate, prints any
 * failure and then throws CertificateException, so callers never receive null.
 */
private static X509Certificate readX509Certificate(String filename, CertificateFactory certFactory) throws CertificateException {
	X509Certificate cert = null;
	try {
		FileInputStream fis = new FileInputStream(filename);
        DataInputStream dis = new DataInputStream(fis);
        byte[] certBytes = new byte[dis.available()];
        dis.readFully(certBytes);
        dis.close();
        cert = (X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(certBytes));
	}
	catch (FileNotFoundException fe) {
		System.err.println(fe);
	}
	catch (IOException ioe) {
		System.err.println(ioe);
	}
	catch (CertificateException ce) {
		System.err.println(ce);
	}

	// an unreadable certificate is an error, not a null certificate
	if (cert == null) throw new CertificateException("Could not read certificate " + filename);
	return(cert);
}


}
