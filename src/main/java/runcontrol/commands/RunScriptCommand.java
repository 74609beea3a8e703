/*
 * Runs a text file of commands through RunControl.processCommand one line at a time, echoing each
 * line first. Lines are trimmed and blank ones dropped. Placeholders %1, %2, %3 and up are
 * replaced by the arguments that follow the file name.
 */
package runcontrol.commands;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.PrintWriter;
import java.util.StringTokenizer;
import java.util.Vector;

import runcontrol.RunControl;
import runcontrol.RunControlCommand;

public final class RunScriptCommand extends RunControlCommand
{
	RunControl		rc;

	public RunScriptCommand(RunControl rc)
	{
		this.rc = rc;
	}

	public final String parameterDescription()
	{
		return " scriptfile [args...]";
	}

	public final String name()
	{
		return "run";
	}

	public final String description()
	{
		return "Run a script file";
	}

	public final String longDescription()
	{
		return "Run a script file containing a list of commands. DOS style parameter symbol is supported";
	}

	public final int minParameters()
	{
		return 1;
	}

	public final int maxParameters()
	{
		return 10;
	}

	public final void action(String commandName, String arg1, String arg2,
			String arg3, StringTokenizer tokens, BufferedReader in, PrintWriter out,
			PrintWriter err) throws Exception
	{
		out.println("Run script file: " + arg1);

		// If the file cannot be read, the error is printed and an array is still returned, so a
		// missing file runs no lines instead of failing.
		String[] script = readScriptFile(arg1, err);

		try
		{
			if (tokens != null)
			{
				// Tokens after arg3 map to %3, %4 and so on; for "run s.txt a b c", a fills %1, b
				// fills %2 and c fills %3.
				int n = 3;

				while (tokens.hasMoreElements())
				{
					String token = tokens.nextToken();
					String arg = "%" + n;

					for (int i = 0; i < script.length; i++)
						script[i] = script[i].replace(arg, token);

					n++;
				}
			}

			for (int i = 0; i < script.length; i++)
			{
				// %1 and %2 are substituted after the higher placeholders, so when enough
				// arguments are given, %10 is already replaced before %1 could match its prefix.
				if (arg2 != null)
					script[i] = script[i].replace("%1", arg2);

				if (arg3 != null)
					script[i] = script[i].replace("%2", arg3);

				out.println(script[i]);
				// A failing nested command stops the remaining lines unless its exception message
				// is exactly "break", which ends the script quietly.
				rc.processCommand(script[i], in, out, err);
				out.println("\n");
			}
		}
		catch (Exception ex)
		{
			if (!"break".equals(ex.getMessage()))
				throw ex;
		}
	}

	private String[] readScriptFile(String fileName, PrintWriter err)
	{

		Vector lines = new Vector();

		BufferedReader in = null;
		try
		{
			in = new BufferedReader(new FileReader(fileName));

			String line = in.readLine();

			while (line != null)
			{
				// Trimming before the emptiness check also drops lines made only of whitespace.
				line = line.trim();

				if (!line.equals(""))
					lines.addElement(line);

				line = in.readLine();
			}
		}
		catch (Exception ex)
		{
			err.println("Can't read from " + fileName + " : " + ex.toString());
		}
		finally
		{
			try
			{
				if (in != null) in.close();
			}
			catch (Exception ex) {}
		}

		String[] script = new String[lines.size()];

		for (int k = 0; k < script.length; k++)
			script[k] = (String) lines.elementAt(k);

		return script;
	}
}
