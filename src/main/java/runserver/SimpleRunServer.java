/*
 * Serves application statistics remotely. It builds a StatsProcessor holding its own statistics
 * plus any registered socket statistics, then opens a portal from a HyperCast configuration so
 * they can be read and written. The I_Stats methods all delegate to the processor. The inner
 * statistic classes read the outer object's socket count, portal and statistics name.
 * initStatisticsStructure must run before addSocket, which registers into the processor.
 */
package runserver;

import hypercast.HyperCastConfig;
import hypercast.HyperCastStatsException;
import hypercast.I_Stats;
import hypercast.MonitorAndControl.I_Portal;
import hypercast.SimpleStats;
import hypercast.StatsProcessor;
import hypercast.util.XmlUtil;

import java.util.Vector;

import org.apache.xpath.XPath;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SimpleRunServer implements I_Stats {
    /**
     * Created in initStatisticsStructure; every I_Stats call and socket registration goes through
     * it.
     */
    private StatsProcessor statsProcessor;
    /**
     * Null until setStatsName is called; the inner classes use it when building schemas and
     * exceptions.
     */
    private String statisticsName = null;
    private I_Portal portal;
    /**
     * Kept equal to sockets.size() by addSocket and removeSocket, and reported by SocketNumQuery.
     */
    private int numOfSockets = 0;
    private Vector sockets = new Vector();

    /**
     * only calls the other constructor...
     * @param configFileName configuration file...
     */
    public SimpleRunServer(String configFileName) {
	this(configFileName, null);
    }

    /**
     * Creates a new <code>SimpleRunServer</code> instance.
     *
     * @param configFileName a <code>String</code> value
     * @param socketStats an overlay socket's statistics
     */
    public SimpleRunServer(String configFileName, I_Stats socketStats) {
	numOfSockets = 0;

	// Must come before addSocket and before the portal opens, because both rely on statsProcessor
	// existing.
	initStatisticsStructure();

	// make the stats behave slightly differently:
	// there will be a couple of member in socketStats mixed with the other ones...
	addSocket( socketStats );

	// The portal is opened last, once every statistic it may serve is registered, with this object
	// passed as the statistics source under the name Appl.
	HyperCastConfig hyperCastConfig = HyperCastConfig.createConfig(configFileName);
	portal = hyperCastConfig.createPortal(this, "Appl");
	portal.openPortal();
    }

    public void addSocket( I_Stats socketStats ) {
	// Null is ignored, and the identity check makes adding the same object twice a no-op, so
	// numOfSockets never counts one object twice.
	if( socketStats == null ) {
	    return;
	}
	for( int i = 0; i < sockets.size(); i++ ) {
	    if( sockets.elementAt(i) == socketStats ) {
		return;
	    }
	}
	sockets.addElement(socketStats);
	numOfSockets++;
	statsProcessor.addStatsElement("Socket", socketStats, 0, -1);
    }

    public void removeSocket( I_Stats socketStats ) {
	if( socketStats == null ) {
	    return;
	}
	// Removes only the first identical entry; an object that was never added changes nothing.
	for( int i = 0; i < sockets.size(); i++ ) {
	    if( sockets.elementAt(i) == socketStats ) {
		sockets.removeElementAt(i);
		statsProcessor.removeStatsElement(socketStats);
		numOfSockets--;
		break;
	    }
	}
    }

    /**
     * Registers the application's own statistics elements.
     */
    private void initStatisticsStructure() {
	statsProcessor = new StatsProcessor(this, true, true);

	statsProcessor.addStatsElement("NumOfSockets", new SocketNumQuery(), 1, 1);
	statsProcessor.addStatsElement("CurrentTime", new CurrentTime(), 1, 1);
	statsProcessor.addStatsElement("KillApp", new KillApp(), 1, 1);
    }


    /**
     * Writable statistic that closes the portal and exits when set to "true".
     */
    class KillApp extends SimpleStats {

	/**
	 * Write-only: reading returns null.
	 */
	protected String getStats(){
	    return null;
	}

	protected String setStats(String val) throws HyperCastStatsException {
	    // Any value other than true is returned without effect.
	    if(val.equals("true")){
		try {
		    // close the portal...
		    System.out.println("Closing Portal...");
		    portal.closePortal();
		}finally{
		    System.exit(0);
		}
	    }
	    return val;
	}

	public Element[] getWriteSchema( Document theDoc, XPath xpath ) throws HyperCastStatsException{
	    return XmlUtil.createSchemaElement(theDoc, statisticsName, "xsd:Boolean", null, null);
	}	
    }	


    /**
     * Read-only statistic holding the number of registered sockets.
     */
    class SocketNumQuery extends SimpleStats {

	protected String getStats(){
	    return Integer.toString(numOfSockets);
	}

	/**
	 * Every write is rejected with an exception.
	 */
	protected String setStats(String val) throws HyperCastStatsException {
	    throw new HyperCastStatsException(statisticsName, 2);
	}

	public Element[] getReadSchema( Document theDoc, XPath xpath ) throws HyperCastStatsException{
	    return XmlUtil.createSchemaElement(theDoc, statisticsName, "xsd:Integer", null, null);
	}	
    }	

    /**
     * Read-only statistic holding the current time in milliseconds.
     */
    class CurrentTime extends SimpleStats {

	protected String getStats(){
	    return Long.toString(System.currentTimeMillis());
	}

	/**
	 * Every write is rejected with an exception, so the time can only be read.
	 */
	protected String setStats(String val) throws HyperCastStatsException {
	    throw new HyperCastStatsException(statisticsName, 2);
	}

	public Element[] getReadSchema( Document theDoc, XPath xpath ) throws HyperCastStatsException{
	    return XmlUtil.createSchemaElement(theDoc, statisticsName, "xsd:Long", null, null);
	}	
    }

    //implementation of I_Stats interface

    /**
     * delegate the job to the statisticsProcessor
     */
    public Element[] getStats(Document xmlDoc, XPath xpath) throws HyperCastStatsException {
	return statsProcessor.getStatsResult(xmlDoc, xpath);
    }
    
    /**
     * delegate the job to the statisticsProcessor
     */
    public Element[] setStats(Document xmlDoc, XPath xpath, Element valueElem) throws HyperCastStatsException {
	return statsProcessor.setStatsResult(xmlDoc, xpath, valueElem);
    }
    
    public Element[] getReadSchema(Document theDoc, XPath xpath) throws HyperCastStatsException {
	return statsProcessor.getReadSchemaResult(theDoc, xpath);
    }
    
    public Element[] getWriteSchema(Document theDoc, XPath xpath) throws HyperCastStatsException {
	return statsProcessor.getWriteSchemaResult(theDoc, xpath);
    }
    
    public String getStatsName() {
	return statisticsName;
    }
    
    public void setStatsName(String statsName) {
	statisticsName = statsName;
    }
}// SimpleRunServer
