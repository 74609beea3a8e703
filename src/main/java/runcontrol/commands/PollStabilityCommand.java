/*
 * Asks each RunServer that hosts nodes in the current experiment how many of its sockets have
 * stabilized, and prints a tally per server and overall. Under the socket table's lock, action
 * reads the nodes-per-server array. makeMessages then fills the queries and portalIndices fields
 * with one get request per server that has nodes, and sendQueries returns answers in that same
 * order. tabulateResults walks the nodes array again to pair each answer with its server. These
 * steps share the fields, so they must run in this order.
 */
package runcontrol.commands;

import hypercast.HyperCastStatsException;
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
class PollStabilityCommand extends RunControlCommand
{
    private static final boolean	debug = false;
    /**
     * Rebuilt by makeMessages on every call; queries[k] targets portal portalIndices[k].
     */
    private	MonMessage[]	queries;
    private	int[]		portalIndices;
    private	RunControl	runControl;


    public
    PollStabilityCommand (RunControl	runControl)
    {
	this.runControl = runControl;
    }

    public	String	parameterDescription()	{return "";}
    public	String	name()			{return "poll_stability";}
    /**
     * Restricts the command to the protocol named "DT"; a null protocol would throw here.
     */
    public	boolean	validWithProtocol (String protocol) {return protocol.equals ("DT");}
    public	String	description()		{return "Displays the number of stable sockets on each run server for the current experiment.";}
    public	String	longDescription()	{return "Contacts each of the RunServers that are participating in the current experiment to see how many sockets have stabilized.";}
    public	int minParameters()		{return 0;}
    public	int maxParameters()		{return 0;}
    

    public	void
    action (String commandName, String arg1, String arg2, String arg3, StringTokenizer tokens, BufferedReader input, PrintWriter out, PrintWriter err)
	throws Exception
    {
	synchronized (runControl.getSocketStatusTable().getLock())
	{
	    int[]	nodesOnServer = runControl.getSocketStatusTable().getNodesOnServer();

	    makeMessages(nodesOnServer);

	    MonMessage[]	answers = sendQueries();
	    tabulateResults (answers, nodesOnServer, out, err);
	}
    }

    private	void
    tabulateResults (MonMessage[] answers,
		     int[] nodesOnServer,
		     PrintWriter out,
		     PrintWriter err)
	throws HyperCastStatsException
    {
	out.println ("Experiment stability:");

		int totalStable = 0;
		int totalLeaders = 0;
		int totalNodes = 0;
		int totalErrors = 0;
		// next advances only for servers with nodes, matching the compacted order makeMessages
		// used, so answers[next] belongs to server k.
		int next = 0;
		for (int k=0; k<nodesOnServer.length; k++) {
		    if (nodesOnServer[k] > 0) {
			int stable = 0;
			int leaders = 0;
			int errors = 0;
			String stat;
			// A null answer is reported as a timeout and adds zero stable sockets and zero errors
			// for that server.
			if (answers[next] != null) {
			  for (int i = 0; i < answers[next].getStatsCount(); i++) {
				// An error stat is counted and reported, then its value passes through the same
				// parsing as any other stat.
				if (answers[next].isStatError (i)) {
				    err.print ("ERROR from Portal index: " + k + ": " + XmlUtil.getScalarValue (answers[next].getStatValue (i)));
				    errors++;
				}
				stat = XmlUtil.getScalarValue (answers[next].getStatValue (i));
				if (stat.length() > 0) {
				    try {
				    // State 1 counts as stable, and state 2 as both stable and leader; any other
				    // integer is ignored, and empty values are skipped before parsing.
				    int state = Integer.parseInt (stat);
				    switch (state) {
				    case 1: 
					stable++;
					break;
				    case 2: 
					stable++;
					leaders++;
					break;
				    default:
				    }
				    }
				    catch (NumberFormatException ex) {
					err.print ("ERROR from Portal index: " + k + ", state of socket " + i + " is not integer: " + stat);
					errors++;
				    }
				}
			    }
			}
			else {
			    err.print ("Timeout from Portal index: " + k);
			}
			totalLeaders += leaders;
			totalStable += stable;
			totalNodes += nodesOnServer[k];
			totalErrors += errors;
			String l = (leaders > 0 ? " (" + leaders + " leaders)" : "");
			String e = (errors > 0 ? " (" + errors + " errors)" : "");
			// Example: 3 of 4 sockets stable with one leader prints "Portal 2: 3/4 (1 leaders)".
			out.println ("Portal " + k + ": " + stable + "/" + nodesOnServer[k] + l + e);
			next++;
		    }
		}
		// The overall leader note appears only with more than one leader, while the per-server
		// note appears with one.
		String l = (totalLeaders > 1 ? " (" + totalLeaders + " leaders)" : "");
		String e = (totalErrors > 0 ? " (" + totalErrors + " errors)" : "");
		// With 3 stable of 4 nodes the percentage prints as 75.0. If no server has nodes,
		// totalNodes is 0 and the float division prints NaN.
		out.println ("Total: " + totalStable + "/" + totalNodes + "; " + (float)totalStable / totalNodes * 100 + "% stable " + l + e);
    }

    private	MonMessage[]
    sendQueries()
	throws Exception
    {
	MonMessage[]	answers = null;
	CommandRunner	commRunner = runControl.getCommandRunner();

	try {
	    // Unlike the kill command, this call returns answers, and tabulateResults reads them by
	    // the same positions as portalIndices.
	    answers = commRunner.sendQueries (portalIndices, queries);
	}
	catch (NoSuchPortalException ex) {
	    ex.printStackTrace();
	    throw new CommandFailureException ("NoSuchPortalException caught: ", ex);
	}

	return answers;
    }

    private	int
    getParticipatingRunServerCount (int[]	nodesOnServer)
    {
	int result = 0;
	for (int k=0; k<nodesOnServer.length; k++) {
	    if (nodesOnServer[k] > 0) {
		result++;
	    }
	}
	return result;
    }

    private	void
    makeMessages (int[] nodesOnServer)
    {
	// Counting first sizes both arrays exactly, so each slot matches one participating server.
	int		participatingRunServerCount = getParticipatingRunServerCount (nodesOnServer);
	I_Monitor	monitor = runControl.getMonitor();

	queries = new MonMessage [participatingRunServerCount];
	portalIndices = new int [participatingRunServerCount];
	int next = 0;

	for (int k=0; k<nodesOnServer.length; k++) {
	    if (nodesOnServer[k] > 0) {
		portalIndices[next] = k;
		queries[next] = monitor.createGetRequest();
		// XPath positions are 1-based, so a server with 3 nodes gets requests for Socket[1]
		// through Socket[3].
		for (int j = 1; j <= nodesOnServer[k]; j++) {
		    queries[next].addStat (XmlUtil.createXPath ("/Portal/Appl/Socket[" + j + "]/Node/State"));
		}
		next++;
	    }
	}
    }
}
