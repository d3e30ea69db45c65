package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The readers of the server's replies: XML pages and base64 images. */
public class ParserTest extends MidletTest {

    /**
     * The input holds an XML declaration, a comment and a tml root, none of which may become a
     * tag.
     */
    @Test
    public void xmlParserReadsSelfClosingElementsAndSkipsTheRoot() {
        XmlParser parser = new XmlParser();
        parser.parse("<?xml version=\"1.0\"?><tml><input name=\"qq\" lv='0' value=\"\"/><br/>"
                + "<!-- note --><a href=\"10\" text=\"首页\"/></tml>");
        // Three tags: input, br and a. Each self-closing element counts once.
        assertEquals(3, parser.tags.size());
        ItemList input = (ItemList) parser.tags.elementAt(0);
        assertEquals("input", input.name);
        assertEquals(3, input.attributes.size());
        // The single-quoted lv='0' is read like a double-quoted value.
        MenuEntry lv = (MenuEntry) input.attributes.elementAt(1);
        assertEquals("lv", lv.name);
        assertEquals("0", lv.value);
        // An empty quoted value is kept as "", not dropped.
        assertEquals("", ((MenuEntry) input.attributes.elementAt(2)).value);
        assertEquals("br", ((ItemList) parser.tags.elementAt(1)).name);
        ItemList link = (ItemList) parser.tags.elementAt(2);
        assertEquals("首页", ((MenuEntry) link.attributes.elementAt(1)).value);
    }

    @Test
    public void base64DecoderReadsPaddedAndWrappedInput() {
        assertArrayEquals("PNG!".getBytes(), Base64Decoder.decode("UE5HIQ=="));
        // The CR LF inside the text is skipped. Eight characters with one '=' give 5 bytes.
        assertArrayEquals("PNG!x".getBytes(), Base64Decoder.decode("UE5H\r\nIXg="));
        // Without padding, 4 characters give 3 bytes. Bytes above 0x7f come back as negative Java
        // bytes.
        assertArrayEquals(new byte[] {(byte) 0x89, 0x50, (byte) 0xff}, Base64Decoder.decode("iVD/"));
    }
}
