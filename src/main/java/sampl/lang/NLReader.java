package sampl.lang;

import java.io.PrintWriter;

import sampl.SAMPLException;
import sampl.Source;

/** Reads an .nl file given as a source (smallest form; issue 12). */
final class NLReader {
    void read(SAMPL sampl, Source source) throws SAMPLException {
        throw new SAMPLException(source.getName() + ": reading .nl files is not supported yet");
    }

    void dump(PrintWriter out) {
    }
}
