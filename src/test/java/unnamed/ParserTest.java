package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The readers of the server's replies: XML pages and base64 images. */
public class ParserTest extends MidletTest {

    @Test
    public void xmlParserReadsSelfClosingElementsAndSkipsTheRoot() {
        XmlParser parser = new XmlParser();
        parser.parse("<?xml version=\"1.0\"?><tml><input name=\"qq\" lv='0' value=\"\"/><br/>"
                + "<!-- note --><a href=\"10\" text=\"首页\"/></tml>");
        assertEquals(3, parser.tags.size());
        ItemList input = (ItemList) parser.tags.elementAt(0);
        assertEquals("input", input.title);
        assertEquals(3, input.items.size());
        MenuEntry lv = (MenuEntry) input.items.elementAt(1);
        assertEquals("lv", lv.title);
        assertEquals("0", lv.subtitle);
        assertEquals("", ((MenuEntry) input.items.elementAt(2)).subtitle);
        assertEquals("br", ((ItemList) parser.tags.elementAt(1)).title);
        ItemList link = (ItemList) parser.tags.elementAt(2);
        assertEquals("首页", ((MenuEntry) link.items.elementAt(1)).subtitle);
    }

    @Test
    public void base64DecoderReadsPaddedAndWrappedInput() {
        assertArrayEquals("PNG!".getBytes(), Base64Decoder.decode("UE5HIQ=="));
        assertArrayEquals("PNG!x".getBytes(), Base64Decoder.decode("UE5H\r\nIXg="));
        assertArrayEquals(new byte[] {(byte) 0x89, 0x50, (byte) 0xff}, Base64Decoder.decode("iVD/"));
    }
}
