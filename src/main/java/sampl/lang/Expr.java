package sampl.lang;

import java.io.IOException;

/** A runtime expression in an objective or constraint. */
public interface Expr extends Evaluable {
    boolean hasVariables();

    void accept(ExprVisitor v);

    void write(NLConnection c) throws IOException;
}
