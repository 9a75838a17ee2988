package sampl.lang;

import java.util.List;
import java.util.Set;

import sampl.SAMPLException;

/** A table declaration's item: its strings (the first names the file); the rest is the map's. */
public class Table extends MapItem<TableMap> {
    private final String[] strings;

    Table(TableMap map, Object key, String[] strings) {
        super(map, key);
        this.strings = strings;
    }

    /** A copy, since TableInfo puts table_dir before the first string. */
    public String[] getStrings() { return strings.clone(); }
    public int getNumKeyCols() { return map().keyNames.length; }
    public String[] getKeyColNames() { return map().keyNames.clone(); }
    public Set<?> getInSet() throws SAMPLException { return map().getInSet(); }
    public List<Parameter> getParameters() { return map().getParameters(); }
}
