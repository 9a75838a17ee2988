package sampl.lang;

import sampl.Tuple;

/** An item of an entity: a variable, objective, constraint, problem or table. */
public abstract class MapItem<T extends Entity<?>> {
    private final T map;
    private final Object key;

    MapItem(T map, Object key) {
        this.map = map;
        this.key = key;
    }

    public T map() { return map; }

    public Object key() { return key; }

    public String name() { return name(map, key); }

    /** The item's name as messages and files show it: p, p[3], x['a',2]. */
    public static String name(Entity<?> entity, Object key) {
        if (key == null)
            return entity.name();
        StringBuilder sb = new StringBuilder(entity.name()).append('[');
        if (key instanceof Tuple) {
            Tuple t = (Tuple) key;
            for (int i = 0, n = t.size(); i < n; i++)
                sb.append(i != 0 ? "," : "").append(SAMPL.formatKey(t.get(i)));
        } else
            sb.append(SAMPL.formatKey(key));
        return sb.append(']').toString();
    }

    /** The scenario position (if any, >= 0) holds SAMPL.Scenario.INSTANCE, which prints as ?. */
    public static String name(Entity<?> entity, Object key, int scenarioIndex) {
        return name(entity, key);
    }
}
