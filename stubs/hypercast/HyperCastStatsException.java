/* Stand-in for the overlay-socket library's statistics error: a message and a code. */
package hypercast;

public class HyperCastStatsException extends Exception {
    private final int code;

    public HyperCastStatsException(String message, int code) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
