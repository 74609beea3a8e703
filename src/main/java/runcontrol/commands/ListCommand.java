/*
 * Lists portals known to the monitor, either only the active ones or all of them, followed by a
 * count line. Each portal is printed with its index, logical address and active status. The
 * optional argument selects which index set the monitor supplies. Any other argument fails before
 * anything is printed.
 */
package runcontrol.commands;

import hypercast.I_LogicalAddress;
import hypercast.MonitorAndControl.I_Monitor;

import java.io.BufferedReader;
import java.io.PrintWriter;
import java.util.StringTokenizer;

import runcontrol.CommandFailureException;
import runcontrol.RunControl;
import runcontrol.RunControlCommand;

public final
class ListCommand extends RunControlCommand

/**
Command to list known portals
*/
{
    // ********************************************************************************
    private	RunControl	runControl;

    // ********************************************************************************
    public
	ListCommand (RunControl runControl)
    {
	this.runControl = runControl;
    }

    // ********************************************************************************
    public
    String	name()			{return "list_portals";}

    // ********************************************************************************
    public
    String	parameterDescription()	{return "[all]";}

    // ********************************************************************************
    public
    String	description()		{return "Lists known Portals.";}

    // ********************************************************************************
    public
    String	longDescription()	{return "Lists known Portals. Each Portal is displayed with its non-negative\ninteger index as well as whether the Portal is considered to be Alive\nor Dead. By default, only Alive Portals are displayed, use argument\n\"all\" to see all Portals. ";}

    // ********************************************************************************
    public
    int		minParameters()		{return 0;}

    // ********************************************************************************
    public
    int		maxParameters()		{return 1;}

    // ********************************************************************************
    public void
    action (String commandName, String a, String b, String c, StringTokenizer tokens, BufferedReader input, PrintWriter out, PrintWriter err)
	throws Exception
    {
	I_Monitor	monitor = runControl.getMonitor();
	int[]		indices;

	// An empty string is treated the same as no argument, so both give the active-only listing.
	if (a == null || a.equals ("")) {
	    indices = monitor.getActivePortalIndices();
	}
	else if (a.equals ("all")) {
	    indices = monitor.getAllPortalIndices();
	}
	else {
	    // Unknown options are rejected before any output, so a typo such as "al" prints only the
	    // failure.
	    throw new CommandFailureException ("Unknown option: " + a);
	}

	int counter = 0;

	for (int i = 0; i < indices.length; ++i) {
	    I_LogicalAddress addr = monitor.getPortalAddress (indices[i]);
	    // Status is queried separately for each index rather than inferred from which index set
	    // was chosen.
	    boolean active = monitor.isPortalActive (indices[i]);

		// Example line: "<Portal 3: Address=... Status=Active> "; the address text comes from
		// string concatenation of the address object.
		String s = "<Portal " + indices[i] + ": Address=" + addr + " Status=" + (active ? "Active" : "Inactive") + "> ";

	    // counter ends equal to indices.length and is printed as the trailing "N Portals listed"
	    // line.
	    ++ counter;
	    
	    out.print (s);
	    out.println();
	}

	out.println (counter + " Portals listed");
    }
}
