package sampl.lang;

/** The scenario tree (smallest form; stochastic issue). */
public class Tree extends Entity<Object> {
    public Tree(SAMPL sampl, String name) {
        super(sampl, name);
    }
}
