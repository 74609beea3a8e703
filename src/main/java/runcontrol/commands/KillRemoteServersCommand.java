/*
 * Sends a kill request to every portal the monitor reports as active, without collecting replies.
 * A first pass builds a boolean mask over the portal count, and a second pass compacts the active
 * positions into livePortals. It then builds one set request per live portal, each setting
 * /Portal/Appl/KillApp to true. Both parallel arrays go to the CommandRunner's unblocked send.
 */
package runcontrol.commands;

import hypercast.MonitorAndControl.I_Monitor;
import hypercast.MonitorAndControl.MonMessage;
import hypercast.MonitorAndControl.NoSuchPortalException;
import hypercast.util.XmlUtil;

import java.io.BufferedReader;
import java.io.PrintWriter;
import java.util.StringTokenizer;

import runcontrol.CommandFailureException;
import runcontrol.CommandRunner;
import runcontrol.RunControl;
import runcontrol.RunControlCommand;

public final
class KillRemoteServersCommand extends RunControlCommand
{
    private	RunControl	runControl;

   public
    KillRemoteServersCommand (RunControl	runControl)
    {
	this.runControl = runControl;
    }

    public	String	name()			{return "kill_remote_servers";}
    public	String	  description()		{return "stops all RunServers.";}
    public	String	  longDescription()	{return "This command sends kill messages causing all connected (alive) RunServers to halt.";}
    public	String	  parameterDescription()	{return "";}
    public	int minParameters()		{return 0;}
    public	int maxParameters()		{return 0;}
    
    /**
       Kill all the servers.
    */
    public	void
    action (String commandName, String arg1, String arg2, String arg3, StringTokenizer tokens, BufferedReader input, PrintWriter out, PrintWriter err)
	throws Exception
    {
	I_Monitor		monitor = runControl.getMonitor();
	CommandRunner	commRunner = runControl.getCommandRunner();

	int[]		allPortals = monitor.getAllPortalIndices();
	int		liveCount = 0;

	// enabled[i] records whether position i is active; its length matches the number of indices
	// returned by getAllPortalIndices.
	final boolean	enabled[] = new boolean [allPortals.length];
	for (int i = 0; i < enabled.length; ++i) {
	    if (monitor.isPortalActive(i)) {
		++ liveCount;
		enabled[i] = true;
	    }
	    else {
		enabled[i] = false;
	    }
	}

	// The second pass compacts the mask: with positions 0 and 2 of 3 active, livePortals becomes
	// {0, 2} and liveCount is 2.
	int[]		livePortals = new int [liveCount];
	int		index = 0;

	for (int i = 0; i < enabled.length; ++i) {
	    if (enabled[i]) {
		livePortals[index++] = i;
	    }
	}

	// queries[k] is paired with livePortals[k], so both arrays must keep the same length and
	// order.
	MonMessage[]	queries = new MonMessage [liveCount];

	for (int i = 0; i < queries.length; ++i) {
	    queries[i] = monitor.createSetRequest();
	    queries[i].addStat (XmlUtil.createXPath ("/Portal/Appl/KillApp"), XmlUtil.getXmlValue (XmlUtil.createDocument(), "/Portal/Appl/KillApp", "true"));
	}

	err.println ("Killing " + liveCount + " servers.");

	try {
	    // Nothing is read back from this send, so the count printed above is the number of
	    // requests sent, not of servers confirmed stopped.
	    commRunner.sendUnblockedQueries (livePortals, queries);
	}
	catch (NoSuchPortalException ex) {
	    // The stack trace goes to standard error before the failure is rethrown as
	    // CommandFailureException carrying the original cause.
	    ex.printStackTrace();
	    throw new CommandFailureException ("NoSuchPortalException caught", ex);
	}
    }
}
