/*
 * Entity of constraints by key, with a robust flag; expand writes each constraint in map order and
 * flushes once at the end.
 */
package sampl.lang;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

import sampl.SAMPLException;

public class ConstraintMap extends Entity<Constraint> {
    private final boolean robust;

    public ConstraintMap(SAMPL sampl, String name, boolean robust) {
        super(sampl, name);
        this.robust = robust;
    }

    public boolean isRobust() { return robust; }

    public final Constraint addConstraint(Object key, double dinit) {
        Constraint c = new Constraint(this, key, dinit);
        // A constraint already under this key is replaced.
        map.put(key, c);
        return c;
    }

    /** The dual value, as Constraint.eval gives it. */
    public double getValue(Object key) throws SAMPLException {
        return get(key).eval();
    }

    public void expand(Writer writer) throws IOException {
        for (Map.Entry<Object, Constraint> e : entrySet())
            e.getValue().expand(writer);
        writer.flush();
    }

    @Override
    public void invalidate() {
        super.invalidate();
        // Items are dropped after the base invalidation, so the map stays empty until
        // addConstraint runs again.
        map.clear();
    }
}
