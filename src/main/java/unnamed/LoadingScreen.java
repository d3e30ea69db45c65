/*
 * Paints the pre-game scenes chosen by GameCanvas.sceneId: a shrinking-tile wipe, a sound on/off
 * prompt, and a loading scene with a short intro animation followed by a progress bar. enter
 * prepares the loading scene, and exit frees whatever the scene being left had loaded. While the
 * bar is shown, updateProgress hands progress values to a background ThreadUpdater through the
 * shared static loadingId and loaded, which loadCurrent and stopLoad also use. paintLogo runs its
 * own splash sequence through loadState before requesting the loading scene.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LoadingScreen {
	private static GameCanvas game;
	private static BinResource loadBin = null;
	private Image soundPic;
	private int frameTick = 0;
	private int phase = 0;
	/**
	 * Splash step for paintLogo: 0, 10, 1, 20, 2, then -1 when scene 5 is requested;
	 * updateProgress sets -100 once loading ends, after which loadCurrent does nothing.
	 */
	public static int loadState = 0;
	// Packed draw offsets: x in the low 16 bits, y in the high 16 bits
	private int[] partOffsets = new int[]{5898289, 2293861, 1835040, 4259920};
	private int[] altPartOffsets = new int[]{5374004, 2424927, 2293796, 4259913};
	// Per-frame part flags: visibility, image, offset table and palette style selectors
	private int[] frameParts = new int[]{360449, 360451, 372755, 340019, 340023, 340031, 602367, 1048575};
	/**
	 * Packed like partOffsets; entry k holds the offset of image k + 2.
	 */
	private int[] imageOffsets = new int[]{3801145, 3932220, 5111869, 2752585, 2490440};
	private int styles = 12816;
	private static int loadingId = 0;
	private static boolean loaded = true;
	private static ThreadUpdater loader;
	private static int progress = 0;
	private static Image logo;
	private static Image logoFlash;

	public LoadingScreen(GameCanvas canvas) {
		game = canvas;
	}

	public final void enter() {
		switch (GameCanvas.sceneId) {
		case 5:
			RequestDispatcher.log("Change to loading.", (byte) 1);
			this.frameTick = 0;
			this.phase = 1;

			try {
				(loadBin = new BinResource("la", 8, 5)).closeStream();
			} catch (Exception e) {
			}

			// The scene starts at phase 1, so after two blank frames from frameTick -2 it goes
			// straight to the progress bar. progress -1 is odd, so its first advance moves it to
			// 4, an even value that starts a load.
			this.frameTick = -2;
			progress = -1;
		default:
		}
	}

	public final void paint() {
		switch (GameCanvas.sceneId) {
		case 1:
			int done = 1;
			MainCanvas.fillScreen(16777215);
			MainCanvas.graphics.setColor(0);

			for (int col = 0; col < 6; ++col) {
				for (int row = 0; row < 3; ++row) {
					// Each 22-pixel cell of the 6 by 3 grid holds a centered square whose side is
					// col + row + 25 - phase, capped at 22. Squares therefore shrink one pixel a
					// frame, top-left first. The cell at col 5, row 2 vanishes last, once phase
					// passes 32, and scene 0 is then requested.
					int w = col + row + 22 - this.phase + 3;
					int h = col + row + 22 - this.phase + 3;
					if (w >= 0 && h >= 0) {
						if (w > 22) {
							w = 22;
						}

						if (h > 22) {
							h = 22;
						}

						MainCanvas.graphics.fillRect(col * 22 + (22 - w >> 1), row * 22 + (22 - h >> 1), w, h);
						done = 0;
					}
				}
			}

			++this.phase;
			if (done != 0) {
				GameCanvas.requestScene(0);
			}
			break;
		case 4:
			Graphics graphics = MainCanvas.graphics;
			MainCanvas.fillScreen(0);
			switch (MainCanvas.keyCode) {
			// -7 turns music off, while -6, -5 and 53 (the '5' key code) turn it on. Turning it on
			// restores the saved level or, if that is 0, sets 100 / volumeStep steps, e.g. 5 when
			// volumeStep is 20.
			case -7:
				MainCanvas.musicLevel = 0;
				game.sceneView.musicVolume = 0;
				GameCanvas.requestScene(0);
				break;
			case -6:
			case -5:
			case 53:
				game.state.loadVolume();
				if (game.sceneView.musicVolume == 0) {
					game.sceneView.musicVolume = 100 / game.sceneView.volumeStep;
					game.state.saveVolume();
				} else {
					MainCanvas.musicLevel = game.sceneView.musicVolume * game.sceneView.volumeStep;
				}

				GameCanvas.applyVolume();
				GameCanvas.requestScene(0);
			}

			if (this.soundPic == null) {
				try {
					BinResource bin;
					(bin = new BinResource("la", 8, 0)).closeStream();
					this.soundPic = bin.getImage(7);
					bin.clearCache();
					System.gc();
				} catch (Exception e) {
					RequestDispatcher.log("err @ create sound pic : " + e.getMessage(), (byte) 3);
				}
			}

			graphics.drawImage(this.soundPic, 88, 110, 33);
			graphics.setColor(16777215);
			graphics.drawString("开启声音？", 88, 115, 17);
			GameCanvas.drawLeftSoftKey("是", 16777215);
			GameCanvas.drawRightSoftKey("否", 16777215);
			break;
		case 5:
			Graphics frameGraphics = MainCanvas.graphics;
			MainCanvas.fillScreen(0);
			if (this.frameTick < 0) {
				MainCanvas.fillScreen(0);
				++this.frameTick;
			} else if (this.phase == 0) {
				MainCanvas.fillScreen(0);
				if (this.frameTick < 22) {
					for (int part = 0; part < 4; ++part) {
						// For frame group frameTick / 3, bit part says whether the part is drawn
						// and bit part + 4 picks image 0 or 1. Bit part + 8 chooses
						// altPartOffsets, and the two bits at 12 + 2 * part select one of the
						// 4-bit codes in styles.
						if ((this.frameParts[this.frameTick / 3] >> part & 1) != 0) {
							loadBin.getImage(this.frameParts[this.frameTick / 3] >> part + 4 & 1,
									(byte) (this.styles >> ((this.frameParts[this.frameTick / 3] >> 12 + (part << 1) & 3) << 2) & 15));

							int offset;
							if ((this.frameParts[this.frameTick / 3] >> part + 8 & 1) == 0) {
								offset = this.partOffsets[part];
							} else {
								offset = this.altPartOffsets[part];
							}

							// Offsets are relative to (26, 32): x comes from the low 16 bits and y
							// from the high bits, and anchor 3 centers the image on that point.
							frameGraphics.drawImage(loadBin.image, 26 + (offset & '\uffff'), 32 + (offset >> 16) & '\uffff', 3);
						}
					}
				} else {
					loadBin.getImage(2);
					frameGraphics.drawImage(loadBin.image, 26 + (this.imageOffsets[0] & '\uffff'), 32 + ((this.imageOffsets[0] >> 16) & '\uffff'), 3);
					// Only tick 22 reaches this white fill. Later ticks draw image 5 or 6,
					// alternating every three ticks, then images 3 and 4, until tick 36 switches
					// to the progress bar.
					if (this.frameTick <= 22) {
						MainCanvas.fillScreen(16777215);
					}

					if (this.frameTick > 22) {
						int frame = this.frameTick / 3 % 2 == 0 ? 5 : 6;
						loadBin.getImage(frame);
						frameGraphics.drawImage(loadBin.image, 26 + (this.imageOffsets[frame - 2] & '\uffff'),
								32 + ((this.imageOffsets[frame - 2] >> 16) & '\uffff'), 3);
						loadBin.getImage(3);
						frameGraphics.drawImage(loadBin.image, 26 + (this.imageOffsets[1] & '\uffff'), 32 + ((this.imageOffsets[1] >> 16) & '\uffff'), 3);
						loadBin.getImage(4);
						frameGraphics.drawImage(loadBin.image, 26 + (this.imageOffsets[2] & '\uffff'), 32 + ((this.imageOffsets[2] >> 16) & '\uffff'), 3);
					}
				}

				++this.frameTick;
				if (this.frameTick > 36) {
					this.frameTick = 0;
					this.phase = 1;
				}
			} else {
				MainCanvas.graphics.setColor(598825);
				MainCanvas.graphics.fillRect(38, 166, 100, 4);
				MainCanvas.graphics.setColor(281460);
				MainCanvas.graphics.drawRect(37, 165, 102, 6);
				MainCanvas.graphics.setColor(3066306);
				// progress runs from -1 to past 100, so it is clamped to 1..100 and used directly
				// as the bar's pixel width out of 100.
				int percent = progress > 0 ? progress : 1;
				if (percent > 100) {
					percent = 100;
				}

				MainCanvas.graphics.fillRect(38, 166, percent * 100 / 100, 5);
				MainCanvas.graphics.setColor(1278093);
				MainCanvas.graphics.fillRect(38, 169, percent * 100 / 100, 2);
				updateProgress();
			}
		}

	}

	public final void exit() {
		switch (GameCanvas.prevScene) {
		case 4:
			this.soundPic = null;
			break;
		case 5:
			if (loadBin != null) {
				loadBin.clearCache();
				loadBin = null;
			}

			System.gc();
		}

	}

	public static void paintPaused() {
		MainCanvas.graphics.setColor(0);
		MainCanvas.graphics.fillRect(0, 0, 176, 220);
		MainCanvas.graphics.setColor(16777215);
		MainCanvas.graphics.drawString("游戏暂停中...", 88, 101, 17);
		GameCanvas.drawLeftSoftKey("继续游戏", 16777215);
	}

	/**
	 * Records the id, marks loading unfinished and runs a new ThreadUpdater on its own thread; it
	 * shares the class lock with stopLoad and loadCurrent.
	 */
	private static synchronized void startLoad(int id) {
		loadingId = id;
		loaded = false;
		loader = new ThreadUpdater();
		(new Thread(loader)).start();
	}

	public static synchronized void stopLoad() {
		loaded = true;
		loadingId = -1;
		loader = null;
	}

	public static final synchronized void loadCurrent() {
		if (loadState >= -1) {
			try {
				game.loadScene(loadingId);
			} catch (Exception e) {
				RequestDispatcher.log("loading err in loadByThread!!!" + e.getMessage(), (byte) 3);
			}

		}
	}

	private static void updateProgress() {
		// progress moves only on even transitionA ticks. An even value starts a load keyed by that
		// value, and an odd value waits until loaded is true. From -1 it steps 4, 9, 14 and so on,
		// and once it reaches 120 scene 4 is requested.
		if (GameCanvas.transitionA % 2 == 0) {
			try {
				if (progress % 2 == 0) {
					startLoad(progress);
				} else if (!loaded) {
					return;
				}
			} catch (Exception e) {
				RequestDispatcher.logTagLevel("loading err:", e.getMessage(), (byte) 3);
			}
		}

		if (progress >= 120) {
			GameCanvas.requestScene(4);
			loadState = -100;
		}

		if (GameCanvas.transitionA % 2 == 0) {
			progress += 5;
		}
	}

	public static void paintLogo() {
		try {
			if (logo == null) {
				BinResource bin;
				logo = (bin = new BinResource("lg", 0, 0)).readImage();
				logoFlash = bin.readImage();
				bin.release();
				bin.closeStream();
			}

			MainCanvas.graphics.setClip(0, 0, 176, 220);
			MainCanvas.fillScreen(16748800);
			MainCanvas.graphics.drawImage(logo, 88, 110, 3);
			switch (loadState) {
			// Step 0 arms a 25-tick countdown in step 10 that lasts 26 frames. Step 1 then shows
			// the flash image for six frames, step 20 for one, and step 2 until transitionB
			// reaches exactly 10.
			case 0:
				loadState = 10;
				GameCanvas.transitionA = 25;
				return;
			case 1:
				MainCanvas.fillScreen(16777215);
				MainCanvas.graphics.drawImage(logoFlash, 88, 110, 3);
				--GameCanvas.transitionA;
				if (GameCanvas.transitionA < 0) {
					loadState = 20;
				}

				return;
			case 2:
				MainCanvas.fillScreen(16777215);
				MainCanvas.graphics.drawImage(logoFlash, 88, 110, 3);
				++GameCanvas.transitionB;
				if (GameCanvas.transitionB == 10) {
					logo = null;
					logoFlash = null;
					System.gc();
					GameCanvas.requestScene(5);
					loadState = -1;
				}

				return;
			case 10:
				--GameCanvas.transitionA;
				if (GameCanvas.transitionA < 0) {
					GameCanvas.transitionA = 5;
					loadState = 1;
				}

				return;
			case 20:
				MainCanvas.fillScreen(16777215);
				MainCanvas.graphics.drawImage(logoFlash, 88, 110, 3);
				loadState = 2;
			}

		} catch (Exception e) {
			RequestDispatcher.log("Loading Err @ " + loadState, (byte) 3);
			if (RequestDispatcher.isLevelEnabled(3)) {
				System.out.println(RequestDispatcher.levelName((byte) 3));
				e.printStackTrace();
			}
		}
	}
}
