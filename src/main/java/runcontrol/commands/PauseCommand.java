/*
 * Echoes any arguments as one line, or a default prompt when there are none. It then blocks until
 * one line is read from the command's input stream, which lets a script stop for the user.
 */
package runcontrol.commands;

import java.io.BufferedReader;
import java.io.PrintWriter;
import java.util.StringTokenizer;

import runcontrol.RunControl;
import runcontrol.RunControlCommand;

public final
class PauseCommand extends RunControlCommand

{
    public
    PauseCommand (RunControl	unused)
    {
    }

    public
    String	name ()				{return "pause";}

    public
    String	parameterDescription()
    {
	return " [text] [text] [text] [...] ";
    }

    public
    String	description ()			{
	return " echos text and waits for return";
    }

    public
    String	longDescription ()
    {
	return " prints out text and waits for the user to hit return.";
    }

    public
    int		minParameters()		{return 0;}

    public
    int		maxParameters()		{return Integer.MAX_VALUE;}

    public
    void
    action (String	commandName,
	    String	arg1,
	    String	arg2,
	    String	arg3,
	    StringTokenizer	tokens,
	    BufferedReader	input,
	    PrintWriter	out,
	    PrintWriter err
	    )
	throws Exception

    {
	
	// Words print in the order arg1, arg2, arg3, then the remaining tokens, each followed by a
	// space; tokens are read only when arg1 is present.
	if (arg1 != null) {
	    out.print (arg1 + " ");
	    if (arg2 != null) {
		out.print (arg2 + " ");
	    }
	    if (arg3 != null) {
		out.print (arg3 + " ");
	    }
	    while (tokens.hasMoreElements()) {
		out.print (tokens.nextToken() + " ");
	    }
	    out.println();
	}
	else {
	    out.println ("Hit Enter to continue.");
	}

	// The line read is discarded; at end of input readLine returns null at once, so the pause does
	// not block.
	input.readLine();
    }
}
