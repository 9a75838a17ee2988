package sampl.ast;

/** Identifies a loop for the break and continue statements inside it. */
public final class LoopContext {
}
