package sampl.lang;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** A set or an indexed collection of sets; given values are kept as in Parameter. */
public class SetMap extends Entity<Set<Object>> {
    private final Map<Object, Set<Object>> given = new LinkedHashMap<>();

    public SetMap(SAMPL sampl, String name, boolean hasValue) {
        super(sampl, name);
        if (!hasValue)
            setNoData();
    }

    @SuppressWarnings("unchecked")
    public void putInitial(Object key, Set<?> value) {
        map.put(key, (Set<Object>) value);
    }

    @SuppressWarnings("unchecked")
    public void putDefault(Object key, Set<?> value) {
        Set<Object> v = given.get(key);
        map.put(key, v != null ? v : (Set<Object>) value);
    }

    /** Assigns a set (data, let, read); the set is stored as it is, so data may fill it later. */
    @SuppressWarnings("unchecked")
    public boolean put(Object key, Set<?> value) {
        Set<Object> old = map.put(key, (Set<Object>) value);
        given.put(key, (Set<Object>) value);
        clearNoData();
        invalidateDependents();
        return old != value;
    }

    public Set<Object> getUnchecked(Object key) {
        update();
        return map.get(key);
    }

    @Override
    public void invalidate() {
        super.invalidate();
        map.clear();
        map.putAll(given);
    }
}
