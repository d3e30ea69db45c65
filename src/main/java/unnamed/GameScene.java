/*
 * Runs one play session as a state machine in which setState only records a pending state and
 * applyPendingState later commits it and runs that state's one-time entry work. The `stage` value
 * picks the mode: the tile-board modes (8, 9, 10, 12, 13, 14) go through GameBoard, and the
 * falling-block mode (11) goes through OpponentData. Each frame, handleKey routes input by stage,
 * update advances timed logic, and paint both draws and steps the animations of the current state,
 * often calling setState to move on. Popups are built by showPopup from game.sceneView.screenState
 * and answered in handlePopupKey; while one is open, showOverlay or busy blocks play input. The
 * save and load pairs at the end share numeric keys with MainCanvas read and write calls, and each
 * save ends with writeSaveFile.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import app.start.STA;

public final class GameScene  {
    private GameCanvas game; // 游戏主类实例
    /**
     * 11 selects the falling-block mode; 8, 9, 10, 12, 13 and 14 use the tile board. The value
     * stays -1 until something outside this class assigns it.
     */
    public int stage = -1; // 当前阶段编号
    /**
     * The state numbers used across the switches below run from 0 to 35. Each new value is only
     * applied through applyPendingState.
     */
    public int state; // 当前状态标识
    /**
     * Written from state just before a pending state is committed, so applyPendingState can react
     * to the state being left.
     */
    public int prevState = -1; // 上一状态标识
    /**
     * -1 means nothing is waiting; applyPendingState consumes the value and puts -1 back.
     */
    private int pendingState = -1; // 待切换的状态
    public GameBoard board; // 游戏棋盘
    public OpponentData fallingBlock; // 俄罗斯方块模式数据
    public SpriteBank playerRole; // 第一个角色精灵
    public SpriteBank chaserRole; // 第二个角色精灵
    /**
     * If this is false when a pending state is applied, that state's entry actions are skipped
     * once and the flag returns to true. setState always sets it back to true.
     */
    private boolean needsUpdate = true; // 是否需要更新状态
    /**
     * Allocated only while null, as 10x10 for the board stages or 6x6 for stage 13, so whichever
     * size is created first is kept.
     */
    boolean[][] occupied; // 棋盘格占位状态
    /**
     * Guards the one-time copy of the grid size from game into board for the 10x10 stages; stage
     * 13 sets it without copying.
     */
    private boolean initialized = false; // 初始化标记
    public int messageScroll = 0; // 消息滚动值
    /**
     * showPopup recomputes this as 110 - popupHeight / 2, so popups stay centred on y = 110.
     */
    public int popupY = 110; // 弹出窗口Y坐标
    public int popupWidth = 176; // 弹出窗口宽度
    /**
     * Four font lines plus a 20 px margin; with a 16 px font this is 84.
     */
    public int popupHeight = (MainCanvas.font.getHeight() << 2) + 20; // 弹出窗口高度
    /**
     * Set while a tutorial tip popup is up; it blocks both isInputActive and update until
     * handlePopupKey clears it on confirm.
     */
    public boolean busy = false; // 忙状态标记
    /**
     * Static, so it is shared by every instance. It is set to 1, 2 or 4 when a tip is shown, and
     * layoutPopupText skips wrapping for tip 2 in some scenes.
     */
    public static int tipId = -1; // 提示编号
    /**
     * While true, isInputActive reports false and paint draws the popup over everything at the end
     * of the frame.
     */
    public boolean showOverlay = false; // 是否显示覆盖层
    private AnimationPlayer animSprite; // 动画播放器
    public DonghuaAnimator resultAnimator; // 结果动画播放器
    public boolean showDialog = false; // 是否显示对话
    /**
     * Counts 1 to 5 on result screens; the blinking image is skipped on the fifth frame, then the
     * count restarts.
     */
    private int animFrame = 0; // 动画帧计数
    /**
     * Cleared each time state 6 is entered, so the level-skip offer appears at most once per loss.
     */
    private boolean levelSkipShown = false; // 是否已显示跳关提示
    public boolean flagR = false; // 失败后重玩时设置的标记
    public boolean shaking = false; // 棋盘是否震动
    /**
     * Reaches 5 and then ends the shake in paint state 14.
     */
    private int shakeCount = 0; // 震动帧计数
    /**
     * Flips between +5 and -5 each shake frame.
     */
    private int shakeDir = 5; // 震动方向
    /**
     * The two hint markers placed in state 17, one per tile of the hinted pair.
     */
    private AnimationPlayer[] sprites = new AnimationPlayer[2]; // 精灵动画数组
    public boolean animating = false; // 动画状态标记
    private int timerTicks = 0; // 定时器滴答计数
    /**
     * Paint state 16 returns to state 1 after this many frames.
     */
    private int timerLimit = 10; // 定时器上限
    public boolean flashing = false; // 闪烁动画标记
    private AnimationPlayer popSprite; // 弹出动画播放器
    public AnimationPlayer movingSprite; // 移动精灵管理器
    /**
     * Set by updateMovingSprite when the projectile reaches chaserRole; it is consumed on the next
     * call, which pushes chaserRole right.
     */
    public boolean pendingSlide = false; // 是否等待滑动
    /**
     * Pixels that chaserRole jumps right when a hit is consumed.
     */
    private int spriteSpeed = 10; // 精灵移动速度
    /**
     * Frames elapsed in the current push; at 10 the push ends.
     */
    private int moveTimer = 0; // 移动计时器
    private boolean moveActive = false; // 移动状态标记
    /**
     * One-pixel steps taken in the current push; reaching moveLimit ends the push early.
     */
    private int moveSteps = 0; // 移动步数
    public int moveLimit = 4; // 移动步数上限
    /**
     * Pool of 20 effect players, created lazily by ensureEffectSprites and reused by spawnEffect.
     */
    private AnimationPlayer[] effectSprites; // 特效精灵数组
    /**
     * In stage 11 a gravity step happens once tickCounter reaches this value; with timeStep 1,
     * that is every 8th update.
     */
    public int stepSize = 8; // 步进大小
    public int timeStep = 1; // 时间步长
    /**
     * Reset to 0 after each gravity step. Soft drop adds stepSize to it so the next update steps
     * at once.
     */
    public int tickCounter = 0; // 时间滴答计数器
    /**
     * Once true, board.startLevel has already run for the current entry into play; leaving state 1
     * or confirming certain popups clears it.
     */
    public boolean initDone = false; // 初始化完成标记
    private boolean hammerState = false; // 锤子是否已初始化
    /**
     * Indices 0 to 3 mark per-stage first-play tips and index 6 the hold-block tip; persisted at
     * key 3569.
     */
    public boolean[] flags = new boolean[8]; // 提示标志位数组
    public boolean[] doubles = new boolean[2]; // 存档标志位数组
    /**
     * Persisted at key 4052 and compared against levelThresholds when the player loses.
     */
    public int failCount = 0; // 失败次数
    /**
     * The level-skip offer fires only when failCount equals one of these exactly; the gaps grow by
     * one each time (3, +4, +5, +6, and so on).
     */
    private int[] levelThresholds = {3, 7, 12, 18, 25, 33, 42, 52, 63, 75, 88, 102}; // 关卡阈值数组

    /**
     * Only stores the canvas. The board, the role sprites and the falling-block data are created
     * later, in applyPendingState state 0 or in paintStage.
     */
    public GameScene(GameCanvas gameCanvas) {
        game = gameCanvas;
    }
    /**
     * Launches a projectile sprite (action 8) 10 px below playerRole, unless board.frozen is set.
     * updateMovingSprite then moves it and tests it against chaserRole.
     */
    public final void spawnMovingSprite() {
        if (board.frozen) {
            return;
        }
        movingSprite = new AnimationPlayer(game);
        this.movingSprite.playing = true;
        this.movingSprite.setAction(8);
        this.movingSprite.setPosition(playerRole.posX, playerRole.posY + 10);
    }

    /**
     * Commits the state recorded by setState and runs its entry work once, so a state's setup
     * happens at the first call after the request. Entry code that calls setState (state 0 goes to
     * 1) takes effect only at the following call.
     */
    public final void applyPendingState() {
        if (pendingState < 0) {
            return;
        }
        // Stored before state is overwritten so the checks below see the state being left.
        prevState = state;
        state = pendingState;
        pendingState = -1;

        if (!needsUpdate) {
            needsUpdate = true;
            return;
        }
        // Leaving the level-up state 25 in stage 14 sets chaserRole to action 9. Leaving state 1
        // clears initDone, so board.startLevel runs again the next time paintStage or paint state
        // 28 draws.
        if (prevState == 25) {
            if (stage == 14) {
                System.out.println("升级");
                chaserRole.setAction(9);
            }
        } else if (prevState == 1) {
            initDone = false;
        }
        switch (state) {
            // A fresh pair of role sprites is made on every entry. Mode storage is then prepared
            // according to game.state.stage.
            case 0: {
                playerRole = new SpriteBank(game, 1);
                playerRole.setAction(1);
                chaserRole = new SpriteBank(game, 2);
                chaserRole.setAction(1);

                switch (game.state.stage) {
                    case 8:
                    case 9:
                    case 10:
                    case 12:
                    case 14: {
                        // Existing arrays and board are reused, so replaying a level keeps the
                        // same objects and only board.init resets them.
                        if (occupied == null) {
                            occupied = new boolean[10][10];
                        }
                        if (board == null) {
                            board = new GameBoard(game);
                        }
                        // Copied once only: cols takes game.gridRows and rows takes game.gridCols,
                        // exactly as written.
                        if (!initialized) {
                            initialized = true;
                            board.cols = game.gridRows;
                            board.rows = game.gridCols;
                        }
                        board.init();
                        break;
                    }
                    // The falling-block mode gets a new OpponentData on every entry, with its
                    // clock started now and its score at 0.
                    case 11: {
                        game.sceneView.selectMode(2);
                        timeStep = 1;
                        fallingBlock = new OpponentData(game);
                        fallingBlock.startTime = System.currentTimeMillis();
                        fallingBlock.score = 0;
                        break;
                    }
                    // Stage 13 always uses a fixed 6x6 board; initialized is set without reading
                    // game's grid size.
                    case 13: {
                        if (occupied == null) {
                            occupied = new boolean[6][6];
                        }
                        if (board == null) {
                            board = new GameBoard(game);
                        }
                        initialized = true;
                        board.cols = 6;
                        board.rows = 6;
                        board.init();
                        break;
                    }
                }
                // Setup always continues straight into play state 1, whose entry work runs on the
                // next applyPendingState call.
                setState(1);
                return;
            }
            case 1: {
                switch (stage) {
                    case 8:
                    case 9:
                    case 10:
                    case 14: {
                        // If placePairs returns false, findHint returns -1 and tiles still remain,
                        // the grid is shuffled and its snapshot refreshed before play resumes.
                        if (!board.placePairs() && board.grid.findHint() == -1 && !board.isBoardEmpty()) {
                            board.grid.shuffle();
                            board.refreshSnapshot();
                        }
                        break;
                    }
                }
                // Only stage 8 runs checkProgress on entering play.
                if (stage == 8) {
                    board.checkProgress();
                }
                game.sceneView.onPlay();
                return;
            }
            case 3: {
                // Entry to state 3 only has the board record the pair; paint then draws the links.
                board.recordPair();
                break;
            }
            case 4: {
                switch (stage) {
                    case 8:
                    case 9:
                    case 10:
                    case 14:
                        // Effects appear only where pixelX is not -1, so an unset slot in the
                        // two-entry pair is skipped.
                        ensureEffectSprites();
                        for (int i = 0; i < 2; ++i) {
                            if (board.pixelX[i] != -1) {
                                spawnEffect(1, board.pixelX[i], board.pixelY[i]);
                            }
                        }
                        break;
                    case 12:
                        ensureEffectSprites();
                        // Stage 12 spawns removeCount + 1 effects and scores two points per
                        // removeCount; for example, removeCount 3 gives 4 effects and +6 score.
                        for (int i = 0; i < board.removeCount + 1; ++i) {
                            spawnEffect(2, board.pixelX[i], board.pixelY[i]);
                        }
                        board.score += board.removeCount << 1;
                        break;
                    case 13:
                        ensureEffectSprites();
                        for (int i = 0; i < 2; ++i) {
                            spawnEffect(1, board.pixelX[i], board.pixelY[i]);
                        }
                        // Stage 13 always places two effects and adds a flat 50 points.
                        board.score += 50;
                        break;
                }
                // Every removal also fires a projectile, unless the board is frozen.
                spawnMovingSprite();
                return;
            }
            case 5: {
                // A new animator is created on win; the loss and level states below reuse an
                // existing one if present. All are placed at (88, 110).
                GameCanvas.playSoundOnce("win");
                resultAnimator = new DonghuaAnimator(game);
                resultAnimator.x = 88;
                resultAnimator.y = 110;
                resultAnimator.running = true;
                resultAnimator.state = 1;
                showDialog = true;
                return;
            }
            case 6: {
                GameCanvas.playSoundOnce("lose");
                // Entering a loss resets the animator frame and re-arms the level-skip offer.
                if (resultAnimator == null) {
                    resultAnimator = new DonghuaAnimator(game);
                }
                resultAnimator.running = true;
                resultAnimator.x = 88;
                resultAnimator.y = 110;
                resultAnimator.state = 2;
                resultAnimator.frameCounter = 0;
                levelSkipShown = false;
                return;
            }
            case 8: {
                // State 8 only allocates the data; paint state 8 calls prepare on it every frame.
                fallingBlock = new OpponentData(game);
                return;
            }
            case 9: {
                return;
            }
            case 10: {
                board.placeCursor();
                return;
            }
            case 11: {
                spawnMovingSprite();
                return;
            }
            case 12: {
                board.startShuffleEffect();
                return;
            }
            case 13: {
                // A pop effect appears 10 px right of and 10 px above playerRole; paint state 13
                // then drives the flash that follows.
                popSprite = new AnimationPlayer(game);
                popSprite.setAction(9);
                popSprite.setPosition(playerRole.posX + 10, playerRole.posY - 10);
                popSprite.playing = true;
                playerRole.setAction(5);
                return;
            }
            case 14: {
                chaserRole.setAction(9);
                return;
            }
            case 15: {
                return;
            }
            case 16: {
                // Paint state 16 sets chaserRole back to action 1 after timerLimit frames.
                chaserRole.setAction(7);
                return;
            }
            case 17: {
                // Hint columns and rows are 1-based. For example, with originX 10, tileWidth 16
                // and hintCol1 3, the marker x is 10 + 32 + 8 = 50, the tile's horizontal centre;
                // y is the tile's top edge.
                board.findHintPair(false);
                int hint1X = board.originX + board.tileWidth * (board.hintCol1 - 1) + board.tileWidth / 2;
                int hint1Y = board.originY + board.tileHeight * (board.hintRow1 - 1);
                int hint2X = board.originX + board.tileWidth * (board.hintCol2 - 1) + board.tileWidth / 2;
                int hint2Y = board.originY + board.tileHeight * (board.hintRow2 - 1);
                for (int i = 0; i < sprites.length; ++i) {
                    sprites[i] = new AnimationPlayer(game);
                    sprites[i].playing = true;
                    sprites[i].setAction(6);
                    if (i == 0) {
                        sprites[i].setPosition(hint1X, hint1Y);
                    } else {
                        sprites[i].setPosition(hint2X, hint2Y);
                    }
                }
                return;
            }
            case 18: {
                return;
            }
            case 19: {
                // Placed at the board cursor; toggle is called before positioning, as in
                // spawnEffect.
                animSprite = new AnimationPlayer(game);
                animSprite.setAction(4);
                animSprite.toggle();
                animSprite.setPosition(board.cursorX, board.cursorY);
                return;
            }
            case 22: {
                // The new piece starts at pieceX 8; paint state 22 then slides it in over three
                // frames and returns to state 1.
                switch (stage) {
                    case 11:
                        fallingBlock.resetPiece();
                        fallingBlock.game.state.chaserRole.setAction(9);
                        fallingBlock.pieceX = 8;
                        break;
                }
                return;
            }
            case 25: {
                // Level-up animation (animator state 3); the animator is created only if none
                // exists yet.
                if (resultAnimator == null) {
                    resultAnimator = new DonghuaAnimator(game);
                }
                resultAnimator.running = true;
                resultAnimator.frameCounter = 0;
                resultAnimator.state = 3;
                resultAnimator.x = 88;
                resultAnimator.y = 110;
                return;
            }
            case 26: {
                // Game-over animation (animator state 4) with the lose sound; paint state 26 then
                // waits for a key through handleResultKey.
                if (resultAnimator == null) {
                    resultAnimator = new DonghuaAnimator(game);
                }
                resultAnimator.running = true;
                resultAnimator.state = 4;
                resultAnimator.x = 88;
                resultAnimator.y = 110;
                GameCanvas.playSoundOnce("lose");
                return;
            }
            case 27: {
                GameCanvas.playSound("score");
                game.sceneView.showScore();
                return;
            }
            case 29: {
                // Text is chosen from game.sceneView.screenState without showPopup's sizing. Cases
                // 15, 16 and 18 copy talk.size into lineCount so the paging test in handlePopupKey
                // sees every line.
                game.sceneView.showTick = false;
                game.sceneView.cursorRow = 0;
                switch (game.sceneView.screenState) {
                    case 4: {
                        game.loadRawText(12);
                        break;
                    }
                    case 8: {
                        game.loadRawText(9);
                        break;
                    }
                    case 9: {
                        game.loadRawText(14);
                        break;
                    }
                    case 10: {
                        game.loadRawText(16);
                        break;
                    }
                    case 11: {
                        game.loadRawText(17);
                        break;
                    }
                    case 13: {
                        if (game.talk == null) {
                            game.talk = new TextBuffer();
                        }
                        game.sceneView.confirmMode = true;
                        game.sceneView.showTick = false;
                        String text = "是否上传积分？";
                        game.talk.setText(text);
                        break;
                    }
                    case 14: {
                        if (game.talk == null) {
                            game.talk = new TextBuffer();
                        }
                        String text = "锤子数量不足，请到金蛋之家进行游戏，获得锤子！";
                        game.talk.setText(text);
                        break;
                    }
                    case 15: {
                        if (game.talk == null) {
                            game.talk = new TextBuffer();
                        }
                        game.sceneView.confirmMode = true;
                        game.sceneView.showTick = false;
                        String text = "确定返回主菜单？";
                        game.talk.setText(text);
                        game.sceneView.lineCount = game.talk.size;
                        System.out.println(game.talk.getText(0) + "=talk");
                        break;
                    }
                    case 16: {
                        if (game.talk == null) {
                            game.talk = new TextBuffer();
                        }
                        game.sceneView.confirmMode = true;
                        game.sceneView.showTick = false;
                        String text = "确定重新开始？";
                        game.talk.setText(text);
                        game.sceneView.lineCount = game.talk.size;
                        break;
                    }
                    case 18: {
                        if (game.talk == null) {
                            game.talk = new TextBuffer();
                        }
                        game.sceneView.confirmMode = true;
                        game.sceneView.showTick = false;
                        String text = "确定返回上一级菜单？";
                        game.talk.setText(text);
                        game.sceneView.lineCount = game.talk.size;
                        break;
                    }
                }
                return;
            }
            case 30: {
                game.sceneView.showingList = true;
                return;
            }
            case 31: {
                fallingBlock.holdPiece();
                return;
            }
            case 32: {
                fallingBlock.releaseHeld();
                return;
            }
            // Help screen. The list height is 200 minus twice GameMenuScreen.margin minus 2. With
            // margin 5 and a 16 px font: (188 - 32) / 16 = 9 visible lines.
            case 35: {
                game.sceneView.scrollIndex = 0;
                game.loadRawText(4);
                game.sceneView.scrollIndex = 0;
                game.sceneView.cursorRow = 0;
                int adjustedHeight = 200 - (GameMenuScreen.margin << 1) - 2;
                game.totalItems = game.talk.size;
                game.sceneView.visibleLines = (adjustedHeight - (MainCanvas.font.getHeight() << 1)) / MainCanvas.font.getHeight();
                return;
            }
        }
    }
    /**
     * Only records the request; the last call before the next applyPendingState wins. Setting
     * needsUpdate ensures the entry work of that state runs.
     */
    public final void setState(int newState) {
        needsUpdate = true;
        pendingState = newState;
    }
    /**
     * Routes the current key press by mode: stage 11 handles piece moves itself in state 1, and
     * the board stages forward play keys to board.handleKeys. When input is not active, keys go to
     * handlePopupKey, except in states 25, 27 and 28, which accept popup keys only while the
     * overlay is up and sceneView.status is neither 2 nor 3.
     */
    public final void handleKey() {
        // 键盘主要输入处理
        if (stage != 8 && stage != 9 && stage != 10 && stage != 14) {
            if (stage == 11) {
                // In stage 11, only state 1 takes keys; every other state ignores input here.
                switch (state) {
                    case 1: {
                        if (isInputActive()) {
                            OpponentData opponent = fallingBlock;
                            if (opponent.game.state.showOverlay) {
                                return;
                            }
                            int keyCode = MainCanvas.keyCode;
                            switch (keyCode) {
                                case -6: {
                                    // The left soft key opens state 28, whose paint draws the dim
                                    // layer and runs the shop panel.
                                    opponent.game.state.setState(28);
                                    break;
                                }
                                case -5:
                                case 53: { // 5  旋转
                                    int previousRotation = opponent.rotation;
                                    // Rotation wraps 3 to 0. canPlace returning 1 is the only
                                    // result that keeps the new rotation; 0 or less restores the
                                    // old one.
                                    opponent.rotation = (opponent.rotation + 1) % 4;
                                    int checkResult = opponent.canPlace(opponent.pieceX, opponent.pieceY, opponent.pieceType, opponent.rotation);
                                    if (checkResult <= 0) {
                                        opponent.rotation = previousRotation;
                                    }
                                    break;
                                }
                                case -1:
                                case 50: { // 2
                                    // Hard drop: up to 27 single-row steps, each taken only while
                                    // the row below is free. After the loop the piece is locked in
                                    // place if it cannot move lower.
                                    for (int loop = 0; loop < 27; loop++) {
                                        int checkResult = opponent.canPlace(opponent.pieceX, opponent.pieceY + 1, opponent.pieceType, opponent.rotation);
                                        if (checkResult == 1) {
                                            opponent.pieceY++;
                                        }
                                    }
                                    int checkResult = opponent.canPlace(opponent.pieceX, opponent.pieceY + 1, opponent.pieceType, opponent.rotation);
                                    if (checkResult <= 0) {
                                        opponent.placePiece(opponent.pieceX, opponent.pieceY, opponent.pieceType, opponent.rotation);
                                        // When spawnNext returns false, popup 42 is shown once as
                                        // tip 4 and flags[6] is set; on later occasions the mode
                                        // goes to state 22 instead.
                                        if (!opponent.spawnNext()) {
                                            if (!opponent.game.state.flags[6]) {
                                                opponent.game.sceneView.screenState = 42;
                                                opponent.game.state.showPopup();
                                                opponent.game.state.busy = true;
                                                tipId = 4;
                                                opponent.game.state.flags[6] = true;
                                                System.out.println("存方块提示");
                                            } else {
                                                opponent.game.state.setState(22);
                                            }
                                        }
                                    }
                                    break;
                                }
                                case 42: { // *
                                    GameCanvas.queueTask("useitem1");
                                    // heldType -1 means the hold slot is empty, so the piece goes
                                    // into hold (state 31); otherwise the held piece is released
                                    // (state 32).
                                    if (opponent.heldType == -1) {
                                        opponent.game.state.setState(31);
                                        break;
                                    }
                                    opponent.game.state.setState(32);
                                    break;
                                }
                            }
                            // Once MainCanvas.frameCount is above 1, the held key is used instead
                            // of a fresh press, so down repeats every frame while held. Sideways
                            // moves wait until the count is above 3.
                            int repeatKey = (MainCanvas.frameCount > 1) ? MainCanvas.heldKey : MainCanvas.keyCode;
                            switch (repeatKey) {
                                case -2:
                                case 56: { // 8
                                    // Adding stepSize pushes tickCounter to the gravity threshold,
                                    // so the next update drops the piece at once.
                                    opponent.game.state.tickCounter += opponent.game.state.stepSize;
                                    // 是否能向下移动
                                    if (opponent.canPlace(opponent.pieceX, opponent.pieceY + 1, opponent.pieceType, opponent.rotation) <= 0) {
                                        opponent.placePiece(opponent.pieceX, opponent.pieceY, opponent.pieceType, opponent.rotation);
                                        if (!opponent.spawnNext()) {
                                            if (!opponent.game.state.flags[6]) {
                                                opponent.game.sceneView.screenState = 42;
                                                opponent.game.state.showPopup();
                                                opponent.game.state.busy = true;
                                                tipId = 4;
                                                opponent.game.state.flags[6] = true;
                                            } else {
                                                opponent.game.state.setState(22);
                                            }
                                        }
                                    }
                                    break;
                                }
                            }
                            repeatKey = (MainCanvas.frameCount > 3) ? MainCanvas.heldKey : MainCanvas.keyCode;
                            switch (repeatKey) {
                                case -3:
                                case 52: { // 4
                                    // A sideways move is taken only when canPlace returns exactly
                                    // 1 for the shifted column; otherwise the piece stays put.
                                    if (opponent.canPlace(opponent.pieceX - 1, opponent.pieceY, opponent.pieceType, opponent.rotation) == 1) {
                                        opponent.pieceX--;
                                    }
                                    return;
                                }
                                case -4:
                                case 54: { // 6
                                    if (opponent.canPlace(opponent.pieceX + 1, opponent.pieceY, opponent.pieceType, opponent.rotation) == 1) {
                                        opponent.pieceX++;
                                    }
                                    return;
                                }
                            }
                        } else {
                            // Outside states 25, 27 and 28, keys that are not play input go to the
                            // popup handler.
                            if (state != 28 && state != 27 && state != 25) {
                                handlePopupKey();
                                return;
                            }
                            boolean subPanelOpen = (game.sceneView.status == 2 || game.sceneView.status == 3);
                            if (!subPanelOpen && showOverlay) {
                                handlePopupKey();
                            }
                        }
                        break;
                    }
                    default: {
                        return;
                    }
                }
            } else if (stage == 12) {
                // Stages 12 and 13 follow the same routing as the board stages below.
                if (isInputActive()) {
                    board.handleKeys();
                } else {
                    if (state == 28 || state == 27 || state == 25) {
                        boolean subPanelOpen = (game.sceneView.status == 2 || game.sceneView.status == 3);
                        if (subPanelOpen || !showOverlay) {
                            return;
                        }
                    }
                    handlePopupKey();
                }
            } else if (stage == 13) {
                if (isInputActive()) {
                    board.handleKeys();
                } else {
                    if (state == 28 || state == 27 || state == 25) {
                        boolean subPanelOpen = (game.sceneView.status == 2 || game.sceneView.status == 3);
                        if (subPanelOpen || !showOverlay) {
                            return;
                        }
                    }
                    handlePopupKey();
                }
            }
        } else {
            // Stages 8, 9, 10 and 14 land here, because only those four skip the outer condition.
            if (isInputActive()) {
                board.handleKeys();
            } else {
                if (state == 28 || state == 27 || state == 25) {
                    boolean subPanelOpen = (game.sceneView.status == 2 || game.sceneView.status == 3);
                    if (subPanelOpen || !showOverlay) {
                        return;
                    }
                }
                handlePopupKey();
            }
        }
    }
    /**
     * Decides whether keys are play input. Any overlay or busy tip blocks input; otherwise the
     * state table below decides. State 22 blocks only stage 11, and states not listed (such as 0,
     * 2, 7 and 31 to 35) fall through to true.
     */
    private boolean isInputActive() {
        if (showOverlay || busy) {
            return false;
        }
        switch (state) {
            case 1:
            case 8:
            case 9:
            case 10:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 20:
            case 21: {
                return true;
            }
            case 11: {
                return false;
            }
            case 22: {
                if (stage != 11) {
                    return true;
                }
                return false;
            }
            case 3:
            case 4: {
                return true;
            }
            case 5:
            case 6: {
                return false;
            }
            case 19: {
                return false;
            }
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30: {
                return false;
            }
        }
        return true;
    }
    /**
     * Advances timed game logic for the play-like states listed below, and only while no tip or
     * overlay is up. Board stages delegate to board.update; stage 11 runs gravity here.
     */
    public final void update() {
        switch (state) {
            case 1:
            case 3:
            case 4:
            case 10:
            case 11:
            case 13:
            case 18:
            case 19:
            case 20:
            case 24: {
                if (!busy && !showOverlay) {
                    switch (stage) {
                        case 8: {
                            board.update();
                            break;
                        }
                        case 9: {
                            board.update();
                            break;
                        }
                        case 10: {
                            board.update();
                            break;
                        }
                        case 11: {
                            // Gravity runs once tickCounter reaches stepSize; tickCounter is then
                            // zeroed whichever branch ran.
                            tickCounter += timeStep;
                            if (tickCounter >= stepSize) {
                                OpponentData opponent = fallingBlock;
                                int diff = opponent.score - opponent.lastLevelScore;
                                // Every 100 points above lastLevelScore triggers the level-up
                                // state. For example, a baseline of 200 and a score of 305 give a
                                // diff of 105, so the level rises and the baseline becomes 305.
                                if (diff >= 100 && opponent.game.state.state == 1) {
                                    opponent.game.state.setState(25);
                                    opponent.level++;
                                    opponent.lastLevelScore = opponent.score;
                                } else {
                                    opponent.scanX = 0;
                                    // Checks row 5 across all 12 columns; any filled cell stamps
                                    // riseTime and requests the rising state 33.
                                    while (opponent.scanX < 12) {
                                        if (opponent.grid[opponent.scanX][5] > 0) {
                                            opponent.riseTime = System.currentTimeMillis();
                                            opponent.game.state.setState(33);
                                        }
                                        ++opponent.scanX;
                                    }

                                    // The piece moves down by fallSpeed only after a one-row
                                    // check.
                                    int checkResult = opponent.canPlace(opponent.pieceX, opponent.pieceY + 1, opponent.pieceType, opponent.rotation);
                                    if (checkResult == 1) {
                                        opponent.pieceY += opponent.fallSpeed;
                                    }

                                    checkResult = opponent.canPlace(opponent.pieceX, opponent.pieceY + 1, opponent.pieceType, opponent.rotation);
                                    if (checkResult <= 0) {
                                        opponent.landTicks++;
                                        // landTicks / 2 == 1 first holds at 2, and the count then
                                        // resets, so this fires every second blocked tick. The
                                        // first firing arms landFlag and the second locks the
                                        // piece; a resting piece therefore locks after 4 blocked
                                        // gravity ticks.
                                        if (opponent.landTicks / 2 == 1) {
                                            if (opponent.landFlag == 1) {
                                                opponent.placePiece(opponent.pieceX, opponent.pieceY, opponent.pieceType, opponent.rotation);
                                                if (!opponent.spawnNext()) {
                                                    if (!opponent.game.state.flags[6]) {
                                                        opponent.game.sceneView.screenState = 42;
                                                        opponent.game.state.showPopup();
                                                        opponent.game.state.busy = true;
                                                        tipId = 4;
                                                        opponent.game.state.flags[6] = true;
                                                        System.out.println("存方块提示");
                                                    } else {
                                                        opponent.game.state.setState(22);
                                                    }
                                                }
                                                opponent.landFlag = 0;
                                            } else {
                                                opponent.landFlag = 1;
                                            }
                                            opponent.landTicks = 0;
                                        }
                                    }
                                }
                                tickCounter = 0;
                            }
                            break;
                        }
                        case 12: {
                            board.update();
                            break;
                        }
                        case 13: {
                            board.update();
                            break;
                        }
                        case 14: {
                            board.update();
                            break;
                        }
                    }
                }
                break;
            }
        }
    }
    /**
     * Draws the current state and also advances that state's animations, so it must run once per
     * frame. Several states call setState from here when their animation ends, and result states
     * read keys here through handleResultKey.
     */
    public final void paint(Graphics graphics) {
        // The whole screen is cleared before every state, so each state redraws its full scene.
        MainCanvas.fillScreen(0);
        switch (state) {
            case 0: {
                paintStage(graphics);
                break;
            }
            case 1: {
                paintStage(graphics);
                break;
            }
            case 9: {
                paintStage(graphics);
                switch (stage) {
                    case 8:
                    case 9:
                    case 10:
                    case 12:
                    case 14: {
                        // State 9 settles the board after a move. Stage 13 instead clears the
                        // selection, refreshes the snapshot and returns straight to play.
                        board.afterMove();
                        break;
                    }
                    case 13: {
                        board.clearSelection();

                        board.refreshSnapshot();
                        game.state.setState(1);
                        break;
                    }
                    case 11: {
                        OpponentData opponent = fallingBlock;
                        // Line-clear animation: the frame image is 49 + clearFrame. frameWidth = 3
                        // × clearStep, and anything above 10 becomes 11. For example, clearStep 1
                        // draws columns 1 and 2, and clearStep 2 draws columns 1 to 5.
                        opponent.lineImage = opponent.images.getImage(49 + opponent.clearFrame);
                        int frameWidth = 3 * opponent.clearStep;
                        if (frameWidth > 10) {
                            frameWidth = 11;
                        }

                        for (int y = 0; y < opponent.clearedCount; y++) {
                            int row = opponent.clearedRows[y];
                            for (int x = 1; x < frameWidth; x++) {
                                int animationXOffset = x * opponent.lineImage.getWidth();
                                // Anchor 20 is TOP | LEFT in MIDP Graphics, so each tile is placed
                                // by its top-left corner.
                                graphics.drawImage(opponent.lineImage, animationXOffset + opponent.gridLeft, row * opponent.cellSize, 20);
                            }
                        }
                        opponent.clearStep++;
                        // On the third step, the recorded cells are zeroed and the frame animation
                        // starts.
                        if (opponent.clearStep == 3) {
                            for (int y = 0; y < opponent.clearedCount; y++) {
                                opponent.grid[opponent.clearedColumns[y]][opponent.clearedRows[y]] = 0;
                            }
                            opponent.clearing = true;
                        }
                        if (opponent.clearing) {
                            opponent.clearFrame++;
                            // After four animation frames, each cleared row is filled from the row
                            // above, down to row 1, over columns 1 to 10; columns 0 and 11 are
                            // left unchanged. The buffers are reset to size 4 and a new piece
                            // slides in.
                            if (opponent.clearFrame == 4) {
                                opponent.clearing = false;
                                opponent.clearFrame = 0;
                                opponent.clearStep = 1;
                                for (int y = 0; y < opponent.clearedCount; y++) {
                                    for (int row = opponent.clearedRows[y]; row > 0; row--) {
                                        for (int x = 1; x < 11; x++) {
                                            opponent.grid[x][row] = opponent.grid[x][row - 1];
                                        }
                                    }
                                }
                                opponent.clearedCount = 0;
                                opponent.clearedRows = new int[4];
                                opponent.clearedColumns = new int[4];
                                opponent.game.state.setState(22);
                            }
                        }
                        break;
                    }
                }
                break;
            }
            case 3: {
                board.paint(graphics);
                board.paintLinks(graphics);
                break;
            }
            case 4: {
                board.paint(graphics);
                switch (stage) {
                    case 8:
                    case 9:
                    case 10:
                    case 12:
                    case 14: {
                        int i = 0;
                        // Only slots that exist and are still playing are stepped; finished
                        // effects stay in the pool for spawnEffect to reuse.
                        while (i < effectSprites.length) {
                            if (effectSprites[i] != null && effectSprites[i].playing) {
                                effectSprites[i].update();
                            }
                            ++i;
                        }
                        break;
                    }
                    case 13: {
                        int i = 0;
                        while (i < effectSprites.length) {
                            if (effectSprites[i] != null && effectSprites[i].playing) {
                                effectSprites[i].update();
                            }
                            ++i;
                        }
                        break;
                    }
                }
                break;
            }
            case 5: {
                board.paint(graphics);
                // Image 25 is drawn centred (anchor 3 is HCENTER | VCENTER) at (88, 120) on four
                // frames out of five, which makes it blink.
                resultAnimator.advanceFrame();
                animFrame++;
                boolean flag = true;
                if (animFrame == 5) {
                    animFrame = 0;
                    flag = false;
                }
                if (flag) {
                    Resources.uiBin.getImage(25);
                    graphics.drawImage(Resources.uiBin.image, 88, 120, 3);
                }
                // Result states take their keys from inside paint, through handleResultKey.
                handleResultKey();
                break;
            }
            case 6: {
                board.paint(graphics);
                resultAnimator.advanceFrame();
                animFrame++;
                boolean flag = true;
                if (animFrame == 5) {
                    animFrame = 0;
                    flag = false;
                }
                if (flag) {
                    Resources.uiBin.getImage(25);
                    graphics.drawImage(Resources.uiBin.image, 88, 120, 3);
                }
                handleResultKey();
                break;
            }
            case 8: {
                // prepare is called on every frame spent in state 8.
                fallingBlock.prepare();
                break;
            }
            case 10: {
                board.paint(graphics);
                board.updateMove();
                break;
            }
            case 11: {
                board.paint(graphics);
                updateMovingSprite();
                break;
            }
            case 12: {
                board.paint(graphics);
                board.updateShuffleEffect();
                break;
            }
            case 13: {
                board.paint(graphics);
                popSprite.update();
                // While flashing, flashPhase flips on every odd flashTicks value, so it alternates
                // every other frame. At 20 ticks the shared FlowBoard hint coordinates are reset
                // to -1 and play moves to state 3.
                if (flashing) {
                    board.setFlash(true);
                    board.flashTicks++;
                    if (board.flashTicks % 2 == 1) {
                        if (board.flashPhase == 0) {
                            board.flashPhase = 1;
                        } else {
                            board.flashPhase = 0;
                        }
                    }
                    if (board.flashTicks >= 20) {
                        board.flashing = false;
                        flashing = false;
                        board.flashTicks = 0;
                        board.flashTarget = 0;
                        FlowBoard.hintRow1 = -1;
                        FlowBoard.hintCol1 = -1;
                        FlowBoard.hintRow2 = -1;
                        FlowBoard.hintCol2 = -1;
                        game.state.setState(3);
                    }
                }
                break;
            }
            case 14: {
                board.paint(graphics);
                switch (stage) {
                    case 8:
                    case 14: {
                        // Every tile offset is shifted by +5, -5, +5, -5, +5 over five frames. The
                        // tiles end 5 px to one side, so all offsets are then zeroed explicitly
                        // before play returns.
                        if (shaking) {
                            for (int i = 0; i < board.cols; ++i) {
                                for (int j = 0; j < board.rows; ++j) {
                                    board.offsetX[i][j] = (byte) (board.offsetX[i][j] + shakeDir);
                                }
                            }
                            if (shakeDir == 5) {
                                shakeDir = -5;
                            } else {
                                shakeDir = 5;
                            }
                            shakeCount++;
                            if (shakeCount == 5) {
                                setState(1);
                                for (int i = 0; i < board.cols; ++i) {
                                    for (int j = 0; j < board.rows; ++j) {
                                        board.offsetX[i][j] = 0;
                                    }
                                }
                                shaking = false;
                                shakeCount = 0;
                            }
                        }
                        break;
                    }
                    case 11: {
                        // In stage 11 a shake request goes straight to the slide-in state 22.
                        if (shaking) {
                            setState(22);
                            shaking = false;
                        }
                        break;
                    }
                }
                break;
            }
            case 15: {
                board.paint(graphics);
                break;
            }
            case 16: {
                board.paint(graphics);
                timerTicks++;
                // With timerLimit 10, the division first equals 1 at tick 10, so chaserRole resets
                // to action 1 and play resumes after ten frames.
                if (timerTicks / timerLimit == 1) {
                    timerTicks = 0;
                    chaserRole.setAction(1);
                    setState(1);
                }
                break;
            }
            case 17: {
                board.paint(graphics);
                // Both hint markers are stepped each frame; updateHint runs only while animating
                // is true.
                sprites[0].update();
                sprites[1].update();
                if (animating) {
                    board.updateHint();
                    break;
                }
                break;
            }
            case 18: {
                board.paint(graphics);
                board.paintOverlay(graphics);
                break;
            }
            case 19: {
                board.paint(graphics);
                if (animSprite != null) {
                    animSprite.update();
                }
                break;
            }
            case 20: {
                board.paint(graphics);
                // swapTiles is called each frame to advance the tile swap.
                board.swapTiles();
                break;
            }
            case 21: {
                board.paint(graphics);
                break;
            }
            case 22: {
                paintStage(graphics);
                switch (stage) {
                    case 11: {
                        OpponentData opponent = fallingBlock;
                        // Slide-in: pieceX moves 2 left per frame and stops at 4, while pieceY
                        // moves 1 down per frame and stops at 4. From pieceX 8 the steps are 6, 4,
                        // 4, and on the third frame play resumes with pieceX set to 4.
                        opponent.spawnTicks++;
                        opponent.pieceX -= 2;
                        opponent.pieceY++;
                        if (opponent.pieceX < 4) {
                            opponent.pieceX = 4;
                        }
                        if (opponent.pieceY > 4) {
                            opponent.pieceY = 4;
                        }
                        if (opponent.spawnTicks == 3) {
                            opponent.pieceX = 4;
                            opponent.spawnTicks = 0;
                            opponent.game.state.setState(1);
                        }
                        break;
                    }
                }
                break;
            }
            case 24: {
                board.paint(graphics);
                break;
            }
            case 25: {
                // Level-up animation only; leaving this state is not driven by key handling in
                // this method.
                paintBoard(graphics);
                resultAnimator.advanceFrame();
                break;
            }
            case 26: {
                paintBoard(graphics);
                resultAnimator.advanceFrame();
                animFrame++;
                boolean flag = true;
                if (animFrame == 5) {
                    animFrame = 0;
                    flag = false;
                }
                if (flag) {
                    Resources.uiBin.getImage(25);
                    graphics.drawImage(Resources.uiBin.image, 88, 120, 3);
                }
                handleResultKey();
                break;
            }
            case 27: {
                paintBoard(graphics);
                game.sceneView.drawScorePanel(graphics);
                break;
            }
            case 28: {
                paintBoard(graphics);
                // startLevel runs once per entry into the shop state, guarded by initDone.
                if (!initDone) {
                    initDone = true;
                    board.startLevel();
                }
                game.sceneView.drawDim(graphics);
                game.sceneView.updateShop();
                break;
            }
            case 29: {
                paintBoard(graphics);
                // The dialog state draws different layers depending on sceneView.screenState;
                // confirmation screens 15, 16 and 18 draw the active mode, then dim and shade it,
                // then draw the text.
                switch (game.sceneView.screenState) {
                    case 4: {
                        game.sceneView.drawList(graphics);
                        break;
                    }
                    case 8:
                    case 10:
                    case 11:
                    case 14: {
                        board.paint(graphics);
                        break;
                    }
                    case 9: {
                        fallingBlock.paint(graphics);
                        break;
                    }
                    case 13: {
                        game.sceneView.drawScorePanel(graphics);
                        GameMenuScreen.drawShade(graphics, 1);
                        game.sceneView.drawPopupText(graphics);
                        break;
                    }
                    case 15:
                    case 16:
                    case 18: {
                        if (stage != 11) {
                            board.paint(graphics);
                        } else {
                            fallingBlock.paint(graphics);
                        }
                        game.sceneView.drawDim(graphics);
                        GameMenuScreen.drawShade(graphics, 1);
                        game.sceneView.drawPopupText(graphics);
                        break;
                    }
                }
                // The state-29 frame is always 176 px wide at y 110 with a height of four font
                // lines, independent of the popup fields.
                game.sceneView.drawPopup(graphics, 0, 110, 176, MainCanvas.font.getHeight() << 2);
                game.sceneView.updatePopup();
                break;
            }
            case 30: {
                paintBoard(graphics);
                game.sceneView.drawList(graphics);
                game.sceneView.updateList();
                break;
            }
            case 31: {
                fallingBlock.paint(graphics);
                OpponentData opponent = fallingBlock;
                // Hold animation: four block images are drawn centred at the fly position plus
                // each block's offset.
                int i = 0;
                while (i < 4) {
                    graphics.drawImage(opponent.blockImages[i], opponent.flyX + opponent.cellSize + opponent.flyOffsetX[i], opponent.flyY + opponent.cellOffset + opponent.flyOffsetY[i], 3);
                    i++;
                }
                opponent.flyTicks++;
                i = 0;
                // Only the first flyIndex blocks move, and flyIndex grows by one per frame up to
                // 4, so the blocks start one frame apart. Each moves a quarter of its remaining
                // distance toward the hold box; for example, 40 px remaining moves 10, then 30
                // moves 7, then 23 moves 5.
                while (i < opponent.flyIndex) {
                    int targetX = opponent.holdX + Resources.blockBin.getImage(12).getWidth();
                    int targetY = opponent.holdY + Resources.blockBin.getImage(12).getHeight();
                    int dx = Math.abs(targetX - (opponent.flyX + opponent.cellSize + opponent.flyOffsetX[i]));
                    int dy = Math.abs(targetY - (opponent.flyY + opponent.cellOffset + opponent.flyOffsetY[i]));
                    if (opponent.flyY + opponent.cellOffset + opponent.flyOffsetY[i] < targetY) {
                        opponent.flyOffsetY[i] += dy / 4;
                    }
                    if (opponent.flyY + opponent.cellOffset + opponent.flyOffsetY[i] > targetY) {
                        opponent.flyOffsetY[i] -= dy / 4;
                    }
                    if (opponent.flyX + opponent.cellSize + opponent.flyOffsetX[i] < targetX) {
                        opponent.flyOffsetX[i] += dx / 4;
                    }
                    if (opponent.flyX + opponent.cellSize + opponent.flyOffsetX[i] > targetX) {
                        opponent.flyOffsetX[i] -= dx / 4;
                    }
                    i++;
                }
                if (opponent.flyIndex < 4) {
                    opponent.flyIndex++;
                }
                // After 6 frames the animation ends and the current piece becomes the held one.
                // heldType is written in the same frame, before the requested state 22 is applied.
                if (opponent.flyTicks == 6) {
                    opponent.flyIndex = 0;
                    opponent.flyTicks = 0;
                    opponent.game.state.setState(22);
                    opponent.heldType = opponent.pieceType;
                    opponent.heldRotation = opponent.rotation;
                }
                break;
            }
            case 32: {
                fallingBlock.paint(graphics);
                OpponentData opponent = fallingBlock;
                int i = 0;
                while (i < 4) {
                    MainCanvas.graphics.drawImage(opponent.blockImages[i], opponent.flyX + opponent.cellSize + opponent.flyOffsetX[i], opponent.flyY + opponent.cellOffset + opponent.flyOffsetY[i], 3);
                    i++;
                }
                opponent.flyTicks++;
                i = 0;
                while (i < opponent.flyIndex) {
                    Math.abs(opponent.startXs[0] - opponent.startXs[1] + opponent.cellSize + opponent.flyOffsetX[i]);
                    Math.abs(opponent.startYs[0] - opponent.startYs[1] + opponent.cellOffset + opponent.flyOffsetY[i]);
                    // Release animation: blocks aim at targetXs[1] and targetYs[1]. Each step is a
                    // quarter of the gap worked out from targetXs[0] and targetYs[0] plus the
                    // block offset.
                    int targetX = opponent.targetXs[1];
                    int targetY = opponent.targetYs[1];
                    int dx = Math.abs(opponent.targetXs[0] - opponent.targetXs[1] + opponent.cellSize + opponent.flyOffsetX[i]);
                    int dy = Math.abs(opponent.targetYs[0] - opponent.targetYs[1] + opponent.cellOffset + opponent.flyOffsetY[i]);
                    if (opponent.flyY + opponent.cellOffset + opponent.flyOffsetY[i] < targetY) {
                        opponent.flyOffsetY[i] += dy / 4;
                    }
                    if (opponent.flyY + opponent.cellOffset + opponent.flyOffsetY[i] > targetY) {
                        opponent.flyOffsetY[i] -= dy / 4;
                    }
                    if (opponent.flyX + opponent.cellSize + opponent.flyOffsetX[i] < targetX) {
                        opponent.flyOffsetX[i] += dx / 4;
                    }
                    if (opponent.flyX + opponent.cellSize + opponent.flyOffsetX[i] > targetX) {
                        opponent.flyOffsetX[i] -= dx / 4;
                    }
                    i++;
                }
                if (opponent.flyIndex < 4) {
                    opponent.flyIndex++;
                }
                if (opponent.flyTicks == 6) {
                    opponent.flyIndex = 0;
                    opponent.flyTicks = 0;
                    opponent.released = true;
                }
                // Once released, the held piece becomes the next piece (nextTypes[0] and
                // nextRotations[0]), the hold slot returns to -1 and play resumes.
                if (opponent.released) {
                    System.out.println("放出");
                    opponent.nextTypes[0] = opponent.heldType;
                    opponent.nextRotations[0] = opponent.heldRotation;
                    opponent.heldType = -1;
                    opponent.heldRotation = -1;
                    opponent.game.state.setState(1);
                }
                break;
            }
            case 33: {
                fallingBlock.paint(graphics);
                OpponentData opponent = fallingBlock;
                // Rising garbage grows by one row per frame up to 26. Empty cells from riseStart
                // up to riseHeight - 1, across all 12 columns, are filled with
                // MainCanvas.nextRandom(1, 6).
                ++opponent.riseHeight;
                if (opponent.riseHeight >= 26) {
                    opponent.riseHeight = 26;
                    // At full height chaserRole closes in 10 px per frame while the gap is 25 or
                    // more. For example, a gap of 47 goes 37, 27, 17; at 17 the game-over state
                    // starts and chaserRole is set exactly 25 px right of playerRole.
                    if (opponent.game.state.chaserRole.posX - opponent.game.state.playerRole.posX >= 25) {
                        opponent.game.state.chaserRole.posX -= 10;
                        opponent.game.state.playerRole.setAction(2);
                    } else {
                        opponent.game.state.setState(26);
                        opponent.game.state.chaserRole.posX = opponent.game.state.playerRole.posX + 25;
                    }
                }
                opponent.scanY = opponent.riseStart;
                while (opponent.scanY < opponent.riseHeight) {
                    opponent.scanX = 0;
                    while (opponent.scanX < 12) {
                        if (opponent.grid[opponent.scanX][opponent.scanY] == 0) {
                            opponent.grid[opponent.scanX][opponent.scanY] = MainCanvas.nextRandom(1, 6);
                        }
                        ++opponent.scanX;
                    }
                    ++opponent.scanY;
                }
                break;
            }
            case 35: {
                game.sceneView.drawHelp(graphics);
                game.sceneView.updateHelp();
                break;
            }
        }
        // Drawn last so the popup covers whatever the state painted.
        if (showOverlay) {
            game.sceneView.drawPopup(graphics, 0, popupY, popupWidth, popupHeight);
        }
    }
    /**
     * Answers keys while a popup is up. The left soft key closes the popup at once; up and down
     * scroll the purchase texts; the right soft key confirms purchases; 5 and fire run the shared
     * confirm path below. That path pages through long text before closing the popup and then
     * moves on to the follow-up for the screen.
     */
    public final void handlePopupKey() {
        int keyCode = MainCanvas.keyCode;
        switch (keyCode) {
            case -7: {
                initDone = false;
                showOverlay = false;
                // Dismissing the level-skip offer (screen 38) with this key hides the dialog and
                // moves the result animator to state 8.
                if (game.sceneView.screenState == 38) {
                    game.sceneView.screenState = -1;
                    showOverlay = false;
                    showDialog = false;
                    resultAnimator.frameCounter = 0;
                    resultAnimator.state = 8;
                }
                return;
            }
            case -6: {
                // Purchases are accepted only when the text is scrolled to its end and confirmMode
                // is on. Screens 26, 30 and 31 map to purchaseTier 0, 2 and 3, and all three then
                // switch to the sending screen 27.
                if (game.sceneView.cursorRow + game.sceneView.visibleLines >= game.sceneView.lineCount) {
                    switch (game.sceneView.screenState) {
                        case 26:
                        case 30:
                        case 31: {
                            if (game.sceneView.confirmMode) {
                                switch (game.sceneView.screenState) {
                                    case 26: {
                                        GameCanvas.purchaseTier = 0;
                                        GameCanvas.silenceSound();
                                        GameCanvas.purchaseItem();
                                        showOverlay = true;
                                        game.sceneView.screenState = 27;
                                        showPopup();
                                        break;
                                    }
                                    case 30: {
                                        GameCanvas.purchaseTier = 2;
                                        GameCanvas.purchaseItem();
                                        GameCanvas.silenceSound();
                                        showOverlay = true;
                                        game.sceneView.screenState = 27;
                                        showPopup();
                                        break;
                                    }
                                    case 31: {
                                        GameCanvas.purchaseTier = 3;
                                        GameCanvas.purchaseItem();
                                        GameCanvas.silenceSound();
                                        showOverlay = true;
                                        game.sceneView.screenState = 27;
                                        showPopup();
                                        break;
                                    }
                                }
                            }
                            break;
                        }
                    }
                }
                break;
            }
            case -5:
            case 53: { // 5
                break;
            }
            case -2:
            case 56: { // 8
                switch (game.sceneView.screenState) {
                    case 26:
                    case 30:
                    case 31: {
                        // Scrolling down through a purchase text; reaching the end turns on
                        // confirmMode, which enables the right soft key above.
                        if (game.sceneView.cursorRow + game.sceneView.visibleLines < game.sceneView.lineCount) {
                            game.sceneView.cursorRow++;
                            return;
                        }
                        game.sceneView.confirmMode = true;
                        break;
                    }
                }
                return;
            }
            case -1:
            case 50: { // 2
                switch (game.sceneView.screenState) {
                    case 26:
                    case 30:
                    case 31: {
                        if (game.sceneView.cursorRow > 0) {
                            game.sceneView.cursorRow--;
                        }
                        break;
                    }
                }
                return;
            }
            default: {
                return;
            }
        }
        // Shared confirm path for 5, fire and the right soft key. Settings are saved on every
        // confirm.
        GameCanvas.queueTask("menupress1");
        saveSettings();
        // While lines remain below the visible window, a confirm advances cursorRow and stops
        // there, so long text needs several presses before the popup closes.
        if (game.sceneView.cursorRow + game.sceneView.visibleLines < game.sceneView.lineCount) {
            game.sceneView.cursorRow = MainCanvas.wrapIncrement(game.sceneView.cursorRow, game.sceneView.lineCount, false);
            return;
        }
        // After the "send failed" screen, play resumes in state 1.
        if (game.sceneView.screenState == 29) {
            setState(1);
            game.sceneView.screenState = -1;
            showOverlay = false;
        }
        // Screen 47 opens the URL from the GameCenterUrl app property through STA.openUrlAndExit.
        if (game.sceneView.screenState == 47) {
            MainCanvas.setVisible(true);
            GameCanvas.silenceSound();
            STA.canvas.hideNotify();
            STA.openUrlAndExit(STA.instance.getAppProperty("GameCenterUrl"), true);
            showOverlay = false;
            return;
        }
        // Accepting the level-skip offer sets showDialog to true, unlike the left soft key, which
        // sets it to false; both move the animator to state 8.
        if (game.sceneView.screenState == 38) {
            game.sceneView.screenState = -1;
            showOverlay = false;
            showDialog = true;
            resultAnimator.frameCounter = 0;
            resultAnimator.state = 8;
        }
        if (busy) {
            busy = false;
        }
        // Every screen except the purchase chain (26, 27, 28, 30 and 31) closes on confirm.
        if (game.sceneView.screenState != 28 && game.sceneView.screenState != 27 && game.sceneView.screenState != 26 && game.sceneView.screenState != 30 && game.sceneView.screenState != 31) {
            showOverlay = false;
        }
        if (game.sceneView.screenState == 28) {
            initDone = false;
            // After "sent successfully", pendingPurchase 0, 2 or 3 opens the matching thank-you
            // screen 33, 34 or 35; any other value leaves screen 28 as it is.
            switch (game.pendingPurchase) {
                case 0: {
                    showOverlay = true;
                    game.sceneView.screenState = 33;
                    showPopup();
                    break;
                }
                case 2: {
                    showOverlay = true;
                    game.sceneView.screenState = 34;
                    showPopup();
                    break;
                }
                case 3: {
                    showOverlay = true;
                    game.sceneView.screenState = 35;
                    showPopup();
                    break;
                }
            }
        }
        if (game.sceneView.screenState == 33 || game.sceneView.screenState == 34 || game.sceneView.screenState == 35) {
            // On screen 33, every powerCounts entry becomes 1 if purchaseDone is set, and 0
            // otherwise.
            if (game.sceneView.screenState == 33 && board.powerCounts != null) {
                for (int i = 0; i < board.powerCounts.length; i++) {
                    if (game.purchaseDone) {
                        board.powerCounts[i] = 1;
                    } else {
                        board.powerCounts[i] = 0;
                    }
                }
            }
            initDone = false;
            MainCanvas.setVisible(true);
        }
        if (MainCanvas.keyCode != 53) {
            return;
        }
    }

    /**
     * Builds the popup for the current sceneView.screenState: it resets the cursor and display
     * flags, sets the size and position, loads or sets the text, then picks which screens show
     * soft keys. Callers set screenState and usually showOverlay before calling.
     */
    public final void showPopup() {
        game.sceneView.cursorRow = 0;  //游标行数  复位
        game.sceneView.showTick = true;
        game.sceneView.confirmMode = false;
        game.sceneView.drawFrame = false;
        messageScroll = 0;
        // The default height is restored unless the screen is 26 or the game is paid, in which
        // case the last height is kept.
        if (game.sceneView.screenState != 26 && !game.paidFlag) {
            popupHeight = (MainCanvas.font.getHeight() << 2) + 20;
        }
        // Centres the popup on y = 110; a height of 84 gives popupY 68.
        popupY = 110 - popupHeight / 2;
        popupWidth = 176;
        if (game.talk == null) {
            game.talk = new TextBuffer();
        }
        if (game.sceneView.textBox == null) {
            game.sceneView.textBox = new TextBuffer();
        }
        switch (game.sceneView.screenState) {
            // These screens load a text set but do not call layoutPopupText, so lineCount and
            // visibleLines keep their last values.
            case 4: {
                game.loadRawText(12);
                break;
            }
            case 8: {
                game.loadRawText(9);
                break;
            }
            case 9: {
                game.loadRawText(14);
                break;
            }
            case 10: {
                game.loadRawText(16);
                break;
            }
            case 11: {
                game.loadRawText(17);
                break;
            }
            case 13: {
                if (game.talk == null) {
                    game.talk = new TextBuffer();
                }
                game.sceneView.showTick = false;
                String text = "是否上传积分？";
                game.talk.setText(text);
                layoutPopupText();
                break;
            }
            case 14: {
                if (game.talk == null) {
                    game.talk = new TextBuffer();
                }
                String text = "您的小锤数量不足，可以在菜单中开启“无限小锤”功能或者在金蛋之家中赚取";
                game.talk.setText(text);
                layoutPopupText();
                break;
            }
            case 15: {
                if (game.talk == null) {
                    game.talk = new TextBuffer();
                }
                game.sceneView.confirmMode = true;
                game.sceneView.showTick = false;
                String text = "确定返回主菜单？";
                game.talk.setText(text);
                game.sceneView.lineCount = game.talk.size;
                break;
            }
            case 16: {
                if (game.talk == null) {
                    game.talk = new TextBuffer();
                }
                game.sceneView.confirmMode = true;
                game.sceneView.showTick = false;
                String text = "确定重新开始？";
                game.talk.setText(text);
                game.sceneView.lineCount = game.talk.size;
                break;
            }
            case 18: {
                if (game.talk == null) {
                    game.talk = new TextBuffer();
                }
                game.sceneView.confirmMode = true;
                game.sceneView.showTick = false;
                String text = "确定返回上一级菜单？";
                game.talk.setText(text);
                game.sceneView.lineCount = game.talk.size;
                break;
            }
            // Screens 20 to 25 load text set 20 and then replace the whole buffer with one entry
            // of it.
            case 20: {
                game.loadRawText(20);
                game.talk.setText(game.talk.getText(2));
                layoutPopupText();
                break;
            }
            case 21: {
                game.loadRawText(20);
                game.talk.setText(game.talk.getText(0));
                layoutPopupText();
                break;
            }
            case 22: {
                game.loadRawText(20);
                game.talk.setText(game.talk.getText(6));
                layoutPopupText();
                break;
            }
            case 23: {
                game.loadRawText(20);
                game.talk.setText(game.talk.getText(4));
                layoutPopupText();
                break;
            }
            case 24: {
                game.loadRawText(20);
                game.talk.setText(game.talk.getText(5));
                layoutPopupText();
                break;
            }
            case 25: {
                game.loadRawText(20);
                game.talk.setText(game.talk.getText(3));
                layoutPopupText();
                break;
            }
            case 26: {
                if (game.talk == null) {
                    game.talk = new TextBuffer();
                }
                GameCanvas.silenceSound();
                game.loadRawText(20);
                // When payment status is 0, purchase flags are reloaded first so the text matches
                // paidFlag (entry 15 if paid, 14 if not); any other status shows entry 1.
                if (GameCanvas.payment.getStatus() == 0) {
                    this.loadPurchases();
                    if (!game.paidFlag) {
                        game.talk.setText(game.talk.getText(14));
                    } else {
                        game.talk.setText(game.talk.getText(15));
                    }
                } else {
                    game.talk.setText(game.talk.getText(1));
                }
                game.sceneView.showSoftKeys = false;
                layoutPopupText();
                messageScroll = 0;
                popupWidth = 176;
                game.sceneView.drawFrame = true;
                game.sceneView.showTick = false;
                game.sceneView.confirmMode = false;
                // Purchase screens use a ten-line popup. With a 16 px font, visibleLines is (160 -
                // 16 - 5) / 16 = 8 and popupY is 110 - 80 = 30.
                popupHeight = MainCanvas.font.getHeight() * 10;
                game.sceneView.visibleLines = (popupHeight - MainCanvas.font.getHeight() - 5) / MainCanvas.font.getHeight();
                popupY = 110 - popupHeight / 2;
                break;
            }
            case 27: {
                GameCanvas.silenceSound();
                if (game.talk == null) {
                    game.talk = new TextBuffer();
                }
                popupHeight = MainCanvas.font.getHeight() * 10;
                popupY = 110 - popupHeight / 2;
                popupWidth = 176;
                game.sceneView.showTick = false;
                String text = "发送中...";
                game.talk.setText(text);
                // The sending screen sets GameCanvas.resultCode to 1.
                GameCanvas.resultCode = 1;
                layoutPopupText();
                break;
            }
            case 28: {
                if (game.talk == null) {
                    game.talk = new TextBuffer();
                }
                String text = "发送成功！";
                game.talk.setText(text);
                // The success screen goes back to the short four-line height.
                popupHeight = (MainCanvas.font.getHeight() << 2) + 20;
                layoutPopupText();
                break;
            }
            case 29: {
                if (game.talk == null) {
                    game.talk = new TextBuffer();
                }
                String text = "发送失败！";
                game.talk.setText(text);
                layoutPopupText();
                break;
            }
            case 30: {
                GameCanvas.silenceSound();
                game.loadRawText(20);
                game.talk.setText(game.talk.getText(7));
                layoutPopupText();
                messageScroll = 0;
                popupWidth = 176;
                game.sceneView.showTick = false;
                game.sceneView.confirmMode = false;
                game.sceneView.drawFrame = true;
                popupHeight = MainCanvas.font.getHeight() * 10;
                game.sceneView.visibleLines = (popupHeight - MainCanvas.font.getHeight() - 5) / MainCanvas.font.getHeight();
                popupY = 110 - popupHeight / 2;
                break;
            }
            case 31: {
                GameCanvas.silenceSound();
                game.loadRawText(20);
                game.talk.setText(game.talk.getText(8));
                layoutPopupText();
                game.sceneView.showTick = false;
                game.sceneView.confirmMode = false;
                game.sceneView.drawFrame = true;
                messageScroll = 0;
                popupWidth = 176;
                popupHeight = MainCanvas.font.getHeight() * 10;
                game.sceneView.visibleLines = (popupHeight - MainCanvas.font.getHeight() - 5) / MainCanvas.font.getHeight();
                popupY = 110 - popupHeight / 2;
                break;
            }
            case 32: {
                if (game.talk == null) {
                    game.talk = new TextBuffer();
                }
                String text = "此功能已激活";
                game.talk.setText(text);
                layoutPopupText();
                break;
            }
            case 33: {
                if (game.talk == null) {
                    game.talk = new TextBuffer();
                }
                String text = "感谢您激活游戏，您已得到小锤×10，可在终极挑战中使用";
                game.talk.setText(text);
                layoutPopupText();
                break;
            }
            case 34: {
                if (game.talk == null) {
                    game.talk = new TextBuffer();
                }
                String text = "无限道具功能已开启";
                game.talk.setText(text);
                layoutPopupText();
                break;
            }
            case 35: {
                if (game.talk == null) {
                    game.talk = new TextBuffer();
                }
                String text = "无限小锤功能已开启";
                game.talk.setText(text);
                layoutPopupText();
                break;
            }
            case 37: {
                game.loadRawText(20);
                game.talk.setText(game.talk.getText(9));
                layoutPopupText();
                break;
            }
            case 38: {
                game.sceneView.showTick = false;
                game.sceneView.confirmMode = true;
                game.loadRawText(20);
                game.talk.setText(game.talk.getText(10));
                layoutPopupText();
                break;
            }
            case 39: {
                game.sceneView.showTick = true;
                game.loadRawText(2);
                game.talk.setText(game.talk.getText(0));
                layoutPopupText();
                break;
            }
            case 40: {
                game.sceneView.showTick = true;
                game.loadRawText(2);
                game.talk.setText(game.talk.getText(3));
                layoutPopupText();
                break;
            }
            case 41: {
                game.sceneView.showTick = true;
                game.loadRawText(2);
                game.talk.setText(game.talk.getText(5));
                layoutPopupText();
                break;
            }
            case 42: {
                game.sceneView.showTick = true;
                game.loadRawText(2);
                game.talk.setText(game.talk.getText(4));
                layoutPopupText();
                break;
            }
            case 43: {
                game.sceneView.showTick = true;
                game.loadRawText(2);
                game.talk.setText(game.talk.getText(1));
                layoutPopupText();
                break;
            }
            case 44: {
                game.sceneView.showTick = true;
                game.loadRawText(2);
                game.talk.setText(game.talk.getText(2));
                layoutPopupText();
                break;
            }
            case 45: {
                game.sceneView.showTick = true;
                game.loadRawText(2);
                game.talk.setText(game.talk.getText(6));
                layoutPopupText();
                break;
            }
            // Screen 47 writes straight into game.talk.
            case 47: {
                String text = "是否访问QQ游戏中心，游戏可能退出！";
                game.talk.setText(text);
                game.sceneView.confirmMode = true;
                game.sceneView.showTick = false;
                layoutPopupText();
                break;
            }
        }
        // Soft keys are hidden by default and shown only for the confirmation and send-status
        // screens listed.
        game.sceneView.showSoftKeys = false;
        switch (game.sceneView.screenState) {
            case 13:
            case 15:
            case 16:
            case 18:
            case 27:
            case 28:
            case 29:
            case 32: {
                game.sceneView.showSoftKeys = true;
                break;
            }
        }
        // Inside a sub-menu, confirmMode is always cleared, whatever the screen set.
        if (game.inSubMenu) {
            game.sceneView.confirmMode = false;
        }
    }
    /**
     * Sizes the text area to 166 px wide, wraps at 156 px and refreshes the paging counts.
     * visibleLines = (6h + 10 - h - 10) / h, which is always 5 for any positive font height h.
     */
    private void layoutPopupText() {
        game.sceneView.cursorRow = 0;
        game.sceneView.textX = 0;
        game.sceneView.textWidth = 166;
        game.sceneView.textHeight = MainCanvas.font.getHeight() * 6 + 10;
        // && binds tighter than ||, so wrapping is skipped only for tip 2 when sceneId is 3 or 23
        // or the current state is 35.
        if (GameCanvas.sceneId != 3 && game.state.state != 35 && GameCanvas.sceneId != 23 || tipId != 2) {
            game.talk.wrap(game.sceneView.textWidth - 10, '\n');
        }
        game.sceneView.lineCount = game.talk.size;
        game.sceneView.visibleLines = (game.sceneView.textHeight - MainCanvas.font.getHeight() - 10) / MainCanvas.font.getHeight();
    }
    /**
     * Draws whichever playfield the stage uses under dialogs and result screens. Stage 15 is drawn
     * with the board as well.
     */
    private void paintBoard(Graphics graphics) {
        switch (stage) {
            case 8:
            case 9:
            case 10:
            case 12:
            case 13:
            case 14:
            case 15: {
                board.paint(graphics);
                break;
            }
            case 11: {
                fallingBlock.paint(graphics);
            }
        }
    }
    /**
     * Handles keys on the result screens; an open popup takes priority. 5, fire and the left soft
     * key continue: a win goes to the score state 27, a game over goes to 27, and a loss may first
     * offer a level skip before leaving through scene 16.
     */
    private void handleResultKey() {
        if (showOverlay) {
            handlePopupKey();
            return;
        }
        switch (MainCanvas.keyCode) {
            case 53: // 5
            case -6:
            case -5: {
                switch (state) {
                    case 5: {
                        resultAnimator.running = false;
                        game.state.setState(27);
                        break;
                    }
                    case 6: {
                        System.out.println("失败后按键");
                        boolean canSkip = false;
                        // The level index is selectedCell + pageIndex × columns × rows; for
                        // example, page 1 of a 4x3 grid with cell 2 gives 14. A skip is considered
                        // only when that index is not 5, equals maxLevel, and failCount matches a
                        // threshold.
                        if ((game.sceneView.selectedCell + game.sceneView.pageIndex * game.sceneView.columns * game.sceneView.rows != 5) && (game.sceneView.selectedCell + game.sceneView.pageIndex * game.sceneView.columns * game.sceneView.rows == game.sceneView.maxLevel)) {
                            for (int i = 0; i < levelThresholds.length; i++) {
                                if (failCount == levelThresholds[i]) {
                                    canSkip = true;
                                    break;
                                }
                            }
                        }
                        if (canSkip && !levelSkipShown) {
                            levelSkipShown = true;
                            System.out.println("跳关提示");
                            showOverlay = true;
                            game.sceneView.screenState = 38;
                            showPopup();
                            return;
                        }
                        // When menuCursorIndex is below 3 and sceneView.menuIndex is 2, the
                        // counter is advanced, flagR and tookStep are set and purchases are saved
                        // before leaving for scene 16.
                        if (game.menuCursorIndex < 3 && game.sceneView.menuIndex == 2) {
                            game.menuCursorIndex++;
                            flagR = true;
                            game.sceneView.menuIndex = 0;
                            game.tookStep = true;
                            savePurchases();
                            resultAnimator.running = false;
                            GameCanvas.requestScene(16);
                        } else {
                            resultAnimator.running = false;
                            GameCanvas.requestScene(16);
                        }
                        break;
                    }
                    case 26: {
                        resultAnimator.frameCounter = 0;
                        game.state.setState(27);
                        resultAnimator.running = false;
                        break;
                    }
                }
            }
        }
    }
    /**
     * Fills every empty slot of the 20-slot pool, so spawnEffect finds existing players; slots
     * already created are kept.
     */
    public final void ensureEffectSprites() {
        if (effectSprites == null) {
            effectSprites = new AnimationPlayer[20];
        }
        for (int i = 0; i < 20; ++i) {
            if (effectSprites[i] != null) continue;
            effectSprites[i] = new AnimationPlayer(game);
        }
    }
    /**
     * Moves the projectile and the knock-back of chaserRole each frame in state 11. A hit found
     * this frame only sets pendingSlide, so the jump happens on the next call.
     */
    public final void updateMovingSprite() {
        if (movingSprite == null) {
            return;
        }
        movingSprite.update();
        // A consumed hit moves chaserRole spriteSpeed px right at once and starts the push phase.
        // The action changes to 6 unless chaserRole is already in action 9.
        if (pendingSlide) {
            chaserRole.posX += spriteSpeed;
            pendingSlide = false;
            if (chaserRole.action != 9) {
                chaserRole.setAction(6);
            }
            moveActive = true;
        }
        if (moveActive) {
            ++moveTimer;
            // For up to 9 frames chaserRole moves 1 px per frame while it is left of
            // playerRole.posX + board.gaugeMax. Reaching moveLimit steps ends the push early, so
            // with the defaults a hit moves it at most 10 + 4 = 14 px.
            if (moveTimer < 10) {
                if (chaserRole.posX < playerRole.posX + board.gaugeMax) {
                    ++moveSteps;
                    ++chaserRole.posX;
                    if (moveSteps == moveLimit) {
                        moveTimer = 10;
                        moveSteps = 0;
                    }
                }
            } else {
                moveSteps = 0;
                moveTimer = 0;
                chaserRole.setAction(1);
                moveActive = false;
            }
        }
        if (movingSprite.playing) {
            // Only a projectile in action 3 flies and is tested for a hit.
            switch (movingSprite.action) {
                case 3: {
                    // 判断移动精灵与第二个角色是否相交
                    boolean isIntersecting = false;
                    int left1 = AnimationPlayer.game.state.chaserRole.posX;
                    int top1 = AnimationPlayer.game.state.chaserRole.posY;
                    int width1 = AnimationPlayer.game.state.chaserRole.width;
                    int height1 = AnimationPlayer.game.state.chaserRole.height;
                    int left2 = movingSprite.targetX;
                    int top2 = movingSprite.targetY;
                    int width2 = movingSprite.width;
                    int height2 = movingSprite.height;
                    // Each test checks whether one box's top-left corner lies inside the other
                    // box, using chaserRole's size against the projectile's target position and
                    // size.
                    if (left1 >= left2 && left1 <= left2 + width2 && top1 >= top2 && top1 <= top2 + height2) {
                        isIntersecting = true;
                    }
                    if (left2 >= left1 && left2 <= left1 + width1 && top2 >= top1 && top2 <= top1 + height1) {
                        isIntersecting = true;
                    }
                    // A miss advances the projectile by its speed. A hit puts targetX back at
                    // playerRole and stops the projectile.
                    if (!isIntersecting) {
                        movingSprite.targetX += movingSprite.speed;
                        AnimationPlayer.game.state.pendingSlide = false;
                    } else {
                        movingSprite.targetX = AnimationPlayer.game.state.playerRole.posX;
                        AnimationPlayer.game.state.pendingSlide = true;
                        movingSprite.playing = false;
                    }
                }
            }
        }
    }
    /**
     * Starts the first idle pooled effect at (x, y) with the given action. If all 20 are playing,
     * nothing is spawned; ensureEffectSprites must have run first or the pool is null.
     */
    private void spawnEffect(int action, int x, int y) {
        for (int j = 0; j < effectSprites.length; ++j) {
            if (effectSprites[j] == null || effectSprites[j].playing) continue;
            effectSprites[j].toggle();
            effectSprites[j].setPosition(x, y);
            effectSprites[j].setAction(action);
            return;
        }
    }
    /**
     * Shows each stage's first-play tip once and saves the flag right away, then starts the level
     * once per entry (guarded by initDone) and draws the mode. Creates the board if it is still
     * missing.
     */
    private void paintStage(Graphics graphics) {
        if (board == null) {
            board = new GameBoard(game);
        }
        switch (stage) {
            case 8: {
                // Stages 8, 12 and 13 each use their own flag but share tip screen 39 and tipId 1;
                // stage 11 uses screen 40 and tipId 2.
                if (!flags[3]) {
                    game.sceneView.screenState = 39;
                    showPopup();
                    flags[3] = true;
                    busy = true;
                    tipId = 1;
                    saveTutorialFlags();
                }
                break;
            }
            case 11: {
                if (!flags[1]) {
                    game.sceneView.screenState = 40;
                    showPopup();
                    flags[1] = true;
                    busy = true;
                    tipId = 2;
                    saveTutorialFlags();
                }
                break;
            }
            case 12: {
                if (!flags[0]) {
                    game.sceneView.screenState = 39;
                    showPopup();
                    flags[0] = true;
                    tipId = 1;
                    busy = true;
                    saveTutorialFlags();
                }
                break;
            }
            case 13: {
                if (!flags[2]) {
                    game.sceneView.screenState = 39;
                    showPopup();
                    flags[2] = true;
                    busy = true;
                    tipId = 1;
                    saveTutorialFlags();
                }
                break;
            }
        }
        switch (stage) {
            case 8: {
                if (!initDone) {
                    initDone = true;
                    board.startLevel();
                }
                board.paint(graphics);
                break;
            }
            case 9: {
                if (!initDone) {
                    initDone = true;
                    board.startLevel();
                }
                board.paint(graphics);
                break;
            }
            case 10: {
                if (!initDone) {
                    initDone = true;
                    board.startLevel();
                }
                board.paint(graphics);
                break;
            }
            case 11: {
                fallingBlock.paint(graphics);
                break;
            }
            case 12: {
                if (!initDone) {
                    initDone = true;
                    board.startLevel();
                }
                board.paint(graphics);
                break;
            }
            case 13: {
                if (!initDone) {
                    initDone = true;
                    board.startLevel();
                }
                board.paint(graphics);
                break;
            }
            case 14: {
                if (!initDone) {
                    initDone = true;
                    board.startLevel();
                }
                board.paint(graphics);
                break;
            }
        }
    }
    /**
     * Stored 0 reads as false; 1 and any other value read as true.
     */
    private static boolean toBoolean(int i) {
        switch (i) {
            case 0:
                return false;
            case 1:
                return true;
            default:
                return true;
        }
    }



     /**
      * Writes each setting as a 0 or 1 byte under the keys read back by loadSettings. The seven
      * visitedScenes entries go under key 145 with their index. writeSaveFile then commits the
      * save file.
      */
     public final void saveSettings() {
        MainCanvas.writeByte((byte)(game.hasOverlay ? 1 : 0), 49);
        MainCanvas.writeByte((byte)(game.inputLocked ? 1 : 0), 65);
        MainCanvas.writeByte((byte)(game.dirtyFlag ? 1 : 0), 81);
        MainCanvas.writeByte((byte)(game.soundMuted ? 1 : 0), 97);
        MainCanvas.writeByte((byte)(game.introShown ? 1 : 0), 113);
        MainCanvas.writeByte((byte)(game.loadingDone ? 1 : 0), 129);
        for (int i = 0; i < 7; ++i) {
            MainCanvas.writeInt(game.visitedScenes[i] ? 1 : 0, 145, i);
        }
        MainCanvas.writeByte((byte)(game.menuOpened ? 1 : 0), 257);
        MainCanvas.writeSaveFile();
    }
    /**
     * Reads the same keys saveSettings writes; any nonzero byte becomes true through toBoolean.
     */
    public final void loadSettings() {
        game.hasOverlay = toBoolean(MainCanvas.readByte(49));
        game.inputLocked = toBoolean(MainCanvas.readByte(65));
        game.dirtyFlag = toBoolean(MainCanvas.readByte(81));
        game.soundMuted = toBoolean(MainCanvas.readByte(97));
        game.introShown = toBoolean(MainCanvas.readByte(113));
        game.loadingDone = toBoolean(MainCanvas.readByte(129));
        for (int i = 0; i < 7; ++i) {
            game.visitedScenes[i] = toBoolean(MainCanvas.readInt(145, i));
        }
        game.menuOpened = toBoolean(MainCanvas.readByte(257));
    }
    /**
     * Volumes are cast to byte, so only values from -128 to 127 are stored unchanged.
     */
    public final void saveVolume() {
        MainCanvas.writeByte((byte)game.sceneView.musicVolume, 3473);
        MainCanvas.writeByte((byte)game.sceneView.effectVolume, 3489);
        MainCanvas.writeSaveFile();
    }
    public final void loadVolume() {
        game.sceneView.musicVolume = MainCanvas.readByte(3473);
        System.out.println(game.sceneView.musicVolume + "=音量");
        game.sceneView.effectVolume = MainCanvas.readByte(3489);
    }
    public final void saveHammers() {
        MainCanvas.writeByte((byte)(hammerState ? 1 : 0), 3729);
        MainCanvas.writeByte((byte)game.sceneView.coins, 3505);
        MainCanvas.writeSaveFile();
    }
    /**
     * On the first load, while the stored flag is still 0, five hammers are added and the flag is
     * saved, so the grant happens once. The hammer count is stored as a byte, like the volumes.
     */
    public final void loadHammers() {
        hammerState = toBoolean(MainCanvas.readByte(3729));
        game.sceneView.coins = MainCanvas.readByte(3505);
        if (!hammerState) {
            System.out.println("锤子初始化55555");
            game.sceneView.coins += 5;
            hammerState = true;
            saveHammers();
        }
    }
    /**
     * Only stages 8 and 9 store scores, each under its own key (273 or 1873). Of the 100 level
     * slots, only the currently selected level's score is written, plus maxLevel as a byte.
     */
    public final void saveScores() {
        switch (stage) {
            case 8: {
                for (int i = 0; i < 100; ++i) {
                    if (game.sceneView.selectedCell + game.sceneView.pageIndex * game.sceneView.columns * game.sceneView.rows != i) continue;
                    MainCanvas.writeInt(game.sceneView.levelScores[i], 273, i);
                }
                MainCanvas.writeByte((byte)game.sceneView.maxLevel, 3521);
                MainCanvas.writeSaveFile();
                break;
            }
            case 9: {
                for (int i = 0; i < 100; ++i) {
                    if (game.sceneView.selectedCell + game.sceneView.pageIndex * game.sceneView.columns * game.sceneView.rows != i) continue;
                    MainCanvas.writeInt(game.sceneView.levelScores[i], 1873, i);
                }
                MainCanvas.writeByte((byte)game.sceneView.maxLevel, 3537);
                MainCanvas.writeSaveFile();
                break;
            }
        }
        MainCanvas.writeSaveFile();
    }
    /**
     * Reads all 100 level scores and maxLevel for stage 8 or 9; other stages leave the score table
     * untouched.
     */
    public final void loadScores() {
        switch (stage) {
            case 8: {
                for (int i = 0; i < 100; ++i) {
                    game.sceneView.levelScores[i] = MainCanvas.readInt(273, i);
                }
                game.sceneView.maxLevel = MainCanvas.readByte(3521);
                break;
            }
            case 9: {
                for (int i = 0; i < 100; ++i) {
                    game.sceneView.levelScores[i] = MainCanvas.readInt(1873, i);
                }
                game.sceneView.maxLevel = MainCanvas.readByte(3537);
                break;
            }
        }
    }
    /**
     * The eight flags are stored as ints 0 or 1 under key 3569, each with its index.
     */
    public final void saveTutorialFlags() {
        for (int i = 0; i < 8; ++i) {
            MainCanvas.writeInt(flags[i] ? 1 : 0, 3569, i);
        }
        MainCanvas.writeSaveFile();
    }
    public final void loadTutorialFlags() {
        for (int i = 0; i < 8; ++i) {
            flags[i] = toBoolean(MainCanvas.readInt(3569, i));
        }
    }
    public final void saveDoubles() {
        for (int i = 0; i < 2; ++i) {
            boolean temp = doubles[i];
            MainCanvas.writeInt(temp ? 1 : 0, 3697, i);
        }
        MainCanvas.writeSaveFile();
    }
    public final void loadDoubles() {
        for (int i = 0; i < 2; ++i) {
            doubles[i] = toBoolean(MainCanvas.readInt(3697, i));
        }
    }
    /**
     * Stores GameMenuScreen.currentDate under key 3748 and prints the value before and after
     * writing. loadDate reads it into savedDate, not currentDate.
     */
    public final void saveDate() {
        String temp = String.valueOf(GameMenuScreen.currentDate) + "=当前日期";
        System.out.println(temp);
        MainCanvas.writeInt(GameMenuScreen.currentDate, 3748, 0);
        MainCanvas.writeSaveFile();
        temp = MainCanvas.readInt(3748, 0) + "=当前日期1";
        System.out.println(temp);
    }
    public final void loadDate() {
        GameMenuScreen.savedDate = MainCanvas.readInt(3748, 0);
    }
    /**
     * Writes eight purchase-related flags as 0 or 1 bytes, plus menuCursorIndex as a byte, each
     * under the key that loadPurchases reads.
     */
    public final void savePurchases() {
        MainCanvas.writeByte((byte)(game.purchaseDone ? 1 : 0), 3809);
        MainCanvas.writeByte((byte)(game.paidFlag ? 1 : 0), 3825);
        MainCanvas.writeByte((byte)(game.wasSoundOn ? 1 : 0), 3873);
        MainCanvas.writeByte((byte)(game.isRunning ? 1 : 0), 3889);
        MainCanvas.writeByte((byte)(game.showFps ? 1 : 0), 3905);
        MainCanvas.writeByte((byte)(game.tookStep ? 1 : 0), 3921);
        MainCanvas.writeByte((byte)(game.vipMode ? 1 : 0), 3937);
        MainCanvas.writeByte((byte)(game.menuReady ? 1 : 0), 3953);
        MainCanvas.writeByte((byte)game.menuCursorIndex, 3969);
        MainCanvas.writeSaveFile();
    }
    /**
     * Mirrors savePurchases key for key; showPopup calls this before choosing the purchase text.
     */
    public final void loadPurchases() {
        game.purchaseDone = toBoolean(MainCanvas.readByte(3809));
        game.wasSoundOn = toBoolean(MainCanvas.readByte(3873));
        game.isRunning = toBoolean(MainCanvas.readByte(3889));
        game.showFps = toBoolean(MainCanvas.readByte(3905));
        game.tookStep = toBoolean(MainCanvas.readByte(3921));
        game.vipMode = toBoolean(MainCanvas.readByte(3937));
        game.menuReady = toBoolean(MainCanvas.readByte(3953));
        game.menuCursorIndex = MainCanvas.readByte(3969);
        game.paidFlag = toBoolean(MainCanvas.readByte(3825));
    }
    /**
     * Stored as an int under key 4052; loadFailCount reads it back into failCount.
     */
    public final void saveFailCount() {
        MainCanvas.writeInt(failCount, 4052, 0);
        MainCanvas.writeSaveFile();
    }
    public final void loadFailCount() {
        failCount = MainCanvas.readInt(4052, 0);
    }
}
