/*
 * Drives a set of network-backed screens: a score ranking list, a score upload flow, a login
 * prompt, a tabbed data list with a scrolling marquee, a challenge-connect screen and a give-up
 * screen. drawState is called with a screen id from 60000 to 60005; it paints that screen and
 * reads MainCanvas key state. The fields listState, uploadStep, dataState, connectState and
 * giveUpState choose what each screen shows. Network results arrive through onEntry (request ids)
 * and onAttribute (type codes with a StatusCode), which move those states and switch scenes
 * through menu.goToScene. The shared lines array holds wrapped message text, ranking entries or
 * error text, depending on which state last set it.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class RankCanvas implements Drawer, MessageHandler {
	/**
	 * Every network call, and the player, opponent and rankList data the screens read, go through
	 * this client.
	 */
	private NetClient client = null;
	private int points = 0;
	private String title = "";
	/**
	 * The meaning of the entries depends on the state that last filled this array. After
	 * setWrappedText or listState 3 each entry is one wrapped text line; after listState 2 each
	 * entry is one ranking record.
	 */
	private String[] lines = null;
	/**
	 * 0 shows the upload prompt and 1 is the in-progress frame. 2 holds the failure text set by
	 * step 1, and 3 holds the server result from onEntry request 2.
	 */
	private int uploadStep = 0;
	/**
	 * 0 is idle and 1 is fetching, which calls fetchRank on every frame. 2 shows ranking entries
	 * and 3 shows a message text.
	 */
	private int listState = 0;
	private String message = "";
	private int pendingAction = 0;
	/**
	 * Set by onEntry when request 1 or 6 fails, and cleared by key -7 in drawMessage.
	 */
	public boolean hasMessage = false;
	/**
	 * Index of the first visible line or row. It is reset to 0 whenever lines is replaced, so a
	 * new text starts at the top.
	 */
	private int scrollOffset = 0;
	private GameCanvas owner;
	private MenuBar menu = null;

	/**
	 * Only midlet, display, parent, menu and owner are used; NetClient gets fixed keys -6/-7 and a
	 * 176x220 size. The title field is still "" here. scroller has no initializer, so it is always
	 * null at this point and the grid is always created.
	 */
	public RankCanvas(MIDlet midlet, Display display, Displayable parent, int leftKey, int rightKey, int width, int height, int level, int stage, MenuBar menu, GameCanvas owner) {
		this.owner = owner;
		client = new NetClient(midlet, display, parent, -6, -7, 176, 220, this, 101, 64, title, owner);
		this.menu = menu;
		if(scroller == null) {
			scroller = new GridLayout(0, 1, 1, this);
		}
	}

	/**
	 * The failure branch routes each request id to its own display. Requests 1 and 6 raise the
	 * message overlay, 2 ends the upload at step 3, 3 shows the error in the ranking list, and 4
	 * shows a prefixed failure text. Ids not listed are ignored.
	 */
	public final void onEntry(int requestId, boolean failed, String result) {
		System.out.println("bError == " + failed + "   result = " + result);
		if(failed) {
			switch(requestId) {
				case 1: 
				case 6: {
					message = result;
					// The message is wrapped at 166 pixels. drawMessage also keeps message itself,
					// so a one-line result can be drawn unwrapped.
					lines = TextBuffer.wrap(message, '\n', 166);
					hasMessage = true;
					break;
				}
				case 2: {
					setUploadStep(3, result);
					break;
				}
				case 3: {
					setListState(3, result);
					break;
				}
				case 4: {
					setWrappedText("Q币支付失败：" + result, 166);
					break;
				}
			}

			return;
		}

		switch(requestId) {
			case 2: {
				setUploadStep(3, result);
				break;
			}
			case 3: {
				// A null result and the literal text "null" both count as an empty ranking and
				// show a fixed notice instead of entries.
				if((result == null) || (result.equals("null"))) {
					setListState(3, "无排行榜数据");
					break;
				}

				setListState(2, result);
				break;
			}
			case 4: {
				// On success, request 4 leaves this screen for the game.
				menu.showGame();
				break;
			}

		}
	}

	/**
	 * Steps 0, 2 and 3 rewrap the text at 136 pixels and reset scrolling. Step 1 returns early, so
	 * the lines already shown stay in place. Any other value only stores the step.
	 */
	private void setUploadStep(int step, String text) {
		this.uploadStep = step;
		switch (step) {
		case 0:
		case 2:
		case 3:
			this.setWrappedText(text, 136);
			break;
		case 1:
			return;
		default:
			break;
		}
	}

	private void setWrappedText(String text, int limit) {
		this.lines = TextBuffer.wrap(text, '\n', limit);
		this.scrollOffset = 0;
	}

	// Draws the wrapped text lines inside a framed panel with a scroll bar.
	private void paintTextList(int x, int y, int width, int height, int anchor, int textColor, int outlineColor) {
		// Ignores its parameters except outlineColor and always draws at fixed coordinates. Eight
		// lines are shown, 20 px apart, from y 55.
		GameMenuScreen.drawBorderedPanel(MainCanvas.graphics, 15, 50, 146, 145);
		// heldKey is read rather than keyCode, so the text keeps scrolling while the key stays
		// down. Down stops once the last line is visible: with 12 lines the offset stops at 4,
		// because 4 + 8 is not below 12.
		switch(MainCanvas.heldKey) {
			case -2: 
			case 56: {
				if(this.scrollOffset + 8 < this.lines.length) {
					this.scrollOffset = MainCanvas.wrapIncrement(this.scrollOffset, this.lines.length, false);
				}
				break;
			}
			case -1: 
			case 50: {
				if(this.scrollOffset > 0) {
					this.scrollOffset = MainCanvas.wrapDecrement(this.scrollOffset, this.lines.length, false);
				}
				break;
			}
			default: {
				break;
			}
		}

		int lineY = 55;
		// The scroll bar appears only when more than 8 lines exist. The thumb height 1320/len is
		// 8*165/len, the visible share of the 165 px track. For 12 lines at offset 4, the thumb
		// starts at 55 + 4*165/12 = 110 and is 110 px tall.
		if(8 < this.lines.length) {
			MainCanvas.graphics.setColor(9546);
			MainCanvas.graphics.drawRect(166, 55, 2, 165);
			MainCanvas.graphics.setColor(745597);
			MainCanvas.graphics.fillRect(167, 55, 1, 165);
			MainCanvas.graphics.setColor(4848122);
			MainCanvas.graphics.fillRect(167, 55 + this.scrollOffset * 165 / this.lines.length, 1, 1320 / this.lines.length);
		}

		MainCanvas.graphics.setColor(16777215);
		for(int line = this.scrollOffset; line < this.scrollOffset + 8 && line < this.lines.length; ++line) {
			FrameDrawer.drawOutlinedText(MainCanvas.graphics, this.lines[line], 88, lineY, 17, 0, outlineColor);
			lineY += 20;
		}
	}

	/**
	 * Case 1 cancels any running client request. Case 2 splits the records on "|#|". listState is
	 * stored after the switch, so setWrappedText's scroll reset in case 3 happens first.
	 */
	private void setListState(int state, String content) {
		switch (state) {
	        case 1:
	            this.client.cancel();
	            break;
	        case 2:
	            this.lines = TextUtil.split(content, "|#|");
	            this.scrollOffset = 0;
	            break;
	        case 3:
	            this.setWrappedText(content, 166);
	            break;
		}

		this.listState = state;
	}

	public final void drawMessage(Graphics g) {
		// The dismiss key is checked before the flag, so the frame on which -7 is pressed already
		// draws nothing.
		if (MainCanvas.keyCode == -7) {
			this.lines = null;
			this.hasMessage = false;
		}

		if (!this.hasMessage) {
			return;
		}

		this.menu.paintBackground();
		g.setColor(16777215);
		if (this.message.length() > 0) {
			// Centers the block vertically in the 220 px screen: each line takes 20 px minus the
			// final 2 px gap. For 3 lines, y = (220 - 58) / 2 = 81.
			int y = (220 - (this.lines.length * 20 - 2)) / 2;
			if (this.lines.length == 1) {
				// With a single line, the original message is drawn rather than lines[0].
				FrameDrawer.drawOutlinedText(MainCanvas.graphics, this.message, 88, y, 17, 16777215, 0);
				return;
			}
			for(int i = 0; i < this.lines.length; ++i) {
				FrameDrawer.drawOutlinedText(MainCanvas.graphics, this.lines[i], 88, y + i * 20, 17, 16777215, 0);
			}
		}
	}

	public final void onToggle(boolean enabled) {
		// The argument is ignored; the pause screen is always disabled.
		this.menu.setPauseScreenEnabled(false);
	}

	/**
	 * Holds the data string of the last finished upload, set in onUploadFinished.
	 */
	public static String resultText;

	/**
	 * X position of the marquee text in the data screen. It starts at the right edge (176), moves
	 * 3 px left per frame and wraps back once the text has fully left the box.
	 */
	private int marqueeX = 176;

	/**
	 * True after onUploadFinished records a new best score. While it is false, the marquee
	 * re-reads stats from the player's data on every frame.
	 */
	private boolean rankLoaded = false;

	public boolean highScoreMode = false;

	/**
	 * 0 loading, 1 list shown, 2 fetch error.
	 */
	private int dataState = 0;

	/**
	 * Current tab of the data screen, kept between 1 and 4 by the tab keys.
	 */
	public int menuIndex = 4;

	/**
	 * 0 connecting, 1 start the challenge, 2 error, 3 an opponent is already active.
	 */
	private int connectState = 0;

	/**
	 * 0 request sent, 1 give-up succeeded, 2 give-up failed.
	 */
	private int giveUpState = 0;

	/**
	 * Row of client.rankList chosen for a challenge. It is reused when a challenge is retried.
	 */
	public int selectedIndex = 0;

	private String[] stats = new String[5];

	/**
	 * Set by onAttribute type 10: 0 when the status code is 0, 1 when it is -1. Type 8 uses it to
	 * pick connect state 1 or 3.
	 */
	private int retryMode = 0;

	public final void onCommand(int command) {
		switch(command) {
			case 60000: {
				// Entering the ranking first cancels any running request, then starts the client.
				// drawState then calls fetchRank while listState stays 1.
				setListState(1, "");
				client.start();
				break;
			}
			case 60001: {
				// Builds the upload prompt from the current points and shows it as upload step 0.
				setUploadStep(0, "恭喜你!当前积分为：" + points + "(挑战成功获得锤子*5，失败获得锤子*1)，强烈推荐您免费上传积分，联网挑战其他玩家！");
				break;
			}
		}
	}

	// Draws the screen for the given screen id and handles its keys.
	public final void drawState(int screenId, Graphics g) {
		switch(screenId) {
		case 60000: {
			menu.paintBackground();
			g.setColor(0);
			FrameDrawer.drawOutlinedText(MainCanvas.graphics, "积分排行榜", 88, 16, 17, 16777215, 0);
			g.setColor(16777215);
			g.drawLine(0, 50, 176, 50);
			g.setColor(16777215);
			// fetchRank is called on every painted frame while listState stays 1. onEntry request
			// 3 moves the list to 2 or 3.
			switch(listState) {
				case 1: {
					FrameDrawer.drawOutlinedText(MainCanvas.graphics, "正在获取积分...", 88, 55, 17, 16777215, 0);
					client.fetchRank();
					break;
				}
				case 2: {
					if(lines.length <= 0) {
						FrameDrawer.drawOutlinedText(MainCanvas.graphics, "无积分数据", 88, 55, 17, 16777215, 0);
						break;
					}

					// each entry takes two rows: rank and score, then the QQ number
					switch(MainCanvas.heldKey) {
						case 56: 
						case -2: {
							// Each record takes two virtual rows, so the row count is lines.length
							// << 1 and five rows show at once. With 4 records there are 8 rows,
							// and scrolling down stops at offset 3.
							if(scrollOffset + 5 < lines.length << 1) {
								scrollOffset = MainCanvas.wrapIncrement(scrollOffset, lines.length << 1, false);
							}
							break;
						}
						case 50: 
						case -1: {
							if(scrollOffset > 0) {
								scrollOffset = MainCanvas.wrapDecrement(scrollOffset, lines.length << 1, false);
							}
							break;
						}
						default: {
							break;
						}
					}

					int rowY = 75;
					// The thumb is placed the same way as in paintTextList, on a 112 px track. For
					// 8 rows, the height is 560/8 = 70, the visible share of 5*112/8.
					if(5 < lines.length << 1) {
						MainCanvas.graphics.setColor(9546);
						MainCanvas.graphics.drawRect(166, 75, 2, 112);
						MainCanvas.graphics.setColor(745597);
						MainCanvas.graphics.fillRect(167, 75, 1, 112);
						MainCanvas.graphics.setColor(4848122);
						MainCanvas.graphics.fillRect(167, 75 + scrollOffset * 112 / (lines.length << 1), 1, 560 / (lines.length << 1));
					}

					MainCanvas.graphics.setColor(16777215);
					FrameDrawer.drawOutlinedText(MainCanvas.graphics, "排名", 20, 55, 17, 16777215, 0);
					FrameDrawer.drawOutlinedText(MainCanvas.graphics, "分数", 100, 55, 17, 16777215, 0);
					for(int row = scrollOffset; row < scrollOffset + 5 && row < lines.length << 1; ++row) {
						// row / 2 picks the record and row % 2 picks its half. The separator is
						// the first "|" in that record.
						int separator = lines[row / 2].indexOf("|");
						if(row % 2 == 0) {
							// When no "|" is present or it sits at index 0, the whole record
							// follows the rank number and is drawn left-anchored at x 10.
							// Otherwise the rank and the text before "|" are drawn in two centered
							// columns.
							if(separator <= 0) {
								FrameDrawer.drawOutlinedText(MainCanvas.graphics, (row / 2 + 1) + "." + lines[row / 2].substring(0, lines[row / 2].length()), 10, rowY, 20, 16777215, 0);
							}
							else {
								FrameDrawer.drawOutlinedText(MainCanvas.graphics, "" + (row / 2 + 1), 20, rowY, 17, 16777215, 0);
								FrameDrawer.drawOutlinedText(MainCanvas.graphics, lines[row / 2].substring(0, separator), 100, rowY, 17, 16777215, 0);
							}
						}
						else {
							// On the odd row, the text after the separator is shown. If there is
							// no separator, substring(0) yields the whole record.
							FrameDrawer.drawOutlinedText(MainCanvas.graphics, "QQ:" + lines[row / 2].substring(separator + 1, lines[row / 2].length()), 20, rowY, 20, 16777215, 0);
						}

						rowY += 20;
					}
					break;
				}
				case 3: {
					paintTextList(88, 55, 166, 165, 17, 0, 16777215);
					break;
				}
				default: {
					break;
				}
			}

			// While idle or fetching, there are no soft buttons or key handling, so the user
			// cannot leave until a result arrives.
			if(listState <= 1) {
				break;
			}

			menu.paintLeftButton();
			menu.paintRightButton();
			switch(MainCanvas.keyCode) {
				case -7: {
					menu.showChallengeMenu();
					break;
				}
				case -6: {
					// -6 closes the client, and -7 returns to the challenge menu.
					client.close();
					break;
				}
			}

			break;
		}
		case 60001: {
			menu.paintBackground();
			g.setColor(0);
			FrameDrawer.drawOutlinedText(MainCanvas.graphics, "上传积分", 88, 16, 17, 16777215, 0);
			g.setColor(16777215);
			g.drawLine(0, 50, 176, 50);
			g.setColor(16777215);
			switch(uploadStep) {
				case 0: {
					paintTextList(88, 55, 166, 165, 17, 0, 16777215);
					menu.paintLeftButton();
					menu.paintRightButton();
					switch(MainCanvas.keyCode) {
						case -7: {
							menu.showMain();
							break;
						}
						case -6: 
						case -5: {
							// Step 1 keeps the current lines, and the upload sends the stored
							// points.
							setUploadStep(1, "正在上传...");
							client.upload(points, "");
							break;
						}
					}

					break;
				}
				case 1: {
					FrameDrawer.drawOutlinedText(MainCanvas.graphics, "正在上传...", 88, 55, 17, 16777215, 0);
					// Step 1 is drawn for one frame only, then replaced by step 2 with the failure
					// text. Step 3 is reached only through onEntry request 2.
					setUploadStep(2, "积分上传失败！");
					break;
				}
				case 2: {
					paintTextList(88, 55, 166, 165, 17, 0, 16777215);
					menu.paintLeftButton();
					menu.paintRightButton();
					switch(MainCanvas.keyCode) {
						case -7: {
							menu.showMain();
							break;
						}
						case -6: {
							// Before a retry, a player with status 1 switches NetClient.mode to 0
							// and issues request 1002. The upload is then repeated from step 1.
							if((client.screen.view.getPlayer() != null) && (client.screen.view.getPlayer().status == 1)) {
								NetClient.mode = 0;
								client.screen.request(1002);
							}

							setUploadStep(1, "");
							client.upload(points, "");
							break;
						}
					}

					break;
				}
				case 3: {
					paintTextList(88, 55, 166, 165, 17, 0, 16777215);
					menu.paintLeftButton();
					menu.paintRightButton();
					switch(MainCanvas.keyCode) {
						case -7: {
							menu.showMain();
							break;
						}
						case -6: {
							client.close();
							break;
						}
					}

					break;
				}
			}

			break;
		}
		case 60002: {
			menu.paintBackground();
			// Once a uid exists, this screen jumps to tab 1 of the data screen in loading state.
			// The prompt below shows only until then.
			if(client.screen.view.hasUid()) {
				setDataState(1, 0);
				break;
			}

			MainCanvas.graphics.setColor(0);
			MainCanvas.graphics.drawString("请先登录QQ", 88, 110, 17);
			menu.paintLeftButton();
			menu.paintRightButton();
			switch(MainCanvas.keyCode) {
				case 53: 
				case 103: 
				case -6: 
				case -5: {
					// Keys 53, 103, -6 and -5 all start the login.
					startLogin();
					break;
				}
				case -7: {
					menu.showChallengeMenu();
					break;
				}
			}

			break;
		}
		case 60003: {
			menu.paintBackground();
			menu.paintTabs(menuIndex - 1);
			switch(dataState) {
				case 0: {
					MainCanvas.graphics.setColor(0);
					MainCanvas.graphics.drawString("数据获取中", 88, 110, 17);
					break;
				}
				case 1: {
					// An empty result shows a notice. The up/down keys below still run with
					// rowCount 0.
					if(scroller.rowCount == 0) {
						MainCanvas.graphics.setColor(0);
						MainCanvas.graphics.drawString("暂无数据", 88, 110, 17);
					}
					else {
						scroller.render();
						// The arrows mark rows hidden above (firstRow > 0) and below the three
						// visible rows.
						if(scroller.firstRow > 0) {
							Resources.menuBin.getImage(33);
							MainCanvas.drawSprite(Resources.menuBin.image, 88, 60, 17, 5);
						}

						if(scroller.firstRow + scroller.visibleRows < scroller.rowCount) {
							Resources.menuBin.getImage(33);
							MainCanvas.drawSprite(Resources.menuBin.image, 88, 160, 17, 6);
						}

						// stats is re-split from the player's data until an upload marks
						// rankLoaded, or whenever its first field is empty.
						if(!rankLoaded || (stats[0].equals(""))) {
							stats = RankCanvas.splitStats(client.player.dataValue);
						}

						// Shows fields 2, 0 and 1 of stats in that order. Field 0 and field 1
						// appear here without a separator between them.
						String marqueeText = client.player.nickName + "（" + ((client.player.sex == 1 ? "女" : "男"))
								+ "）  " + "得分：" + client.player.score + "，时间：" + stats[2] + "，最高连击：" + stats[0] + "使用锤子：" + stats[1];
						FrameDrawer.fillBox(10, 175, 156, 25, 0, 150);
						// The clip confines the marquee to its 156x25 box, and the next clip
						// restores the full 176x220 screen for later drawing.
						MainCanvas.graphics.setClip(10, 175, 156, 25);
						MainCanvas.graphics.setColor(0);
						MainCanvas.graphics.drawString(marqueeText, marqueeX, 178, 20);
						MainCanvas.graphics.setClip(0, 0, 176, 220);
						marqueeX -= 3;
						if(marqueeX < -MainCanvas.font.stringWidth(marqueeText)) {
							marqueeX = 176;
						}

						menu.paintLeftButton();
					}

					menu.paintRightButton();
					switch(MainCanvas.keyCode) {
						case -2: {
							// The wrap flag is false here, in contrast to the tab keys below,
							// which pass true. ensureVisible follows each move.
							scroller.currentRow = MainCanvas.wrapIncrement(scroller.currentRow, scroller.rowCount, false);
							scroller.ensureVisible();
							break;
						}
						case -1: {
							scroller.currentRow = MainCanvas.wrapDecrement(scroller.currentRow, scroller.rowCount, false);
							scroller.ensureVisible();
							break;
						}
						case -7: {
							menu.showChallengeMenu();
							break;
						}
						case -6: {
							// -6 challenges the highlighted row and remembers it in selectedIndex,
							// so error and give-up screens can retry the same entry.
							selectedIndex = scroller.currentRow;
							if(selectedIndex >= 0) {
								setConnectState(selectedIndex, 0);
							}
							break;
						}
					}

					break;
				}
				case 2: {
					MainCanvas.graphics.setColor(0);
					MainCanvas.graphics.drawString("获取数据异常！", 88, 110, 17);
					switch(MainCanvas.keyCode) {
						case -6: {
							// -6 refetches the current tab from the start.
							setDataState(menuIndex, 0);
							break;
						}
						case -7: {
							menu.showChallengeMenu();
							break;
						}
					}

					break;
				}
			}

			// Tab keys are handled in every data state. A result of 0 is mapped to 1 going right
			// and to 4 going left, so tab 0 is skipped. Each switch reloads with
			// setDataState(menuIndex, 0).
			switch(MainCanvas.keyCode) {
				case 104: 
				case 54: 
				case -4: {
					menuIndex = (MainCanvas.wrapIncrement(menuIndex, 5, true));
					if(menuIndex == 0) {
						menuIndex = 1;
					}

					setDataState(menuIndex, 0);
					break;
				}
				case 102: 
				case 52: 
				case -3: {
					menuIndex = (MainCanvas.wrapDecrement(menuIndex, 5, true));
					if(menuIndex == 0) {
						menuIndex = 4;
					}

					setDataState(menuIndex, 0);
					break;
				}
			}

			break;
		}
		case 60004: {
			menu.paintBackground();
			switch(connectState) {
				case 0: {
					MainCanvas.graphics.setColor(0);
					MainCanvas.graphics.drawString("正在连接服务器", 88, 110, 17);
					break;
				}
				case 3: {
					MainCanvas.graphics.setColor(0);
					// The opponent's nickname is appended. -6 starts the challenge anyway, and -7
					// asks the server to give up first.
					MainCanvas.graphics.drawString("正在挑战其他选手，无法继续" + client.opponent.nickName, 88, 110, 17);
					menu.paintLeftButton();
					menu.paintRightButton();
					switch(MainCanvas.keyCode) {
						case -6: {
							menu.startChallenge();
							break;
						}
						case -7: {
							setGiveUpState(0);
							break;
						}
					}

					break;
				}
				case 1: {
					// State 1 starts the challenge right away on the first frame it is drawn.
					menu.startChallenge();
					break;
				}
				case 2: {
					MainCanvas.graphics.setColor(0);
					MainCanvas.graphics.drawString("挑战异常！", 88, 110, 17);
					menu.paintLeftButton();
					menu.paintRightButton();
					switch(MainCanvas.keyCode) {
						case -6: {
							setConnectState(selectedIndex, 0);
							break;
						}
						case -7: {
							// -7 returns to the list state without refetching the rank list.
							setDataState(menuIndex, 1);
							break;
						}
					}

					break;
				}
			}

			break;
		}
		case 60005: {
			menu.paintBackground();
			GameMenuScreen.drawSimplePanel(MainCanvas.graphics, 35, 75, 106, 70);
			MainCanvas.graphics.setColor(16777215);
			switch(giveUpState) {
				case 0: {
					MainCanvas.graphics.drawString("联网中", 88, 110, 17);
					break;
				}
				case 1: {
					MainCanvas.graphics.drawString("放弃成功", 88, 110, 17);
					menu.paintLeftButton();
					if(MainCanvas.keyCode == -6) {
						// After a successful give-up, -6 reconnects to the same selected row.
						setConnectState(selectedIndex, 0);
						break;
					}

					break;
				}
				case 2: {
					MainCanvas.graphics.drawString("放弃失败", 88, 110, 17);
					menu.paintLeftButton();
					menu.paintRightButton();
					if(MainCanvas.keyCode == -6) {
						setGiveUpState(0);
						break;
					}
					else {
						if(MainCanvas.keyCode != -7) {
							break;
						}

						// On failure, -6 sends the give-up again and -7 returns to the list.
						setDataState(menuIndex, 1);
						break;
					}
				}
			}

			break;
		}
		}
	}

	private int iconOffset = 3;

	public GridLayout scroller;

	private int[] counts = new int[5];

	/**
	 * Overwritten on every drawCell call with the split data of the row being drawn.
	 */
	private String[] rowStats = new String[5];

	/**
	 * Only mode 0 draws anything. Column 0 shows the name, cut to 5 characters plus "...", with a
	 * sex icon. Column 1 shows the score right-aligned (anchor 24 is RIGHT|TOP). A selected cell
	 * splits its height in two halves and adds details to the lower half; for height 40, the
	 * top-half offset (height/2 - 18)/2 is 1.
	 */
	public final void drawCell(int x, int y, int width, int height, int row, int column, boolean selected, int mode) {
		rowStats = RankCanvas.splitStats(client.rankList[row].dataValue);
		MainCanvas.graphics.setColor((selected ? 16711680 : 0));
		switch(mode) {
			case 0: {
				if(column == 0) {
					if(selected) {
						iconOffset = 0;
						Resources.menuBin.getImage(131);
						MainCanvas.graphics.drawImage(Resources.menuBin.image, 88, y + (height / 2 - 18) / 2 - 3, 17);
						MainCanvas.graphics.setColor((selected ? 16711680 : 0));
						String name = (client.rankList[row].nickName.length() <= 5 ? client.rankList[row].nickName
								: client.rankList[row].nickName.substring(0, 5) + "...");
						MainCanvas.graphics.drawString(name, x, y + (height / 2 - 18) / 2, 20);
						RankCanvas.drawSexIcon(MainCanvas.graphics, client.rankList[row].sex != 1, x + MainCanvas.font.stringWidth(name), y
								+ (height / 2 - 18) / 2);
						int combo;
						// An empty field counts as 0; otherwise the field is parsed as a decimal
						// int.
						if(rowStats[0].equals("")) {
							combo = 0;
						}
						else {
							combo = Integer.parseInt(rowStats[0]);
						}
						MainCanvas.graphics.drawString("最大连击数：" + combo, x, y + height / 2 + (height / 2 - 18) / 2 - 5, 20);
						String time = "00:00:00";
						// An empty time field falls back to "00:00:00".
						if(!(rowStats[2].equals(""))) {
							time = rowStats[2];
						}

						MainCanvas.graphics.drawString("时间：" + time, x, y + height / 2 + (height / 2 - 18) / 2 + 15, 20);
					}
					else {
						iconOffset = 0;
						Resources.menuBin.getImage(132);
						MainCanvas.graphics.drawImage(Resources.menuBin.image, 88, y + iconOffset + height / 2, 3);
						MainCanvas.graphics.setColor((selected ? 16711680 : 0));
						String name = (client.rankList[row].nickName.length() <= 5 ? client.rankList[row].nickName
								: client.rankList[row].nickName.substring(0, 5) + "...");
						MainCanvas.graphics.drawString(name, x, y + (height - 18) / 2, 20);
						RankCanvas.drawSexIcon(MainCanvas.graphics, client.rankList[row].sex != 1, x + MainCanvas.font.stringWidth(name), y
								+ (height - 18) / 2);
					}
				}

				if(column == 1) {
					if(selected) {
						MainCanvas.graphics.setColor((selected ? 16711680 : 0));
						MainCanvas.graphics.drawString("" + client.rankList[row].score + "", x + width, y + (height / 2 - 18) / 2, 24);
						int hammers = 0;
						if(!(rowStats[1].equals(""))) {
							hammers = Integer.parseInt(rowStats[1]);
						}

						Graphics target = MainCanvas.graphics;
						// The two icons are placed left of the hammer count, offset by that
						// count's digit width plus 20. drawNumber then draws the count leftward
						// from 5 px inside the right edge.
						int iconX = x + width - GameMenuScreen.digitWidth(hammers, 3) - 20;
						int iconY = y + height / 2 + (height / 2 - 18) / 2;
						Resources.uiBin.getImage(8);
						int iconWidth = Resources.uiBin.image.getWidth();
						target.drawImage(Resources.uiBin.image, iconX, iconY + 3, 3);
						Resources.uiBin.getImage(23);
						target.drawImage(Resources.uiBin.image, iconX + iconWidth, iconY + 3, 3);
						drawNumber(MainCanvas.graphics, hammers, x + width - 5, y + height / 2 + (height / 2 - 18) / 2, 3);
						return;
					}

					MainCanvas.graphics.setColor((selected ? 16711680 : 0));
					MainCanvas.graphics.drawString(client.rankList[row].score + "", x + width, y + (height - 18) / 2, 24);
				}

				break;
			}
		}
	}

	// Splits up to three '|'-terminated fields; the fields that are missing are empty.
	private static String[] splitStats(String text) {
		String[] parts = new String[3];
		if(text.indexOf('|') == -1) {
			int i;
			for(i = 0; i < parts.length; ++i) {
				parts[i] = "";
			}

			return parts;
		}

		int index = 0;
		while(index < parts.length) {
			int separator = text.indexOf('|');
			if(separator == -1) {
				parts[index++] = "";
				continue;
			}

			parts[index] = text.substring(0, separator);
			text = text.substring(separator + 1, text.length());
			++index;
		}

		return parts;
	}

	// Draws the number right to left from the given x, one digit at a time.
	private void drawNumber(Graphics g, int value, int x, int y, int anchor) {
		Resources.menuBin.getImage(125);
		Resources.menuBin.image.getWidth();
		Resources.menuBin.image.getHeight();
		// Image 43 is a strip of 11 equal cells; digit d is taken from x offset d*digitWidth.
		Image digits = Resources.uiBin.getImage(43);
		int digitWidth = Resources.uiBin.image.getWidth() / 11;
		int digitHeight = Resources.uiBin.image.getHeight();
		// Zero is drawn once from cell 0. For other values, digits are drawn from the last one
		// backward: 205 draws 5 at x, 0 at x - w and 2 at x - 2w. Values below zero draw nothing.
		if(value == 0) {
			GameCanvas.drawClipped(g, digits, x, y, 0, 0, digitWidth, digitHeight, 20);
			return;
		}

		while(value > 0) {
			GameCanvas.drawClipped(g, digits, x, y, value % 10 * digitWidth, 0, digitWidth, digitHeight, 20);
			value /= 10;
			x -= digitWidth;
		}
	}

	public final void onUploadFinished(int score, String data) {
		// In high-score mode, a score above the player's best replaces it and its data becomes the
		// marquee stats, with rankLoaded set. A lower or equal score clears rankLoaded, so stats
		// are re-read from the player's data. Every call stores data in resultText and opens the
		// upload screen.
		points = score;
		if(highScoreMode) {
			if(score > client.player.score) {
				if(stats == null) {
					stats = new String[5];
				}

				client.player.score = score;
				stats = RankCanvas.splitStats(data);
				rankLoaded = true;
			}
			else {
				rankLoaded = false;
			}
		}

		RankCanvas.resultText = data;
		menu.goToScene(60001);
	}

	private void setDataState(int index, int state) {
		// Always switches to the data screen first, so state 0 shows the loading text while the
		// request runs.
		menu.goToScene(60003);
		dataState = state;
		menuIndex = index;
		switch(dataState) {
			case 0: {
				NetClient.mode = 1;
				client.attribute = 9;
				// Without a player, request 1001 is sent instead of the feed; otherwise tab
				// menuIndex is requested with arguments 10 and 1.
				if(client.player == null) {
					client.screen.request(1001);
					break;
				}

				client.screen.requestFeed(menuIndex, 10, 1);
				break;
			}
			case 1: {
				client.rankList = client.screen.view.getRankList();
				scroller.setSelected(0);
				// The grid shows 3 visible rows with two columns of 60 and 40 px. rowCount is
				// taken from the fetched rank list.
				owner.rankCanvas.scroller.setGridBounds(30, GameMenuScreen.margin * 2, 116, 200);
				scroller.init(client.rankList.length, 3);
				scroller.currentRowScale = 15;
				scroller.visibleRows = 3;
				scroller.rowCount = client.rankList.length;
				scroller.setColumnWidth(0, 60);
				scroller.setColumnWidth(1, 40);
				scroller.currentRow = 0;
				if(scroller.currentRow < 0) {
					scroller.currentRow = 0;
				}
				if(scroller.currentRow >= scroller.rowCount) {
					scroller.currentRow = scroller.rowCount - 1;
				}
				// scroll back so the selected row stays in view
				scroller.firstRow = scroller.currentRow;
				// When currentRow is 5, rowCount is 6 and visibleRows is 3, firstRow goes 5, 4, 3
				// and stops at 3, because 3 + 3 no longer exceeds 6.
				while(scroller.firstRow > 0 && (scroller.currentRow - scroller.firstRow < scroller.visibleRows / 2 || scroller.firstRow + scroller.visibleRows > scroller.rowCount)) {
					scroller.firstRow--;
				}
				break;
			}
		}
	}

	private void setConnectState(int index, int state) {
		menu.goToScene(60004);
		connectState = state;
		switch(connectState) {
			case 0: {
				NetClient.mode = 1;
				client.attribute = 8;
				// Sends the chosen row's uid, data and score. attribute 8 matches the onAttribute
				// case that handles the reply.
				client.screen.joinChallenge(client.rankList[index].uid, client.rankList[index].dataValue, client.rankList[index].score);
				break;
			}
		}
	}

	private void setGiveUpState(int state) {
		menu.goToScene(60005);
		// The opponent is refreshed from the view on every call, before the state is applied.
		// State 0 then sends the give-up request for that opponent's uid.
		client.opponent = client.screen.view.getOpponent();
		giveUpState = state;
		switch(giveUpState) {
			case 0: {
				NetClient.mode = 1;
				client.attribute = 11;
				client.screen.giveUpChallenge(client.opponent.uid);
				break;
			}
		}
	}

	private void startLogin() {
		// The login action is started, then scene 60002 shows its prompt until a uid exists.
		client.screen.doAction(1, 17);
		menu.goToScene(60002);
	}

	/**
	 * Maps reply types to screen states. Type 7 loads the player, then the tab; type 9 shows the
	 * list or an error; type 8 connects by retryMode; type 10 sets retryMode and sends request
	 * 1002; type 11 shows the give-up result. On a type 8 success with a retryMode other than 0 or
	 * 1, nothing changes.
	 */
	public final void onAttribute(int type, StatusCode status) {
		switch(type) {
			case 7: {
				if(status.code == 0) {
					client.player = client.screen.view.getPlayer();
					setDataState(menuIndex, 0);
				}
				else {
					setDataState(menuIndex, 2);
				}

				break;
			}
			case 9: {
				if(status.code == 0) {
					setDataState(menuIndex, 1);
				}
				else {
					setDataState(menuIndex, 2);
				}

				break;
			}
			case 8: {
				if(status.code == 0) {
					client.opponent = client.screen.view.getOpponent();
					if(retryMode == 0) {
						setConnectState(selectedIndex, 1);
						break;
					}
					else if(retryMode == 1) {
						setConnectState(selectedIndex, 3);
						break;
					}
				}
				else {
					setConnectState(selectedIndex, 2);
				}
				break;
			}
			case 10: {
				if(status.code == 0) {
					retryMode = 0;
					client.screen.request(1002);
				}
				else if(status.code == -1) {
					retryMode = 1;
					client.screen.request(1002);
				}
				else {
					setConnectState(selectedIndex, 2);
				}
				break;
			}
			case 11: {
				if(status.code == 0) {
					setGiveUpState(1);
				}
				else {
					setGiveUpState(2);
				}
				break;
			}
		}
	}

	/**
	 * Callers pass sex != 1, so a sex value of 1 draws image 119 and any other value draws image
	 * 118.
	 */
	private static void drawSexIcon(Graphics g, boolean male, int x, int y) {
		if(male) {
			Resources.menuBin.getImage(118);
			g.drawImage(Resources.menuBin.image, x, y, 20);
			return;
		}

		Resources.menuBin.getImage(119);
		g.drawImage(Resources.menuBin.image, x, y, 20);
	}
}
