/*
 * Implements set_value: it parses the portal index, builds a set request for /Portal/Appl/<stat>
 * with the given value, sends it through the RunControl's CommandRunner and prints the reply.
 * Afterwards it has the SocketStatusTable read that portal again, so that list_sockets shows
 * changes such as a new NumOfSockets.
 */
package runcontrol.commands;

import hypercast.MonitorAndControl.MonMessage;
import hypercast.util.XmlUtil;

import java.io.BufferedReader;
import java.io.PrintWriter;
import java.util.StringTokenizer;

import runcontrol.CommandFailureException;
import runcontrol.RunControl;
import runcontrol.RunControlCommand;

public final
class SetValueCommand extends RunControlCommand
{
    private	RunControl	runControl;

    public
    SetValueCommand (RunControl	runControl)
    {
	this.runControl = runControl;
    }

    public	String	name()			{return "set_value";}
    public	String	  description()		{return "sets a stat of one RunServer.";}
    public	String	  longDescription()	{return "Sets the stat /Portal/Appl/<stat> of the RunServer at the given portal index\nto value, e.g. \"set_value 0 NumOfSockets 5\" or \"set_value 0 Socket[1]/Running true\",\nand prints the reply.";}
    public	String	  parameterDescription()	{return "<portal> <stat> <value>";}
    /**
     * RunControl rejects any count but three before action runs, so arg1 to arg3 are never null
     * here.
     */
    public	int minParameters()		{return 3;}
    public	int maxParameters()		{return 3;}

    /**
       Set one stat on one portal.
    */
    public	void
    action (String commandName, String arg1, String arg2, String arg3, StringTokenizer tokens, BufferedReader input, PrintWriter out, PrintWriter err)
	throws Exception
    {
	int		portal;
	try {
	    portal = Integer.parseInt (arg1);
	}
	catch (NumberFormatException ex) {
	    // A non-integer index such as "x" becomes a CommandFailureException that keeps the cause,
	    // and the shell prints just its message.
	    throw new CommandFailureException ("Portal index is not an integer: " + arg1, ex);
	}

	MonMessage	query = runControl.getMonitor().createSetRequest();
	// The stat name goes into both the XPath and getXmlValue, e.g. "Socket[1]/Running true" sets
	// /Portal/Appl/Socket[1]/Running.
	query.addStat (XmlUtil.createXPath ("/Portal/Appl/" + arg2), XmlUtil.getXmlValue (query.getDocument(), arg2, arg3));

	MonMessage	reply = runControl.getCommandRunner().sendQuery (portal, query);

	// A RunServer told to KillApp ends before it replies, so no reply is reported, not failed.
	if (reply == null) {
	    out.println ("No reply from portal " + portal);
	    return;
	}
	// The request holds one stat, so only reply stat 0 is checked; an error reply fails with the
	// reply's own text after the portal number.
	if (reply.isStatError (0)) {
	    throw new CommandFailureException ("Portal " + portal + ": " + XmlUtil.getScalarValue (reply.getStatValue (0)));
	}
	out.println ("Portal " + portal + ": " + arg2 + " = " + XmlUtil.getScalarValue (reply.getStatValue (0)));

	// The stat may change the sockets the table counts, so the table reads this portal again.
	runControl.getSocketStatusTable().sync (portal);
    }
}
