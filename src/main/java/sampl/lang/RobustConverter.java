package sampl.lang;

import sampl.SAMPLException;

/** Rewrites robust constraints while a problem is written (smallest form; robust issue). */
class RobustConverter {
    final ProblemExpander expander;

    RobustConverter(ProblemExpander expander) {
        this.expander = expander;
    }

    void convert(Constraint con) throws SAMPLException {
    }

    void restore() {
    }
}
