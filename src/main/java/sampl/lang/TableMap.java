package sampl.lang;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import sampl.SAMPLException;

/**
 * A table declaration: direction (IN, OUT or INOUT), the key set (S <- is filled by a read, S ->
 * gives the keys a write takes and a read keeps), key column names and data columns. Entities are
 * named, and looked up at each read or write.
 */
public class TableMap extends Entity<Table> {
    private final String direction;
    private final String setName;
    private final boolean setIn;
    final String[] keyNames;
    private final List<Column> columns = new ArrayList<>();
    /** The set a read fills (S <-), or null. */
    private Set<Object> readSet;
    /** Keys and values of a write, flat. */
    private List<Object> rows;

    public TableMap(SAMPL sampl, String name, String direction, String setName, boolean setIn,
            String[] keyNames, String[] colNames, String[] entityNames) {
        super(sampl, name);
        this.direction = direction;
        this.setName = setName;
        this.setIn = setIn;
        this.keyNames = keyNames;
        for (int i = 0; i < colNames.length; i++)
            columns.add(new Column(colNames[i], entityNames[i]));
    }

    public void addTable(Object key, String[] strings) {
        map.put(key, new Table(this, key, strings));
    }

    private SetMap keySet() throws SAMPLException {
        Entity<?> e = sampl().getEntity(setName);
        if (!(e instanceof SetMap))
            throw new SAMPLException("table " + name() + ": " + setName + " is not a set");
        return (SetMap) e;
    }

    Set<?> getInSet() throws SAMPLException {
        return setName == null || setIn ? null : keySet().get(null);
    }

    List<Parameter> getParameters() {
        List<Parameter> params = new ArrayList<>();
        for (Column c : columns)
            params.add((Parameter) c.entity);
        return params;
    }

    /**
     * TableInfo asks for the columns before a read or write, so the work that may fail happens
     * here: entities are looked up, S <- gets a new set, and a write collects its rows (a missing
     * value is an error), since collectData cannot report one.
     */
    public List<Column> getColumns(boolean read) throws SAMPLException {
        if (!direction.contains(read ? "IN" : "OUT"))
            throw new SAMPLException("table " + name() + " is " + direction + " only");
        for (Column c : columns)
            c.resolve(sampl(), read);
        readSet = null;
        if (read) {
            if (setName != null && setIn)
                keySet().put(null, readSet = new LinkedHashSet<>());
            return columns;
        }
        Collection<Object> keys;
        if (setName != null)
            keys = keySet().get(null);
        else {
            keys = new LinkedHashSet<>();
            for (Column c : columns)
                for (Map.Entry<Object, ?> e : c.entity.entrySet())
                    keys.add(e.getKey());
        }
        rows = new ArrayList<>();
        for (Object key : keys) {
            rows.add(key);
            for (Column c : columns)
                rows.add(c.value(key));
        }
        return columns;
    }

    public void addRow(SAMPL sampl, Object key, Object[] values) throws SAMPLException {
        if (readSet != null)
            readSet.add(key);
        for (int i = 0; i < columns.size(); i++)
            ((Parameter) columns.get(i).entity).insert(key, values[i]);
    }

    public void collectData(SAMPL sampl, List<Object> data) {
        data.addAll(rows);
        rows = null;
    }
}
