package sampl.lang;

import sampl.SAMPLException;

/** Writes SMPS files (smallest form; stochastic issue). */
final class SMPSConnection extends SolverConnection {
    @Override
    void writeExpanded(ExpandedProblem ep, WriterProvider wp) throws SAMPLException {
        throw new SAMPLException("SMPS output is not supported yet");
    }
}
