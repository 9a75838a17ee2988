package sampl.lang;

/** Adds auxiliary columns and rows while a problem is written. */
public interface ProblemExpander {
    Variable addAuxVariable(double lb, double ub);

    Constraint addAuxConstraint(double lb, double ub);
}
