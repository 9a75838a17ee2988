/*
 * The checked exception for the program's errors, built with or without an underlying cause.
 */
package sampl;

public class SAMPLException extends Exception {
	public SAMPLException(String message) {
		super(message);
	}

	public SAMPLException(String message, Throwable cause) {
		super(message, cause);
	}
}
