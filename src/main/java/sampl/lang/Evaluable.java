package sampl.lang;

/** Something with a numeric value that display shows. */
public interface Evaluable {
    double eval();
}
