/* Stand-in for the monitor-and-control library: the controller's side, a TCP server the portals reach. */
package hypercast.MonitorAndControl;

import hypercast.I_LogicalAddress;

public interface I_Monitor {
    MonMessage createGetRequest();

    MonMessage createSetRequest();

    boolean isPortalActive(int portal) throws NoSuchPortalException;

    I_LogicalAddress getPortalAddress(int portal) throws NoSuchPortalException;

    int[] getAllPortalIndices();

    int[] getActivePortalIndices();

    /** Forgets every portal; connected ones reconnect and are numbered anew. */
    void clearPortalList();

    /** Drops the inactive portals and renumbers the others in their order. */
    void compactPortalList();

    /**
     * Sends request to a portal and waits up to timeoutMillis for its reply. Returns null on a
     * timeout, an inactive portal or a lost connection; a timeout of 0 sends without waiting.
     */
    MonMessage sendMessage(int portal, MonMessage request, long timeoutMillis)
            throws NoSuchPortalException, InterruptedException;
}
