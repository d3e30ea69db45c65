/*
 * Pairs a name fixed at construction with a value that callers set later.
 */
package unnamed;

final class MenuEntry {

    public MenuEntry(String s) {
        name = s;
    }

    String name;
    String value;
}
