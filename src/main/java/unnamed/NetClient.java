package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

// RankCanvas's link to the mbox SDK: builds the ScreenFacade and hands the SDK's results to the MessageHandler.
public final class NetClient implements ClickListener {
	// 0: score area (rank list, upload) answers through onEntry; 1: challenge area answers through onAttribute
	public static int mode = 0;
	public ScreenFacade screen;
	public UserInfo player = null;
	public ItemInfo opponent = null;
	public TagInfo[] rankList = null;
	private MessageHandler handler;
	private GameCanvas game;
	private Display display;
	private Displayable parent;
	// onEntry id of the score-area request still waiting: 2 upload, 3 rank list
	private int pending = 0;
	/**
	 * Set by the first fetchRank and cleared only by start, so a visit sends at most one rank-list
	 * request.
	 */
	private boolean fetched = false;
	// onAttribute id a failed challenge-area request reports to: 9 list, 8 challenge, 11 give up
	public int attribute = 0;

	public NetClient(MIDlet midlet, Display display, Displayable parent, int leftKey, int rightKey, int width, int height, MessageHandler handler, int level, int stage, String title, GameCanvas game) {
		this.display = display;
		this.parent = parent;
		this.handler = handler;
		this.game = game;
		screen = new ScreenFacade(midlet, display, parent, this, width, height, leftKey, rightKey, level, stage, title);
	}

	// A new visit of the rank list: the next fetchRank asks the server again.
	public final void start() {
		mode = 0;
		fetched = false;
	}

	// Drops the answer of a request nobody waits for any more.
	public final void cancel() {
		pending = 0;
	}

	// Asks for the server's scoreTop once per visit.
	public final void fetchRank() {
		if(fetched) {
			return;
		}

		fetched = true;
		mode = 0;
		pending = 3;
		screen.request(12);
	}

	// Sends the score and the stats text ("combo|hammers|time|") kept in RankCanvas.resultText.
	public final void upload(int score, String nickName) {
		mode = 0;
		pending = 2;
		handler.onToggle(false);
		screen.uploadScore(score, nickName, 0, 0, RankCanvas.resultText, "", "");
	}

	// Ends the exchange and shows the rank list (a fresh one when already there).
	public final void close() {
		pending = 0;
		game.goToScene(60000);
	}

	public final void onItemAction(int id, StatusCode status) {
		// The SDK's busy indicator is turned off only while its own screen is up; a successful
		// login (id 1) also returns to parent.
		if(display.getCurrent() != parent) {
			handler.onToggle(false);
			if(id == 1 && status.code == 0) {
				// logged in: back to the game's screen
				screen.view.getScreen().prepareExit();
				display.setCurrent(parent);
			}
		}

		if(id == -1) {
			// the request failed: the SDK's error text
			handler.onEntry(mode == 0 && pending != 0 ? pending : 6, true, status.label);
			pending = 0;
			if(mode == 1 && attribute != 0 && screen.view.hasUid()) {
				// and the challenge scene's own error state, whose right soft key goes back
				handler.onAttribute(attribute, status);
			}
			return;
		}

		// In challenge mode every id passes straight to onAttribute, without the score-area
		// bookkeeping below.
		if(mode == 1) {
			handler.onAttribute(id, status);
			return;
		}

		switch(id) {
			case 1: {
				break;
			}
			case 7: {
				player = screen.view.getPlayer();
				break;
			}
			case 8:
			case 10: {
				opponent = screen.view.getOpponent();
				break;
			}
			default: {
				// An answer with no waiting request is dropped.
				if(pending != 0) {
					// pending is cleared before onEntry, so a request the handler starts from
					// inside onEntry keeps its new pending id.
					int request = pending;
					pending = 0;
					handler.onEntry(request, status.code != 0, status.label);
				}
				break;
			}
		}
	}
}
