/*
 * Ends the session by throwing an Exception with the message "quit" instead of returning normally;
 * it takes no arguments.
 */
package runcontrol.commands;

import java.io.BufferedReader;
import java.io.PrintWriter;
import java.util.StringTokenizer;

import runcontrol.RunControl;
import runcontrol.RunControlCommand;

public final
class QuitCommand extends RunControlCommand

{
    public
    QuitCommand (RunControl	unused)
    {
    }

    public
    String	description ()			{
	return "quits.";
    }

    public
    String	longDescription ()
    {
	return "Causes the program to exit.";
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
    String	name ()				{return "quit";}

    public
    void
    action (String	commandName,
	    String	unused,
	    String	unused1,
	    String	unused2,
	    StringTokenizer	unused3,
	    BufferedReader	unused4,
	    PrintWriter	unused5,
	    PrintWriter err)
	throws Exception
    {
	// RunScriptCommand absorbs only an exception whose message is "break", so a quit inside a
	// script also propagates out of the script.
	throw new Exception ("quit");
    }
}
