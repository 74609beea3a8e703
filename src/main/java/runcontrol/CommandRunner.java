/*
 * Wraps an I_Monitor with one fixed reply timeout and offers three ways to send: one query and
 * wait, many queries in parallel and wait for all, or many queries without waiting. RunNetwork's
 * poll uses the parallel form twice per round, and the queries and portals arrays are matched by
 * index.
 */
package runcontrol;

import hypercast.MonitorAndControl.I_Monitor;
import hypercast.MonitorAndControl.MonMessage;
import hypercast.MonitorAndControl.NoSuchPortalException;

/*
 * Sends requests to portals through the monitor and waits up to the timeout for the replies.
 */
public class CommandRunner {
	private I_Monitor monitor;
	
	private long timeoutMillis;
	
	public CommandRunner(I_Monitor monitor, long timeoutMillis) {
		this.monitor = monitor;
		this.timeoutMillis = timeoutMillis;
	}
	
	/*
	 * Returns the reply, or null if the portal did not answer within the timeout.
	 */
	public MonMessage sendQuery(int portal, MonMessage query) throws NoSuchPortalException, InterruptedException {
		return monitor.sendMessage(portal, query, timeoutMillis);
	}
	
	/*
	 * Sends queries[i] to portals[i], all at once, one thread each. Reply i is null where portal i
	 * did not answer within the timeout.
	 */
	public MonMessage[] sendQueries(final int[] portals, final MonMessage[] queries) throws NoSuchPortalException, InterruptedException {
		// Each thread writes only its own slot of replies and failures, and the join below makes
		// those writes visible here before they are read.
		final MonMessage[] replies = new MonMessage[queries.length];
		final NoSuchPortalException[] failures = new NoSuchPortalException[queries.length];
		Thread[] threads = new Thread[queries.length];
		for (int i = 0; i < queries.length; i++) {
			final int n = i;
			threads[i] = new Thread() {
				public void run() {
					try {
						replies[n] = sendQuery(portals[n], queries[n]);
					} catch (NoSuchPortalException e) {
						failures[n] = e;
					} catch (InterruptedException e) {
						// The reply stays null.
					}
				}
			};
			threads[i].start();
		}
		// Waits for every thread, so the call lasts about as long as the slowest portal, bounded
		// by the timeout.
		for (int i = 0; i < threads.length; i++) threads[i].join();
		// The unknown portal with the lowest index is rethrown, and the replies of portals that
		// did answer are then lost.
		for (int i = 0; i < failures.length; i++)
			if (failures[i] != null) throw failures[i];
		return replies;
	}
	
	/*
	 * Sends queries[i] to portals[i] and does not wait for any reply.
	 */
	public void sendUnblockedQueries(int[] portals, MonMessage[] queries) throws NoSuchPortalException {
		for (int i = 0; i < queries.length; i++) {
			try {
				monitor.sendMessage(portals[i], queries[i], 0);
			} catch (InterruptedException e) {
				// The interrupt is set again on this thread and sending goes on with the next
				// portal.
				Thread.currentThread().interrupt();
			}
		}
	}
}
