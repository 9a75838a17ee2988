package sampl.lang;

/** Smallest form; robust issue. */
final class BertsimasSimConverter extends RobustConverter {
    BertsimasSimConverter(ProblemExpander expander) {
        super(expander);
    }
}
