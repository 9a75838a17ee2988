package sampl.lang;

import java.util.LinkedHashMap;
import java.util.Map;

import sampl.SAMPLException;
import sampl.Tuple;

/**
 * A parameter: keys to Doubles or Strings. Values given by data, read, let or a table are kept
 * apart from those init computes, so they survive recomputation; init's putDefault does not
 * override them, putInitial (an = or := value) does.
 */
public class Parameter extends Entity<Object> {
    private final Map<Object, Object> given = new LinkedHashMap<>();
    private Object dataDefault;

    public Parameter(SAMPL sampl, String name, boolean hasValue) {
        super(sampl, name);
        if (!hasValue)
            setNoData();
    }

    public static Parameter newParameter(SAMPL sampl, String name) {
        return new Parameter(sampl, name, true);
    }

    public void putInitial(Object key, Object value) {
        map.put(key, value);
    }

    /** A null value means no value unless data gives one or a data default exists. */
    public void putDefault(Object key, Object value) {
        Object v = given.get(key);
        map.put(key, v != null ? v : dataDefault != null ? dataDefault : value);
    }

    public void setDefault(Object value) {
        dataDefault = value;
        clearNoData();
        for (Map.Entry<Object, Object> e : map.entrySet())
            if (e.getValue() == null)
                e.setValue(value);
    }

    public void prepareForData() {
        clearNoData();
    }

    /** Stores a data value; a null value only makes sure the key exists. */
    public void insert(Object key, Object value) {
        if (value == null) {
            map.putIfAbsent(key, null);
            return;
        }
        given.put(key, value);
        map.put(key, value);
        changed();
    }

    public void insert(Object key, double value) {
        insert(key, (Object) value);
    }

    /** Assigns a value (let, read); returns whether it changed. */
    public boolean put(Object key, Object value) {
        Object old = map.put(key, value);
        given.put(key, value);
        changed();
        return value == null ? old != null : !value.equals(old);
    }

    public boolean put(Object key, double value) {
        return put(key, (Object) value);
    }

    public boolean put(Object key, String value) {
        return put(key, (Object) value);
    }

    private void changed() {
        clearNoData();
        invalidateDependents();
    }

    public Object getUnchecked(Object key) {
        update();
        return map.get(key);
    }

    public double getValue(Object key) throws SAMPLException {
        Object value = get(key);
        if (value instanceof Double)
            return (Double) value;
        throw new SAMPLException(MapItem.name(this, key) + " is not numeric");
    }

    @Override
    public void invalidate() {
        super.invalidate();
        map.clear();
        map.putAll(given);
    }

    public DiscreteRV getStochastic() throws SAMPLException {
        return getStochastic(null, 0);
    }

    /**
     * The values per scenario, in the order of the current problem's probabilities; key is the
     * subscript with its scenario item (at scenarioIndex) left null, or null for that item alone.
     */
    public DiscreteRV getStochastic(Tuple key, int scenarioIndex) throws SAMPLException {
        Parameter p = sampl().getCurrentProblem().probabilities();
        if (p == null)
            throw new SAMPLException(name() + ": the problem has no probabilities");
        double[] values = new double[p.size()], probabilities = new double[values.length];
        int i = 0;
        for (Map.Entry<Object, Object> e : p.entrySet()) {
            Object k = e.getKey();
            if (key != null) {
                Object[] items = new Object[key.size()];
                key.insert(items, 0);
                items[scenarioIndex] = k;
                k = new Tuple(items);
            }
            values[i] = getValue(k);
            probabilities[i++] = p.getValue(e.getKey());
        }
        return new DiscreteRV(values, probabilities);
    }
}
