package sampl.lang;

import java.util.Collections;
import java.util.List;

import sampl.SAMPLException;

/** A table declaration (smallest form; tables issue). */
public class TableMap extends Entity<Table> {
    public TableMap(SAMPL sampl, String name) {
        super(sampl, name);
    }

    public List<Column> getColumns(boolean read) { return Collections.emptyList(); }

    public void addRow(SAMPL sampl, Object key, Object[] values) throws SAMPLException {
    }

    public void collectData(SAMPL sampl, List<Object> data) {
    }
}
