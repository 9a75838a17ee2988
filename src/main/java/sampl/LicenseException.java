/*
 * A SAMPLException that carries only a message, with no constructor that takes a cause.
 */
package sampl;

public class LicenseException extends SAMPLException {
	public LicenseException(String message) {
		super(message);
	}
}
