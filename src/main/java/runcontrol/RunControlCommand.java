/*
 * Base of the prompt's commands: a subclass supplies a name, help texts and an allowed argument
 * count range, and overrides one of the two action methods. RunControl always calls the
 * eight-argument form. By default it gathers its arguments into an array and calls the
 * five-argument form, which by default throws, so a subclass that overrides neither fails only
 * when run.
 */
package runcontrol;

import java.io.BufferedReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.StringTokenizer;

/*
 * A command typed at the RunControl prompt. RunControl checks the argument count against
 * minParameters and maxParameters and then calls the 8-argument action.
 */
public abstract class RunControlCommand {
	public abstract String name();
	
	public abstract String description();
	
	public abstract String longDescription();
	
	public abstract String parameterDescription();
	
	public abstract int minParameters();
	
	public abstract int maxParameters();
	
	/**
	 * Returning true registers the command under every protocol; a subclass overrides this to be
	 * left out for some.
	 */
	public boolean validWithProtocol(String protocol) {
		return true;
	}
	
	/*
	 * arg1 to arg3 are the first three arguments (null where missing) and tokens holds the rest.
	 * By default they are gathered into one array for the 5-argument action.
	 */
	public void action(String commandName, String arg1, String arg2, String arg3, StringTokenizer tokens,
			BufferedReader input, PrintWriter out, PrintWriter err) throws Exception {
		ArrayList<String> args = new ArrayList<String>();
		if (arg1 != null) args.add(arg1);
		if (arg2 != null) args.add(arg2);
		if (arg3 != null) args.add(arg3);
		while (tokens != null && tokens.hasMoreTokens()) args.add(tokens.nextToken());
		action(commandName, args.toArray(new String[args.size()]), input, out, err);
	}
	
	public void action(String commandName, String[] args, BufferedReader in, PrintWriter out, PrintWriter err)
			throws Exception {
		throw new UnsupportedOperationException("Command " + name() + " has no action");
	}
}
