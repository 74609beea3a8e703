/* Stand-in for the monitor-and-control library: a portal index the monitor does not know. */
package hypercast.MonitorAndControl;

public class NoSuchPortalException extends Exception {
    public NoSuchPortalException(int portal) {
        super("No such portal: " + portal);
    }
}
