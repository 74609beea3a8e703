/*
 * Runs each typed command through Loopback.run against two in-process RunServers: portal 0 with
 * two joined sockets and portal 1 with one unjoined socket. Together they give 3 sockets created,
 * 2 started and 1 available. setValue changes portal 1 and sets it back at the end, because the
 * other tests share the servers.
 */
package runcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/* The typed commands through processCommand, against two in-process RunServers. */
public class RunControlTest {
	static Loopback rig;

	@BeforeClass
	public static void start() throws Exception {
		rig = new Loopback();
		rig.server(2, true); // portal 0: two joined sockets
		rig.server(1, false); // portal 1: one socket, not joined
	}

	@Test
	public void help() throws Exception {
		String names = "";
		// Each help line starts with a command's name; the expected list is the DT commands in
		// alphabetical order.
		for (String line : rig.run("help").split("\n"))
			names += line.substring(0, line.indexOf(' ')) + " ";
		assertEquals("help kill_remote_servers list_portals list_sockets mtime pause poll_stability quit run set_value ", names);
		assertTrue(rig.run("help list_sockets").startsWith("list_sockets [verbose] [row i]\nLists the information"));
		rig.fails("help nosuch", "No command with name \"nosuch\"");
	}

	@Test
	public void listPortals() throws Exception {
		String s = rig.run("list_portals");
		assertTrue(s, s.matches("<Portal 0: Address=\\S+:\\d+ Status=Active> \n<Portal 1: \\S+ Status=Active> \n2 Portals listed\n"));
		rig.fails("list_portals x", "Unknown option: x");
	}

	@Test
	public void listSockets() throws Exception {
		String totals = "Sockets created   = 3\nSockets started   = 2\nSockets available = 1\n\n";
		assertEquals(totals, rig.run("list_sockets"));
		String head = "RunServer #\tCreated\tStarted\tAvailable\n";
		// Each row gives created, started and available: portal 0 has 2, 2, 0 and portal 1 has 1,
		// 0, 1, which add up to the totals.
		assertEquals(head + "RunServer 0:\t2\t2\t0\t\nRunServer 1:\t1\t0\t1\t\n----------------------------------\n" + totals, rig.run("list_sockets verbose"));
		assertEquals(head + "RunServer 1:\t1\t0\t1\t\n\n", rig.run("list_sockets row 1"));
		rig.fails("list_sockets row", "Need a row value");
		rig.fails("list_sockets foo", "Unsupported parameter: foo");
	}

	@Test
	public void pollStability() throws Exception {
		// Only portal 0 is listed; its two sockets are stable, giving 2/2 and 100.0%.
		assertEquals("Experiment stability:\nPortal 0: 2/2 (1 leaders)\nTotal: 2/2; 100.0% stable \n", rig.run("poll_stability"));
	}

	@Test
	public void setValue() throws Exception {
		assertEquals("Portal 1: NumOfSockets = 3\n", rig.run("set_value 1 NumOfSockets 3"));
		// list_sockets sees the new count at once, because set_value makes the table read the
		// portal again.
		assertTrue(rig.run("list_sockets row 1").contains("RunServer 1:\t3\t0\t3\t"));
		rig.run("set_value 1 Socket[1]/Running true");
		// running reads the server itself: only Socket[1] runs, and the table then shows 3
		// created, 1 started and 2 available.
		assertEquals("TFF", rig.running(1, 3));
		assertTrue(rig.run("list_sockets row 1").contains("RunServer 1:\t3\t1\t2\t"));
		rig.fails("set_value 1 NoSuchStat 1", "Portal 1: No such stat: NoSuchStat");
		rig.fails("set_value x NumOfSockets 1", "not an integer: x");
		// Both changes are undone so portal 1 is back to one stopped socket.
		rig.run("set_value 1 Socket[1]/Running false");
		rig.run("set_value 1 NumOfSockets 1");
	}

	@Test
	public void shell() throws Exception {
		assertTrue(rig.run("mtime").matches("\\d+\n"));
		// pause prints its arguments and is given one newline on its input.
		assertEquals("hello world \n", rig.run("pause hello world", "\n"));
		assertEquals("", rig.run("  "));
		rig.fails("frob", "Unknown command: frob");
		rig.fails("set_value 1", "usage: set_value <portal> <stat> <value>");
		rig.run("run nosuch.txt");
		assertTrue(rig.err.toString().startsWith("Can't read from nosuch.txt"));
		// %1 to %3 take the run line's extra arguments; quit ends the script by throwing, so the
		// mtime after it never runs.
		String script = Loopback.write("pause %1 %2 %3\n\nquit\nmtime\n");
		try {
			rig.run("run " + script + " a b c", "\n");
			fail();
		} catch (Exception e) {
			assertEquals("quit", e.getMessage());
		}
		assertEquals("Run script file: " + script + "\npause a b c\na b c \n\n\nquit\n", rig.out.toString());
	}

	@Test
	public void mainPromptsUntilEndOfInput() throws Exception {
		// main runs in its own JVM on a fresh port; closing its input ends the prompt loop, and
		// the unknown command's message appears only on its error stream.
		Process p = Loopback.java("runcontrol.RunControl", Loopback.controlConfig(Loopback.freePort()));
		p.getOutputStream().write("frob\nmtime\n".getBytes());
		p.getOutputStream().close();
		assertTrue(p.waitFor(30, TimeUnit.SECONDS));
		assertTrue(new String(p.getInputStream().readAllBytes()).matches("(?s).*\\d{10,}\n.*"));
		assertEquals("Unknown command: frob\n", new String(p.getErrorStream().readAllBytes()));
	}
}
