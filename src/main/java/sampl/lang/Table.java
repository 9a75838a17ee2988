package sampl.lang;

import java.util.Collections;
import java.util.List;
import java.util.Set;

/** A table declaration's item (smallest form; tables issue). */
public class Table extends MapItem<TableMap> {
    public Table(TableMap map, Object key) {
        super(map, key);
    }

    public String[] getStrings() { return new String[0]; }
    public int getNumKeyCols() { return 1; }
    public String[] getKeyColNames() { return new String[0]; }
    public Set<?> getInSet() { return null; }
    public List<Parameter> getParameters() { return Collections.emptyList(); }
}
