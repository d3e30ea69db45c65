/*
 * Plays short frame animations from a shared GroupCache and changes game state when they end. On
 * each update call while playing is set, the current action picks a base group and advanceFrame
 * moves the frame on. The group plus the frame is then selected, its size recorded and it is
 * painted so its origin falls on targetX/targetY. At the last frame, advanceFrame's onEnd code
 * stops playback, chains to another action, or sets game.state flags and states. game, cartoonData
 * and cartoonImage are static and shared by every instance.
 */
package unnamed;

public final class AnimationPlayer implements ElementFactory
{
    /**
     * Overwritten by each constructor call, so every instance reaches game state through the game
     * passed to the most recently built player.
     */
    public static GameCanvas game;
    public static GroupCache cartoonData;
    public boolean playing;
    public int targetX;
    public int targetY;
    public int width;
    public int height;
    public int action;
    private int frame;
    private int tick;
    private int unused;
    public int speed;
    public static BinResource cartoonImage;
    public AnimationPlayer(GameCanvas game)
    {
        playing = false;
        action = -1;
        frame = 0;
        tick = 0;
        unused = 0;
        speed = 20;
        AnimationPlayer.game = game;
        // Built only once, by the first player, with that player passed as its ElementFactory.
        if(cartoonData == null)
            cartoonData = new GroupCache(this, "cartoondata", 66);
    }

    public final void update()
    {
        if(!playing)
            return;
        int group = -1;
        switch(action)
        {
        case 0:
        default:
            break;

        case 1:
            group = 0;
            // Example: at frame 4, advanceFrame(4, 5, false, 9, 0) hits the count, keeps frame at
            // 4, stops playing and sets state 9; group 0 + 4 is still drawn on this call.
            frame = advanceFrame(frame, 5, false, 9, 0);
            break;

        case 2:
            group = 16;
            frame = advanceFrame(frame, 7, true, 9, 0);
            break;

        case 3:
            group = 65;
            break;

        case 4:
            group = 60;
            frame = advanceFrame(frame, 3, true, 1, 9);
            break;

        case 5:
            group = 23;
            // tick goes back to 0 as soon as it reaches 1, so the frame still advances on every
            // update.
            tick++;
            if(tick == 1)
            {
                tick = 0;
                frame = advanceFrame(frame, 3, true, 1, 4);
            }
            break;

        case 6:
            group = 63;
            frame = advanceFrame(frame, 2, true, 1, 3);
            break;

        case 7:
            group = 5;
            // With onEnd 1, setAction(next) switches the action, but this call still draws the old
            // group at the returned frame 0; the new group shows from the next update.
            frame = advanceFrame(frame, 4, true, 1, 5);
            break;

        case 8:
            group = 37;
            frame = advanceFrame(frame, 8, true, 3, 7);
            break;

        case 9:
            group = 16;
            frame = advanceFrame(frame, 7, true, 1, 2);
            break;

        case 10:
            group = 46;
            break;

        case 11:
            group = 47;
            frame = advanceFrame(frame, 11, false, 1, 6);
            // Runs once per play: this case does not loop and holds at frame 10 when it ends, so
            // frame passes 7 only once.
            if(frame == 7)
            {
                game.state.board.shuffle();
                game.state.board.sound.stop();
            }
            break;

        case 12:
            group = 26;
            // The increment comes first, so groups 27 to 29 are drawn; on the fourth call frame
            // resets to 0 before the add below and group 26 is drawn as playing stops.
            if(++frame == 4)
            {
                playing = false;
                frame = 0;
            }
            break;

        case 13:
            group = 9;
            if(++frame == 5)
            {
                playing = false;
                frame = 0;
                game.state.fallingBlock.finished = true;
                game.state.setState(1);
            }
            break;

        case 14:
            group = 47;
            frame = advanceFrame(frame, 5, true, 9, 10);
            break;
        }
        group += frame;
        cartoonData.selectGroup(group);
        width = cartoonData.getCurrentWidth();
        height = cartoonData.getCurrentHeight();
        cartoonData.paintCurrent(targetX - cartoonData.getCurrentOriginX(), targetY - cartoonData.getCurrentOriginY(), 20, 0);
    }

    public final void setAction(int act)
    {
        frame = 0;
        action = act;
    }

    public final void setPosition(int x, int y)
    {
        targetX = x;
        targetY = y;
    }

    public final void toggle()
    {
        playing = !playing;
    }

    /**
     * Increments current; at count it wraps to 0 when loop is set, otherwise it holds at count -
     * 1, and then it runs the onEnd action once with next as the target state or action.
     */
    private int advanceFrame(int current, int count, boolean loop, int next, int onEnd)
    {
        if(++current >= count)
        {
            current = loop ? 0 : count - 1;
            switch(onEnd)
            {
            case 0:
                playing = false;
                game.state.setState(next);
                break;

            case 1:
                setAction(next);
                break;

            case 2:
                game.state.flashing = true;
                playing = false;
                break;

            case 3:
                playing = false;
                game.state.setState(next);
                game.state.animating = true;
                break;

            case 4:
                playing = false;
                game.state.board.frozen = true;
                break;

            case 6:
                game.state.setState(next);
                playing = false;
                break;

            case 7:
                setAction(next);
                game.state.playerRole.setAction(5);
                break;

            case 8:
                playing = false;
                game.state.board.frozen = true;
                break;

            case 9:
                playing = false;
                game.state.setState(next);
                game.state.board.revealHidden();
                break;

            case 10:
                playing = false;
                break;

            case 5:
            default:
                break;
            }
        }
        return current;
    }

    public final BinResource create(int type, int index)
    {
        switch(type)
        {
        case 3:
            if(cartoonImage == null)
                try
                {
                    cartoonImage = new BinResource("cartoon", 54, 54);
                    cartoonImage.closeStream();
                }
                catch(Exception exception)
                {
                    System.out.println((new StringBuffer()).append("create bin npc pic : ").append(index).toString());
                    exception.printStackTrace();
                }
            // After a failed load this returns the earlier value, which is null if no load has
            // succeeded.
            return cartoonImage;
        }
        return null;
    }
}
