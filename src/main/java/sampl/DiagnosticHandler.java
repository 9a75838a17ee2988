/*
 * Receives each Diagnostic, a message tied to a source position, through its single callback.
 */
package sampl;

public interface DiagnosticHandler {
	void diagnostic(Diagnostic d);
}
