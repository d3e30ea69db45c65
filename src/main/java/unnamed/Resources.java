/*
 * Constructing an instance builds six shared BinResource objects in static fields and closes the
 * stream of each one; flushAll clears the cache of each of these that was created.
 */
package unnamed;

public final class Resources {
	public static BinResource uiBin;
	public static BinResource blockBin;
	public static BinResource menuBin;
	public static BinResource toolsBin;
	public static BinResource bgBin;
	public static BinResource moreGameBin;

	public Resources() {
		// If any constructor or closeStream call throws, the remaining assignments are skipped, so
		// later fields can stay null.
		try {
			(uiBin = new BinResource("ui", 77, 77)).closeStream();
			(blockBin = new BinResource("block", 33, 33)).closeStream();
			(menuBin = new BinResource("menu", 144, 144)).closeStream();
			(toolsBin = new BinResource("tools", 5, 5)).closeStream();
			(bgBin = new BinResource("bg", 4, 4)).closeStream();
			(moreGameBin = new BinResource("moregame", 18, 18)).closeStream();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The null checks let this run before construction or after a partial failure.
	 */
	public static void flushAll() {
		if (uiBin != null) {
			uiBin.clearCache();
		}

		if (blockBin != null) {
			blockBin.clearCache();
		}

		if (menuBin != null) {
			menuBin.clearCache();
		}

		if (toolsBin != null) {
			toolsBin.clearCache();
		}

		if (bgBin != null) {
			bgBin.clearCache();
		}

		if (moreGameBin != null) {
			moreGameBin.clearCache();
		}

	}
}
