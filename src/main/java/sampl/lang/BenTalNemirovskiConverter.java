package sampl.lang;

/** Smallest form; robust issue. */
final class BenTalNemirovskiConverter extends RobustConverter {
    BenTalNemirovskiConverter(ProblemExpander expander) {
        super(expander);
    }
}
