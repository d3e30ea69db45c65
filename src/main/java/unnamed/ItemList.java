/*
 * Holds a name and a Vector of MenuEntry objects, kept in the order addItem was called.
 */
package unnamed;

import java.util.Vector;

final class ItemList {

    public ItemList() {
        attributes = new Vector(10);
    }

    public final void addItem(MenuEntry entry) {
        attributes.addElement(entry);
    }

    String name;
    Vector attributes;
}
