package sampl.lang;

/** Smallest form; robust issue. */
final class SoysterConverter extends RobustConverter {
    SoysterConverter(ProblemExpander expander) {
        super(expander);
    }
}
