package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public final class ScreenFacade
{
    public ScreenFacade(MIDlet midlet, Display display, Displayable displayable,
            ClickListener listener, int i, int j, int k, int l, int i1, int j1,
            String s)
    {
        view = new GameHost(midlet, display, displayable, listener, i, j, k, l,
                i1, j1, 888888, s, true);
    }

    public final void setValue(int k, int kk)
    {
        view.onAction(1, kk);
    }

    public final void setMode(int i1)
    {
        view.showPage(i1);
    }

    public final void setLevel(int j1, int k1, int l1)
    {
        view.sendSizeRequest(j1, 10, 1);
    }

    public final void addEntry(int i1, String name, int j1, int k1,
            String s1, String s2, String s3)
    {
        view.sendMatchResult(i1, name, j1, 0, s1, s2, s3);
    }

    public final void showDialog(String s, String s2, int l1)
    {
        view.sendChallenge(s, s2, l1);
    }

    public final void showText(String s1)
    {
        view.sendInvite(s1);
    }

    public GameHost view;
}
