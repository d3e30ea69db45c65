package unnamed;

public final class AnimationPlayer implements ElementFactory
{
    public static GameCanvas game;
    public static GroupCache recordStore;
    public boolean playing;
    public int targetX;
    public int targetY;
    public int offsetX;
    public int offsetY;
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
        if(recordStore == null)
            recordStore = new GroupCache(this, "cartoondata", 66);
    }

    public final void update()
    {
        if(!playing)
            return;
        int i = -1;
        switch(action)
        {
        case 0: // '\0'
        default:
            break;

        case 1: // '\001'
            i = 0;
            frame = advanceFrame(frame, 5, false, 9, 0);
            break;

        case 2: // '\002'
            i = 16;
            frame = advanceFrame(frame, 7, true, 9, 0);
            break;

        case 3: // '\003'
            i = 65;
            break;

        case 4: // '\004'
            i = 60;
            frame = advanceFrame(frame, 3, true, 1, 9);
            break;

        case 5: // '\005'
            i = 23;
            tick++;
            if(tick == 1)
            {
                tick = 0;
                frame = advanceFrame(frame, 3, true, 1, 4);
            }
            break;

        case 6: // '\006'
            i = 63;
            frame = advanceFrame(frame, 2, true, 1, 3);
            break;

        case 7: // '\007'
            i = 5;
            frame = advanceFrame(frame, 4, true, 1, 5);
            break;

        case 8: // '\b'
            i = 37;
            frame = advanceFrame(frame, 8, true, 3, 7);
            break;

        case 9: // '\t'
            i = 16;
            frame = advanceFrame(frame, 7, true, 1, 2);
            break;

        case 10: // '\n'
            i = 46;
            break;

        case 11: // '\013'
            i = 47;
            frame = advanceFrame(frame, 11, false, 1, 6);
            if(frame == 7)
            {
                game.state.board.clear();
                game.state.board.sound.stop();
            }
            break;

        case 12: // '\f'
            i = 26;
            if(++frame == 4)
            {
                playing = false;
                frame = 0;
            }
            break;

        case 13: // '\r'
            i = 9;
            if(++frame == 5)
            {
                playing = false;
                frame = 0;
                game.state.fallingBlock.finished = true;
                game.state.setState(1);
            }
            break;

        case 14: // '\016'
            i = 47;
            frame = advanceFrame(frame, 5, true, 9, 10);
            break;
        }
        i += frame;
        recordStore.selectGroup(i);
        offsetX = recordStore.getCurrentWidth();
        offsetY = recordStore.getCurrentHeight();
        recordStore.paintCurrent(targetX - recordStore.getCurrentOriginX(), targetY - recordStore.getCurrentOriginY(), 20, 0);
    }

    public final void setAction(int i)
    {
        frame = 0;
        action = i;
    }

    public final void setPosition(int i, int j)
    {
        targetX = i;
        targetY = j;
    }

    public final void toggle()
    {
        playing = !playing;
    }

    private int advanceFrame(int i, int j, boolean flag, int k, int l)
    {
        if(++i >= j)
        {
            i = flag ? 0 : j - 1;
            switch(l)
            {
            case 0: // '\0'
                playing = false;
                game.state.setState(k);
                break;

            case 1: // '\001'
                setAction(k);
                break;

            case 2: // '\002'
                game.state.stepping = true;
                playing = false;
                break;

            case 3: // '\003'
                playing = false;
                game.state.setState(k);
                game.state.animating = true;
                break;

            case 4: // '\004'
                playing = false;
                game.state.board.frozen = true;
                break;

            case 6: // '\006'
                game.state.setState(k);
                playing = false;
                break;

            case 7: // '\007'
                setAction(k);
                game.state.menuCursor.setAction(5);
                break;

            case 8: // '\b'
                playing = false;
                game.state.board.frozen = true;
                break;

            case 9: // '\t'
                playing = false;
                game.state.setState(k);
                game.state.board.revealHidden();
                break;

            case 10: // '\n'
                playing = false;
                break;

            case 5: // '\005'
            default:
                break;
            }
        }
        return i;
    }

    public final BinResource create(int i, int j)
    {
        switch(i)
        {
        case 3: // '\003'
            if(cartoonImage == null)
                try
                {
                    cartoonImage = new BinResource("cartoon", 54, 54);
                    cartoonImage.closeStream();
                }
                catch(Exception exception)
                {
                    System.out.println((new StringBuffer()).append("create bin npc pic : ").append(j).toString());
                    exception.printStackTrace();
                }
            return cartoonImage;
        }
        return null;
    }
}
