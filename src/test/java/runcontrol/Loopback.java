/*
 * Test rig: the constructor starts a RunControl with protocol DT on a free loopback port and
 * writes two temp configs. One points RunServer portals at that port; the other gives sockets an
 * overlay named after the port, hop limit 8 and geo address 10,50. server and child add RunServers
 * in this JVM or as processes and wait until the monitor lists one more portal. run feeds a line
 * through processCommand and keeps what it printed; set and running talk to a RunServer directly
 * through the CommandRunner.
 */
package runcontrol;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import hypercast.MonitorAndControl.MonMessage;
import hypercast.util.XmlUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import runserver.RunServer;

/* A RunControl on a free loopback port, and RunServers whose portals connect to it. */
class Loopback {
	final RunControl rc;
	final String portalConfig, socketConfig;
	/**
	 * Processes started by child, kept so a test class can end them.
	 */
	final List<Process> children = new ArrayList<Process>();
	/**
	 * Replaced on every run before the command starts, so after a run that throws they still hold
	 * that run's output.
	 */
	StringWriter out, err;

	Loopback() throws Exception {
		int port = freePort();
		rc = new RunControl(controlConfig(port));
		portalConfig = write("<Config><Public><Monitor><Host>localhost</Host><Port>" + port + "</Port></Monitor></Public></Config>");
		// Each rig has its own port, so RunServers of two rigs never share an overlay.
		socketConfig = write("<Config><Public><OverlayID>" + port + "</OverlayID><HopLimit>8</HopLimit><Node><GeoAddress>10,50</GeoAddress></Node></Public></Config>");
	}

	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	static String controlConfig(int port) throws Exception {
		// This Timeout value becomes the CommandRunner's timeout.
		return write("<Config><Public><Protocol>DT</Protocol><Monitor><Port>" + port + "</Port><Timeout>2000</Timeout></Monitor></Public></Config>");
	}

	static String write(String text) throws Exception {
		File f = File.createTempFile("runcontrol", ".xml");
		f.deleteOnExit();
		Files.writeString(f.toPath(), text);
		return f.getPath();
	}

	static Process java(String... args) throws Exception {
		// The child JVM uses the running one's java home and classpath, so it sees the same
		// classes.
		List<String> command = new ArrayList<String>(List.of(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path")));
		command.addAll(List.of(args));
		return new ProcessBuilder(command).start();
	}

	/* Starts an in-process RunServer and waits until it is the next portal. */
	void server(int sockets, boolean joined) throws Exception {
		int n = rc.getMonitor().getAllPortalIndices().length;
		new Thread(new RunServer(sockets, joined, portalConfig, socketConfig, "")).start();
		await(() -> rc.getMonitor().getAllPortalIndices().length > n);
	}

	/* Starts a RunServer process and returns its portal index once it connects. */
	int child(int sockets) throws Exception {
		int n = rc.getMonitor().getAllPortalIndices().length;
		children.add(java("runserver.RunServer", "-ns", "" + sockets, "-pc", portalConfig, "-sc", socketConfig));
		await(() -> rc.getMonitor().getAllPortalIndices().length > n);
		// The count taken before the start is returned as the new portal's index, which holds
		// while indices run 0..n-1 in connection order.
		return n;
	}

	interface Check {
		boolean holds() throws Exception;
	}

	static void await(Check check) throws Exception {
		// Polls every 50 ms for up to 20 s and fails with "timed out" after that.
		long end = System.currentTimeMillis() + 20000;
		while (!check.holds()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	/* Runs a command line as RunControl does; returns what it printed on out. */
	String run(String line, String input) throws Exception {
		out = new StringWriter();
		err = new StringWriter();
		// The input string is what a command reads as typed lines; pause is given a single newline
		// this way.
		rc.processCommand(line, new BufferedReader(new StringReader(input)), new PrintWriter(out, true), new PrintWriter(err, true));
		return out.toString();
	}

	String run(String line) throws Exception {
		return run(line, "");
	}

	void fails(String line, String message) {
		try {
			run(line);
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().contains(message));
			return;
		}
		fail(line);
	}

	/* Sets a stat straight on the RunServer, past the table. */
	void set(int portal, String stat, String value) throws Exception {
		MonMessage m = rc.getMonitor().createSetRequest();
		m.addStat(XmlUtil.createXPath("/Portal/Appl/" + stat), XmlUtil.getXmlValue(m.getDocument(), stat, value));
		// The reply is not checked.
		rc.getCommandRunner().sendQuery(portal, m);
	}

	/* Socket[1..n]/Running of a portal as read from its RunServer, T or F each. */
	String running(int portal, int n) throws Exception {
		MonMessage m = rc.getMonitor().createGetRequest();
		for (int k = 1; k <= n; k++)
			m.addStat(XmlUtil.createXPath("/Portal/Appl/Socket[" + k + "]/Running"));
		MonMessage reply = rc.getCommandRunner().sendQuery(portal, m);
		String s = "";
		for (int k = 0; k < n; k++)
			s += XmlUtil.getScalarValue(reply.getStatValue(k)).equals("true") ? "T" : "F";
		return s;
	}
}
