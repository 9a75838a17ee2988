package sampl.lang;

import sampl.SAMPLException;

/** A table's data column: its name in the file and the entity it reads or writes. */
public class Column {
    private final String name;
    private final String entityName;
    Entity<?> entity;

    Column(String name, String entityName) {
        this.name = name;
        this.entityName = entityName;
    }

    public String getName() { return name; }

    /** Looks the entity up: a read fills a parameter, a write takes a parameter or a variable. */
    void resolve(SAMPL sampl, boolean read) throws SAMPLException {
        entity = sampl.getEntity(entityName);
        if (!(entity instanceof Parameter || !read && entity instanceof VariableMap))
            throw new SAMPLException("table column " + name + ": " + entityName + " is not a "
                    + (read ? "parameter" : "parameter or variable"));
    }

    Object value(Object key) throws SAMPLException {
        Object v = entity.get(key);
        return v instanceof Variable ? (Object) ((Variable) v).val() : v;
    }
}
