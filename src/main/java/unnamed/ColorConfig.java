package unnamed;

// Sets how each recolour style of GameCanvas.palettes is applied (see BinResource.createRawImage)
public final class ColorConfig {
    public static void initColors() {
        for (int i = 0; i < GameCanvas.palettes.length; ++i) {
            IntArrayPair palette = GameCanvas.palettes[i];
            // 0: colours stay, 1: swap ids[j] for values[j]
            palette.status = 0;
            for (int j = 0; j < palette.ids.length; ++j) {
                if (palette.ids[j] != palette.values[j]) {
                    palette.status = 1;
                }
            }
        }
    }
}
