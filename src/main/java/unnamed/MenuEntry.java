package unnamed;

final class MenuEntry {

    public MenuEntry(String s) {
        title = s;
    }

    String title;
    String subtitle;
}
