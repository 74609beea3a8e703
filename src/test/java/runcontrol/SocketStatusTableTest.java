/*
 * Tests SocketStatusTable's plans for starting and stopping sockets against a Loopback rig holding
 * two RunServers of four sockets each, portals 0 and 1. The rig and the table are static and
 * shared by every test, so each test starts by flushing all eight sockets. A test drives the table
 * and then calls expect(), which compares each portal's per-socket pattern ("T" running, "F"
 * stopped, socket 1 first) with the table's count. Within a test the order matters, because each
 * stop plan acts on what the preceding start left running.
 */
package runcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/* The table's plans against two in-process RunServers of four sockets each, all stopped before each test. */
public class SocketStatusTableTest {
	static Loopback rig;
	static SocketStatusTable table;

	@BeforeClass
	public static void start() throws Exception {
		rig = new Loopback();
		rig.server(4, false);
		rig.server(4, false);
		table = rig.rc.getSocketStatusTable();
	}

	@Before
	public void stopAll() throws Exception {
		// The static table carries state between tests; the last test shows a flush also stops
		// sockets the table had not yet counted.
		table.flushAllSockets();
	}

	/* Each RunServer's sockets are as given, and the table counts them in sync. */
	private void expect(String portal0, String portal1) throws Exception {
		// Both portals are joined into one string so that a failure message shows the whole layout
		// at once.
		assertEquals(portal0 + " " + portal1, rig.running(0, 4) + " " + rig.running(1, 4));
		for (int p = 0; p < 2; p++) {
			// The running count is the pattern with its F's removed: "TTTF" gives 3.
			assertEquals((p == 0 ? portal0 : portal1).replace("F", "").length(), table.getRunningSocketCount(p));
			assertTrue(table.isSync(p));
		}
	}

	@Test
	public void uniformPlanStopsFromHighestIndex() throws Exception {
		// An even spread of 5 over two portals gives 3 and 2, with the extra socket on portal 0
		// and the lowest socket indices used first.
		assertEquals(5, table.startSockets(5, true, 0));
		expect("TTTF", "TTFF");
		long lastStop = table.getLastTimeStoppingSockets();
		Thread.sleep(5);
		// Stopping 3 evenly from 3+2 leaves 1+1: two come off portal 0 and one off portal 1,
		// highest index first.
		assertEquals(3, table.stopSockets(3, true, 0));
		// The 5 ms sleep lets the stop time be strictly later than the earlier value.
		assertTrue(table.getLastTimeStoppingSockets() > lastStop);
		expect("TFFF", "TFFF");
	}

	@Test
	public void inOrderPlanStopsFromHighestPortal() throws Exception {
		// An in-order plan fills portal 0 completely (4) before putting the fifth socket on portal
		// 1.
		assertEquals(5, table.startSockets(5, false, 0));
		expect("TTTT", "TFFF");
		// The in-order stop takes portal 1's socket first, then socket 4 of portal 0.
		assertEquals(2, table.stopSockets(2, false, 0));
		expect("TTTF", "FFFF");
	}

	@Test
	public void slowBatches() throws Exception {
		// A nonzero third argument still gives the even 2+2 placement.
		assertEquals(4, table.startSockets(4, true, 3));
		expect("TTFF", "TTFF");
		// Portal 1's two sockets go first, then socket 2 of portal 0.
		assertEquals(3, table.stopSockets(3, false, 2));
		expect("TFFF", "FFFF");
	}

	@Test
	public void notEnoughSockets() throws Exception {
		// 9 are asked for, but only 2 × 4 = 8 exist.
		assertEquals("Not enough available sockets to start. 9 is needed, 8 is available",
				assertThrows(IllegalArgumentException.class, () -> table.startSockets(9, true, 0)).getMessage());
		// Nothing is running, so even one stop must fail.
		assertThrows(IllegalArgumentException.class, () -> table.stopSockets(1, false, 0));
		// Portal 0 has only 4 sockets.
		assertThrows(IllegalArgumentException.class, () -> table.setRunningSocketCount(0, 5));
		// Every failed call must leave every socket stopped.
		expect("FFFF", "FFFF");
	}

	@Test
	public void wholeTableCalls() throws Exception {
		assertEquals(8, table.startAllSockets());
		expect("TTTT", "TTTT");
		assertTrue(table.setRunningSocketCount(1, 1));
		expect("TTTT", "TFFF");
		// 5 is the 4 + 1 that were running.
		assertEquals(5, table.stopAllSockets());
		expect("FFFF", "FFFF");
		// The rig changes a server behind the table's back: syncAll(false) is expected to keep the
		// old count of 0, and syncAll(true) to read the server's state.
		rig.set(0, "Socket[1]/Running", "true");
		table.syncAll(false);
		assertEquals(0, table.getRunningSocketCount(0));
		table.syncAll(true);
		expect("TFFF", "FFFF");
	}

	@Test
	public void flushStopsSocketsTheTableHadNotSeen() throws Exception {
		// Portal 1 grows to 5 sockets, and socket 5 runs without the table knowing.
		rig.set(1, "NumOfSockets", "5");
		rig.set(1, "Socket[5]/Running", "true");
		table.flushAllSockets();
		assertEquals(5, table.getTotalSocketCount(1));
		assertEquals("FFFFF", rig.running(1, 5));
		// Restores four sockets and resyncs, because later tests share the same static rig and
		// table.
		rig.set(1, "NumOfSockets", "4");
		table.sync(1);
	}
}
