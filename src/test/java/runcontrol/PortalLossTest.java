/*
 * Runs RunServers as child processes from one shared Loopback, so that a KillApp really ends a
 * process. One test checks how the SocketStatusTable and the list commands treat the lost portal;
 * the other checks that kill_remote_servers ends every live RunServer. Both tests share the rig,
 * so whatever state one leaves is where the other starts.
 */
package runcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/* RunServers in child processes, which a KillApp ends. */
public class PortalLossTest {
	static Loopback rig;

	@BeforeClass
	public static void start() throws Exception {
		rig = new Loopback();
	}

	@AfterClass
	public static void stop() {
		for (Process p : rig.children)
			p.destroy();
	}

	@Test
	public void killAppLosesThePortal() throws Exception {
		int x = rig.child(1), y = rig.child(2);
		SocketStatusTable table = rig.rc.getSocketStatusTable();
		assertTrue(table.setRunningSocketCount(x, 1)); // the first call about a new portal
		// The server ends before it replies, so set_value reports no reply instead of failing.
		assertEquals("No reply from portal " + x + "\n", rig.run("set_value " + x + " KillApp true"));
		Loopback.await(() -> !table.isActive(x));
		String s = rig.run("list_portals all");
		assertTrue(s, s.matches("(?s).*<Portal " + x + ": \\S+ Status=Inactive> \n.*"));
		// A portal that stops answering goes out of sync.
		assertFalse(table.setRunningSocketCount(x, 0));
		assertTrue(rig.run("list_sockets row " + x).contains("RunServer " + x + ":\t1\t0\t1\tUnsync/Dead\n"));
		// Compacting drops the inactive portal and renumbers the others from 0.
		table.compactPortalList();
		assertEquals(1, table.size()); // y is portal 0 now
		assertEquals(2, table.getTotalSocketCount(0));
		table.clearPortalList();
		Loopback.await(() -> table.getTotalSocketCount() == 2); // y connects again
	}

	@Test
	public void killRemoteServersEndsEveryLiveRunServer() throws Exception {
		rig.child(1);
		rig.child(1);
		rig.run("kill_remote_servers");
		assertTrue(rig.err.toString().matches("Killing \\d servers.\n"));
		for (Process p : rig.children)
			assertTrue(p.waitFor(20, TimeUnit.SECONDS));
		// Once every child has exited, no portal stays active.
		Loopback.await(() -> rig.rc.getMonitor().getActivePortalIndices().length == 0);
	}
}
