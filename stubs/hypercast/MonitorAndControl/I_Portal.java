/* Stand-in for the monitor-and-control library: the application's side, a TCP client of the monitor. */
package hypercast.MonitorAndControl;

public interface I_Portal {
    void openPortal();

    void closePortal();
}
