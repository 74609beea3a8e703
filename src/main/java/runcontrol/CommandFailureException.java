/*
 * Checked exception for a failed command, carrying a message and optionally the exception that
 * caused it.
 */
package runcontrol;

/*
 * A command could not do what it was asked; the message says why.
 */
public class CommandFailureException extends Exception {
	public CommandFailureException(String message) {
		super(message);
	}
	
	public CommandFailureException(String message, Exception cause) {
		super(message, cause);
	}
}
