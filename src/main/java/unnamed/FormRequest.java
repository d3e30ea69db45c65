package unnamed;

import java.util.Hashtable;

public final class FormRequest
{
    public String text;
    public short level;
    public Hashtable attributes;
    public String parts[];
    public boolean enabled;
    public String label;

    public FormRequest()
    {
        level = 1;
        attributes = null;
        label = "";
    }

    public final void setParts(String s)
    {
        parts = TextUtil.split(s, '&');
    }
}
