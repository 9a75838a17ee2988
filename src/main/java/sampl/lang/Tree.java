package sampl.lang;

import sampl.SAMPLException;

/** The scenario tree; two-stage (recourse from the second period on) is the one kind. */
public class Tree extends Entity<Object> {
    public Tree(SAMPL sampl, String name, String kind) throws SAMPLException {
        super(sampl, name);
        if (!kind.equals("twostage"))
            throw new SAMPLException("tree " + name + ": unknown kind " + kind + "; use twostage");
    }
}
