/*
 * Builds the controller from a config file: a monitor that RunServer portals connect to, a
 * CommandRunner that queries them with the configured timeout, a SocketStatusTable, and a
 * name-keyed map of the commands valid for the configured protocol. main reads lines from standard
 * input and hands each one to processCommand. processCommand finds the command by its first token,
 * checks the argument count, points the socket table's writers at the caller's and runs the
 * command's action. A failing command throws; main prints the message and prompts again, and it
 * stops at end of input or on an exception whose message is "quit".
 */
package runcontrol;

import hypercast.HyperCastConfig;
import hypercast.MonitorAndControl.I_Monitor;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import runcontrol.commands.HelpCommand;
import runcontrol.commands.KillRemoteServersCommand;
import runcontrol.commands.ListCommand;
import runcontrol.commands.ListSocketsCommand;
import runcontrol.commands.MTimeCommand;
import runcontrol.commands.PauseCommand;
import runcontrol.commands.PollStabilityCommand;
import runcontrol.commands.QuitCommand;
import runcontrol.commands.RunScriptCommand;
import runcontrol.commands.SetValueCommand;

/*
 * The controller's shell: a monitor the RunServers' portals connect to, and the typed commands
 * that query and set their stats.
 */
public class RunControl {
	private I_Monitor monitor;
	
	private CommandRunner commandRunner;
	
	private SocketStatusTable socketStatusTable;
	
	/**
	 * Keyed by each command's name(), so if two commands had the same name, put would keep only
	 * the later one.
	 */
	private Map<String, RunControlCommand> commands = new HashMap<String, RunControlCommand>();
	
	public RunControl(String configFileName) {
		HyperCastConfig config = HyperCastConfig.createConfig(configFileName);
		monitor = config.createMonitor();
		// The timeout is read as text and parsed here, so a non-numeric value makes Long.parseLong
		// throw and no RunControl is built.
		commandRunner = new CommandRunner(monitor, Long.parseLong(config.getTextAttribute("/Config/Public/Monitor/Timeout")));
		// The table asks for the monitor and the command runner as it is built.
		socketStatusTable = new SocketStatusTable(this);
		// Callers that use the table without processCommand still get its progress and errors.
		socketStatusTable.out = new PrintWriter(System.out, true);
		socketStatusTable.err = new PrintWriter(System.err, true);
		
		String protocol = config.getTextAttribute("/Config/Public/Protocol");
		// Every command is built, but only those whose validWithProtocol accepts the configured
		// protocol are registered; processCommand treats the others as unknown.
		RunControlCommand[] all = {
			new HelpCommand(this), new ListCommand(this), new ListSocketsCommand(this),
			new KillRemoteServersCommand(this), new MTimeCommand(this), new PauseCommand(this),
			new PollStabilityCommand(this), new QuitCommand(this), new RunScriptCommand(this),
			new SetValueCommand(this)
		};
		for (int i = 0; i < all.length; i++)
			if (all[i].validWithProtocol(protocol)) commands.put(all[i].name(), all[i]);
	}
	
	public I_Monitor getMonitor() {
		return monitor;
	}
	
	public CommandRunner getCommandRunner() {
		return commandRunner;
	}
	
	public SocketStatusTable getSocketStatusTable() {
		return socketStatusTable;
	}
	
	public Map<String, RunControlCommand> getCommands() {
		return commands;
	}
	
	/*
	 * Runs one command line: the first token names the command, the rest are its arguments.
	 */
	public void processCommand(String line, BufferedReader in, PrintWriter out, PrintWriter err) throws Exception {
		StringTokenizer tokens = new StringTokenizer(line);
		// A blank or whitespace-only line does nothing and prints nothing.
		if (!tokens.hasMoreTokens()) return;
		String name = tokens.nextToken();
		RunControlCommand command = commands.get(name);
		if (command == null) throw new CommandFailureException("Unknown command: " + name);
		// countTokens counts only the arguments after the name, e.g. "set_value 1 NumOfSockets 3"
		// gives 3, within SetValueCommand's 3..3, while "set_value 1" gives 1 and fails with the
		// usage line.
		int count = tokens.countTokens();
		if (count < command.minParameters() || count > command.maxParameters())
			throw new CommandFailureException("usage: " + name + " " + command.parameterDescription());
		// The writers are swapped only after the line passes both checks, so a rejected line
		// leaves the table writing to the previous caller's writers.
		socketStatusTable.out = out;
		socketStatusTable.err = err;
		// At most three arguments are taken out here; any further ones stay in tokens for the
		// command to read.
		String arg1 = tokens.hasMoreTokens() ? tokens.nextToken() : null;
		String arg2 = tokens.hasMoreTokens() ? tokens.nextToken() : null;
		String arg3 = tokens.hasMoreTokens() ? tokens.nextToken() : null;
		command.action(name, arg1, arg2, arg3, tokens, in, out, err);
	}
	
	public static void main(String[] args) throws Exception {
		// With no argument, RunControl.xml is read relative to the working directory.
		RunControl runControl = new RunControl(args.length > 0 ? args[0] : "RunControl.xml");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		PrintWriter out = new PrintWriter(System.out, true);
		PrintWriter err = new PrintWriter(System.err, true);
		while (true) {
			// The writer flushes by itself only on println, so the prompt, which has no line end,
			// needs the explicit flush to appear before readLine blocks.
			out.print("RunControl> ");
			out.flush();
			String line = in.readLine();
			// readLine gives null at end of input, which ends the shell.
			if (line == null) break;
			try {
				runControl.processCommand(line, in, out, err);
			} catch (Exception e) {
				// An exception whose message is exactly "quit" ends the loop rather than being
				// printed as an error.
				if ("quit".equals(e.getMessage())) break;
				// An exception with no message falls back to toString, so at least its class name
				// is shown.
				err.println(e.getMessage() != null ? e.getMessage() : e.toString());
			}
		}
		// This also ends the monitor's threads.
		System.exit(0);
	}
}
