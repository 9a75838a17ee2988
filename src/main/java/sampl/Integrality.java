/*
 * Names the three numeric kinds a parameter can have; ParameterDecl uses null instead for a
 * symbolic parameter.
 */
package sampl;

public enum Integrality {
	CONTINUOUS, INTEGER, BINARY
}
