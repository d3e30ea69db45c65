/*
 * Forwards every call to one GameHost built in the constructor with the fixed value 888888 and
 * true. Some arguments are replaced on the way: doAction always passes 1 as the first argument,
 * requestFeed always asks for page size 10 and page 1, and uploadScore passes 0 where mode would
 * go. The other methods pass their arguments through unchanged, so view must stay non-null for any
 * call to work.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public final class ScreenFacade
{
    public ScreenFacade(MIDlet midlet, Display display, Displayable displayable,
            ClickListener listener, int width, int height, int leftKey, int rightKey, int level, int stage,
            String title)
    {
        view = new GameHost(midlet, display, displayable, listener, width, height, leftKey, rightKey,
                level, stage, 888888, title, true);
    }

    public final void doAction(int viewType, int actionCode)
    {
        view.onAction(1, actionCode);
    }

    public final void request(int code)
    {
        view.showPage(code);
    }

    public final void requestFeed(int requestType, int pageSize, int pageNo)
    {
        view.sendFeedRequest(requestType, 10, 1);
    }

    public final void uploadScore(int score, String nickName, int level, int mode,
            String oppName, String oppAvatar, String avatar)
    {
        view.sendMatchResult(score, nickName, level, 0, oppName, oppAvatar, avatar);
    }

    public final void joinChallenge(String oppUin, String dataKey, int score)
    {
        view.sendChallenge(oppUin, dataKey, score);
    }

    public final void giveUpChallenge(String oppUin)
    {
        view.sendGiveUpChallenge(oppUin);
    }

    public GameHost view;
}
