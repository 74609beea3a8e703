/*
 * Prints the current wall-clock time as milliseconds since the Unix epoch; it takes no arguments
 * and ignores the RunControl passed to its constructor.
 */
package runcontrol.commands;

import java.io.BufferedReader;
import java.io.PrintWriter;
import java.util.StringTokenizer;

import runcontrol.RunControl;
import runcontrol.RunControlCommand;

public final
class MTimeCommand extends RunControlCommand

{
    public
    MTimeCommand (RunControl	unused)
    {
    }

    public
    String	name ()				{return "mtime";}

    public
    String	description ()			{
	return " prints milliseconds since the Epoch";
    }

    public
    String	longDescription ()
    {
	return " prints the number of milliseconds since the Epoch.\n The Epoch occured Jan 1. 1970.";
    }

    public
    String	parameterDescription()
    {
	return "";
    }

    public
    int		minParameters()		{return 0;}

    public
    int		maxParameters()		{return 0;}

    public
    void
    action (String	commandName,
	    String	unused,
	    String	unused1,
	    String	unused2,
	    StringTokenizer	unused3,
	    BufferedReader	unused4,
	    PrintWriter	out,
	    PrintWriter err
	    )
	throws Exception
    {
	// System.currentTimeMillis reads the system clock, so consecutive values can go backwards if
	// that clock is reset.
	out.println (System.currentTimeMillis());
    }
}
