/*
 * Plain holder of request settings, with level defaulting to 1 and url to empty; setParts splits
 * an &-joined string into parts through TextUtil.
 */
package unnamed;

import java.util.Hashtable;

public final class FormRequest
{
    public String fieldNames;
    public short level;
    public Hashtable attributes;
    public String parts[];
    public boolean enabled;
    public String url;

    public FormRequest()
    {
        level = 1;
        attributes = null;
        url = "";
    }

    public final void setParts(String s)
    {
        parts = TextUtil.split(s, '&');
    }
}
