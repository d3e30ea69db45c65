package unnamed;

import java.util.Vector;

final class ItemList {

    public ItemList() {
        items = new Vector(10);
    }

    public final void addItem(MenuEntry entry) {
        items.addElement(entry);
    }

    String title;
    Vector items;
}
