/*
 * Reports overlay socket counts kept in RunControl's SocketStatusTable: totals of created, started
 * and available sockets, optionally a tab-separated row per RunServer, or a single row when "row
 * i" is given. Arguments are parsed first. All table reads then run inside a block synchronized on
 * the table's lock, so rows and totals are read together with respect to other code holding that
 * lock.
 */
package runcontrol.commands;

import hypercast.MonitorAndControl.NoSuchPortalException;

import java.io.BufferedReader;
import java.io.PrintWriter;

import runcontrol.RunControl;
import runcontrol.RunControlCommand;
import runcontrol.SocketStatusTable;

public final class ListSocketsCommand extends RunControlCommand
{
	RunControl		runControl;

	public ListSocketsCommand(RunControl rc)
	{
		runControl = rc;
	}

	public final void action(String commandName, String[] args,
			BufferedReader in, PrintWriter out, PrintWriter err)
			throws Exception
	{
		SocketStatusTable socketStatusTable = runControl.getSocketStatusTable();

		// parse parameters...
		int j = -1;
		boolean verbose = false;

		// Arguments may come in any order, and "row" consumes the next argument as its number, so
		// "verbose row 2" sets both; any other word throws IllegalArgumentException.
		for (int i = 0; i < args.length; i++)
		{
			if (args[i].equals("row"))
			{
				// A trailing "row" with no number is rejected; a non-numeric value makes
				// Integer.parseInt throw NumberFormatException.
				if (i < (args.length-1))
					j = Integer.parseInt(args[++i]);
				else
					throw new IllegalArgumentException("Need a row value");
			}
			else if (args[i].equals("verbose"))
				verbose = true;
			else
				throw new IllegalArgumentException("Unsupported parameter: "	+ args[i]);
		}

		synchronized(runControl.getSocketStatusTable().getLock())
		{
			// A row request wins over verbose: it prints the header and that one row, then returns
			// without the totals. A negative row number leaves j below zero and falls through to
			// the normal listing.
			if (j >= 0)
			{
				out.println("RunServer #\tCreated\tStarted\tAvailable");
				out.println(getSocketInformation(j));
				out.println("");
				return;
			}

			if (verbose)
			{
				out.println("RunServer #\tCreated\tStarted\tAvailable");

				// Rows are numbered 0 through size()-1 of the table.
				for (int k=0; k<socketStatusTable.size(); k++)
					out.println(getSocketInformation(k));

				out.println("----------------------------------");
			}

			out.println("Sockets created   = " +
					socketStatusTable.getTotalSocketCount());

			out.println("Sockets started   = " +
					socketStatusTable.getRunningSocketCount());

			out.println("Sockets available = " +
					socketStatusTable.getAvailableSocketCount());

			out.println("");
		}
	}

	/**
	 * A private method to retrieve the socket information
	 *  @param j : row number
	 *  @throws NoSuchPortalException
	 *  @throws InterruptedException
	 */
	private String getSocketInformation(int j)
	throws NoSuchPortalException, InterruptedException
	{
		SocketStatusTable socketStatusTable = runControl.getSocketStatusTable();

		// The columns are the created, started and available counts for server j, followed by a
		// status column.
		String socketStat = "RunServer " + j + ":\t" +
		socketStatusTable.getTotalSocketCount(j) + "\t" +
		socketStatusTable.getRunningSocketCount(j) + "\t" +
		socketStatusTable.getAvailableSocketCount(j);

		String error = "";

		// Status is "Unsync", "Unsync/Dead", "Dead", or empty for a row that is both in sync and
		// active.
		if (!socketStatusTable.isSync(j))
		{
			error += "Unsync";

			if (!socketStatusTable.isActive(j))
				error += "/Dead";
		}
		else if (!socketStatusTable.isActive(j))
			error += "Dead";

		socketStat += "\t" + error;
		return socketStat;
	}

	public final String name()
	{
		return "list_sockets";
	}

	public final String parameterDescription()
	{
		return "[verbose] [row i]";
	}

	public final int minParameters()
	{
		return 0;
	}

	public final int maxParameters()
	{
		return 3;
	}

	public final String description()
	{
		return "Lists the information at RunControl about the number of overlay sockets";
	}

	public final String longDescription()
	{
		return "Lists the information at RunControl about the number of overlay sockets. The\n command "
				+ "lists the number of sockets that have been created at the overlay\n socket "
				+ "(created sockets), the number of sockets that have joined the overlay\n sockets "
				+ "(started sockets), and the number of overlay sockets that have not been\n"
				+ "started (available sockets).  Without an argument, the commands lists aggregate\n"
				+ "values for all remote RunServers. With the argument verbose, the command additionally\n"
				+ "displays the status at each remote RunServer. With the argument row I, the command\n"
				+ "displays the state only at the ith RunServer.";
	}
}
