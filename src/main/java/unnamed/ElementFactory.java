package unnamed;

// Hands out the image bank that animation frames of a given kind are cut from
public interface ElementFactory {
    BinResource create(int type, int index);
}
