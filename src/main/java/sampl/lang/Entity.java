/*
 * Keeps a keyed map of values behind a lazy validity flag: readers such as size, entrySet and get
 * call update, which runs init once until the entity is invalidated. Entities register dependents,
 * and invalidation spreads through them so derived data is rebuilt on the next access. A separate
 * flag records whether data is missing.
 */
package sampl.lang;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import sampl.SAMPLException;

/** A named SAMPL entity that maps keys to values. */
public abstract class Entity<T> {

    private SAMPL sampl;
    private String name;
    protected Map<Object, T> map = new LinkedHashMap<>(1);
    static final int IS_VALID = 1;
    /**
     * A set NO_DATA bit means no data, so a new entity starts with data and with its valid bit
     * off.
     */
    static final int NO_DATA = 2;

    private int flags;

    private ArrayList<Entity<?>> dependents = new ArrayList<>();

    public Entity(SAMPL s, String name) {
        sampl = s;
        this.name = name;
    }

    public final SAMPL sampl() { return sampl; }
    public final String name() { return name; }

    public final boolean isValid() { return (flags & IS_VALID) != 0; }

    public void invalidate() { flags &= ~IS_VALID; }

    public final boolean hasData() { return (flags & NO_DATA) == 0; }

    final void setNoData() { flags |= NO_DATA; }

    final void clearNoData() { flags &= ~NO_DATA; }

    public final int size() { update(); return map.size(); }

    public final Set<Map.Entry<Object, T>> entrySet() { update(); return map.entrySet(); }

    public final void addDependent(Entity<?> dep) {
        dependents.add(dep);
    }

    /**
     * Dependents reached along several paths are collected, and descended into, only once, so
     * shared paths and cycles end.
     */
    private void getAllDependents(Set<Entity<?>> deps) {
        ArrayList<Entity<?>> fresh = new ArrayList<>(dependents);
        fresh.removeAll(deps);
        deps.addAll(fresh);
        for (Entity<?> d : fresh) {
            d.getAllDependents(deps);
        }
    }

    protected void init() {
    }

    final void update() {
        if (isValid()) return;
        // The valid bit is set before init runs, so an init that reads this entity again does not
        // recurse into init.
        flags |= IS_VALID;
        init();
    }

    public void xref(PrintWriter out) {
        out.print("# ");
        Set<Entity<?>> allDeps = new LinkedHashSet<>();
        getAllDependents(allDeps);
        int size = allDeps.size();
        out.print(size);
        out.print(size != 1 ? " entities depend on " : " entity depends on ");
        out.print(name);
        out.println(":");
        for (Entity<?> d : allDeps) {
            out.println(d.name);
        }
        out.println();
    }

    final void invalidateDependents() {
        for (Entity<?> e : dependents) {
            // Entities that are already invalid are skipped, and each entity is marked before the
            // walk descends into it, so the walk ends even on cycles.
            if (!e.isValid())
                continue;
            e.invalidate();
            e.invalidateDependents();
        }
    }

    public final void prepareForAssignment() {
        flags &= ~NO_DATA;
        // A valid entity keeps its data and only pushes invalidation to its dependents; an invalid
        // one is rebuilt first.
        if (isValid()) {
            invalidateDependents();
        } else {
            update();
        }
    }

    /**
     * Returns the value corresponding to the given key.
     * @param key the key of the value to return
     * @return value
     */
    public T get(Object key) throws SAMPLException {
        if (!isValid())
            update();
        T value = map.get(key);
        // A key mapped to null counts as missing, the same as an absent key.
        if (value != null)
            return value;
        throw new NoDataException(this, key, true);
    }
}
