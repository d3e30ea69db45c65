/*
 * Wraps a caller's Hashtable array in one object, keeping that same array reference.
 */
package unnamed;

import java.util.Hashtable;

final class TableHolder {
	
    public TableHolder(Hashtable hashtables[]) {
        tables = null;
        tables = hashtables;
    }

    public Hashtable tables[];
}
