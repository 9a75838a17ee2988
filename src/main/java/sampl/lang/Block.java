package sampl.lang;

import sampl.SAMPLException;

/** A piece of generated code: a program, a statement or a check. */
public interface Block {
    void execute(SAMPL sampl) throws SAMPLException;
}
