package unnamed;

// 设置 GameCanvas.palettes 中每种换色方式的用法（见 BinResource.createRawImage）
public final class ColorConfig {
    public static void initColors() {
        for (int i = 0; i < GameCanvas.palettes.length; ++i) {
            IntArrayPair palette = GameCanvas.palettes[i];
            // 0：颜色不变，1：把 fromColors[j] 换成 toColors[j]
            palette.status = 0;
            for (int j = 0; j < palette.fromColors.length; ++j) {
                // One differing pair is enough to set status 1. An empty fromColors leaves 0.
                // toColors must be at least as long as fromColors.
                if (palette.fromColors[j] != palette.toColors[j]) {
                    palette.status = 1;
                }
            }
        }
    }
}
