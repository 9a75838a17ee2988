/*
 * Feeds parsed data into entities. enterData(name, key) starts a fresh key set that addKey fills,
 * and enterData(params) chooses the parameters that the addData and setDefaultData calls write
 * into.
 */
package sampl.lang;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * An object that allows setting the data on entities.
 */
public final class DataSetter {
    private SAMPL sampl;
    private Set<Object> set;
    private Parameter[] params;

    public DataSetter(SAMPL s) {
        sampl = s;
    }

    public void enterData(String name, Object key) {
        SetMap map = (SetMap)sampl.getEntity(name);
        set = new LinkedHashSet<>();
        if (map != null) {
            // The set is stored before any keys are added, so later addKey calls show up through
            // the map; when no entity has that name, the keys go nowhere.
            map.put(key, set);
        }
    }

    public void enterData(Parameter[] params) {
        this.params = params;
    }

    public void addKey(Object key) {
        set.add(key);
    }

    public void addData(Object value) {
        params[0].insert(null, value);
    }

    public void setDefaultData(Object value) {
        for (Parameter param : params) {
            param.setDefault(value);
        }
    }

    public void addData(Object key, Object value, int index) {
        params[index].insert(key, value);
    }
}
