package sampl.lang;

import sampl.SAMPLException;

/** Reading an item that has no value, e.g. "no value for p[3]". */
public class NoDataException extends SAMPLException {
    public NoDataException(Entity<?> entity, Object key, boolean item) {
        super("no value for " + (item ? MapItem.name(entity, key) : entity.name()));
    }
}
