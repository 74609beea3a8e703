/*
 * Prints help text taken from the command map held by RunControl. With no argument, action lists
 * every registered command, sorted by name, with its parameter summary and short description. With
 * one argument, it prints that command's parameter summary and long description. Both paths read
 * the map from getCommands each time they run.
 */
package runcontrol.commands;

import java.io.BufferedReader;
import java.io.PrintWriter;
import java.util.StringTokenizer;
import java.util.TreeSet;

import runcontrol.RunControl;
import runcontrol.RunControlCommand;

public final
class HelpCommand extends RunControlCommand
{
    // ********************************************************************************
    private RunControl	runControl;

    // ********************************************************************************
    public
    HelpCommand (RunControl	runControl)
    {
	this.runControl = runControl;
    }


    // ********************************************************************************
    public
    String	parameterDescription ()	{return " [command]";}
    public
    String	name ()			{return "help";}
    public
    String	description ()		{return "without argument, lists all commands; with argument, describes command.";}
    public
    String	longDescription ()	{return "Provides help.\nWithout any argument, the command prints out a list of all commands.\nWith a command name as an argument, \nit prints the long description of that command.";}
    public
    int		maxParameters ()	{return 1;}
    public
    int		minParameters ()	{return 0;}

    // ********************************************************************************
    public	void
    action (String commandName,
	    String arg1,
	    String arg2,
	    String arg3,
	    StringTokenizer tokens,
	    BufferedReader	input,
	    PrintWriter	out,
	    PrintWriter err
	    )
	throws
	Exception
    {
	// minParameters 0 and maxParameters 1 allow at most one argument, so arg1 alone picks the
	// mode.
	if (arg1 == null) {
	    listCommands (out);
	}
	else {
	    printLongHelp (arg1, out);
	}
    }

    // ********************************************************************************
    private	void
    listCommands (PrintWriter	out)
    {
	// Copying the keys into a TreeSet sorts the listing alphabetically, whatever order the map
	// itself iterates in.
	for (String name : new TreeSet <String> (runControl.getCommands().keySet())) {
	    RunControlCommand command = runControl.getCommands().get (name);
	    // Each line reads "name params - description"; a parameterDescription that begins with a
	    // space, such as " [command]", produces a double space.
	    out.println (name + " " + command.parameterDescription() + " - " + command.description());
	}
    }

    // ********************************************************************************
    private	void
    printLongHelp (String	name,
		   PrintWriter	out
		   )
    {
	RunControlCommand command = runControl.getCommands().get (name);
	// An unknown name raises IllegalArgumentException instead of printing anything, leaving the
	// caller to report it.
	if (command == null) {
	    throw new IllegalArgumentException ("No command with name \"" + name + "\"");
	}

	out.println (name + " " + command.parameterDescription());
	out.println (command.longDescription());
    }
}
