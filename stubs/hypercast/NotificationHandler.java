/* Stand-in for the overlay-socket library's notification handler; the stand-in sends no notifications. */
package hypercast;

public class NotificationHandler {
}
