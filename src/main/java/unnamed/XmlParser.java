/*
 * Turns markup text into tag records appended to tags: each ItemList gets the tag name and one
 * MenuEntry per attribute. Text between tags is buffered and then discarded. Processing
 * instructions, declarations and comments are skipped, and tags named "tml" are not stored. tags
 * keeps growing across calls, and a call that begins while parsing is already set marks reentered.
 */
package unnamed;

import java.util.Vector;

public final class XmlParser {
	Vector tags;
	private volatile boolean parsing;
	private volatile boolean reentered;

	public XmlParser() {
		this.parsing = false;
		this.reentered = false;
		this.tags = new Vector(30);
	}

	// Character-level state machine: 0 text, 1 after '<', 2 tag name, 3 between attributes,
	// 4 attribute name, 5 attribute value, 6 quoted value, 7 tag end, 8 processing instruction,
	// 9 declaration, 10 comment
	public final void parse(String text) {
		// A null text returns before either flag is touched.
		if (text != null) {
			char[] chars = text.toCharArray();
			StringBuffer buffer = new StringBuffer();
			ItemList tag = new ItemList();
			MenuEntry attribute = null;
			char quote = 0;
			boolean atDeclarationStart = true;
			int state = 0;
			if (this.parsing) {
				this.reentered = true;
			}

			this.parsing = true;
			int pos = 0;

			while (true) {
				while (pos < chars.length) {
					switch (state) {
					case 0:
						switch (chars[pos]) {
						case '<':
							state = 1;
							if (buffer.length() > 0) {
								buffer.delete(0, buffer.length());
							}
							break;
						default:
							buffer.append(chars[pos]);
						}
						break;
					case 1:
						// Only a name start character begins a tag name: an ASCII letter, ':', '_'
						// or one of the listed non-ASCII ranges. Characters other than '!', '>'
						// and '?' are skipped here, so a closing tag such as </p> is recorded
						// under the name p, like its opening tag.
						if ((chars[pos] < 'a' || chars[pos] > 'z') && (chars[pos] < 'A' || chars[pos] > 'Z')
								&& chars[pos] != ':' && chars[pos] != '_' && (chars[pos] < 192 || chars[pos] > 214)
								&& (chars[pos] < 216 || chars[pos] > 246) && (chars[pos] < 248 || chars[pos] > 255)
								&& (chars[pos] < 880 || chars[pos] > 893) && (chars[pos] < 895 || chars[pos] > 8191)
								&& (chars[pos] < 8204 || chars[pos] > 8205) && (chars[pos] < 8304 || chars[pos] > 8591)
								&& (chars[pos] < 11264 || chars[pos] > 12271) && (chars[pos] < 12289 || chars[pos] > '\ud7ff')
								&& (chars[pos] < '\uf900' || chars[pos] > '\ufdcf') && (chars[pos] < '\ufdf0' || chars[pos] > '\ufffd')) {
							switch (chars[pos]) {
							case '!':
								state = 9;
								break;
							case '>':
								state = 7;
								// Stepping pos back makes the loop's ++pos land on the same
								// character, which is then read again in the new state.
								--pos;
								break;
							case '?':
								state = 8;
							}
						} else {
							state = 2;
							--pos;
						}
						break;
					case 2:
						switch (chars[pos]) {
						case '\t':
						case '\n':
						case '\r':
						case ' ':
							state = 3;
							if (buffer.length() > 0) {
								tag.name = buffer.toString();
								buffer.delete(0, buffer.length());
							}
							break;
						case '/':
							// The slash of a self-closing tag such as <br/> is ignored, leaving
							// the name br.
							if (chars.length > pos + 1 && chars[pos + 1] == '>') {
							}
							break;
						case '>':
							state = 7;
							tag.name = buffer.toString();
							buffer.delete(0, buffer.length());
							break;
						default:
							buffer.append(chars[pos]);
						}
						break;
					case 3:
						if ((chars[pos] < 'a' || chars[pos] > 'z') && (chars[pos] < 'A' || chars[pos] > 'Z')
								&& chars[pos] != ':' && chars[pos] != '_' && (chars[pos] < 192 || chars[pos] > 214)
								&& (chars[pos] < 216 || chars[pos] > 246) && (chars[pos] < 248 || chars[pos] > 255)
								&& (chars[pos] < 880 || chars[pos] > 893) && (chars[pos] < 895 || chars[pos] > 8191)
								&& (chars[pos] < 8204 || chars[pos] > 8205) && (chars[pos] < 8304 || chars[pos] > 8591)
								&& (chars[pos] < 11264 || chars[pos] > 12271) && (chars[pos] < 12289 || chars[pos] > '\ud7ff')
								&& (chars[pos] < '\uf900' || chars[pos] > '\ufdcf') && (chars[pos] < '\ufdf0' || chars[pos] > '\ufffd')) {
							switch (chars[pos]) {
							case '/':
								if (chars.length > pos + 1 && chars[pos + 1] == '>') {
								}
								break;
							case '>':
								state = 7;
								--pos;
							}
						} else {
							state = 4;
							--pos;
						}
						break;
					case 4:
						switch (chars[pos]) {
						// Spaces before '=' stay in the buffered name, and a name followed by '>'
						// without '=' is dropped.
						case '=':
							state = 5;
							if (buffer.length() > 0) {
								attribute = new MenuEntry(buffer.toString());
								buffer.delete(0, buffer.length());
							}
							break;
						case '>':
							state = 7;
							buffer.delete(0, buffer.length());
							--pos;
							break;
						default:
							buffer.append(chars[pos]);
						}
						break;
					case 5:
						switch (chars[pos]) {
						case '"':
						case '\'':
							quote = chars[pos];
							state = 6;
							break;
						case '/':
							if (chars.length > pos + 1 && chars[pos + 1] == '>') {
							}
							break;
						// An unquoted value runs up to the closing '>', so a=1 b=2> gives a the
						// value "1 b=2".
						case '>':
							state = 7;
							if (buffer.length() > 0) {
								String value = buffer.toString();
								attribute.value = value;
								buffer.delete(0, buffer.length());
							}

							tag.addItem(attribute);
							--pos;
							break;
						default:
							buffer.append(chars[pos]);
						}
						break;
					case 6:
						// A quoted value ends only at the same quote character, so an apostrophe
						// inside double quotes is kept; an empty pair gives "".
						if (chars[pos] == quote) {
							state = 3;
							if (buffer.length() > 0) {
								String value = buffer.toString();
								attribute.value = value;
								buffer.delete(0, buffer.length());
							} else {
								String value = "";
								attribute.value = value;
							}

							tag.addItem(attribute);
						} else {
							buffer.append(chars[pos]);
						}
						break;
					case 7:
						// Stores the finished tag and starts a fresh ItemList; the current
						// character is then read again in state 0.
						if (!tag.name.equals("tml")) {
							this.tags.addElement(tag);
						}

						tag = new ItemList();
						state = 0;
						--pos;
						break;
					case 8:
						if (chars[pos] == '>') {
							state = 0;
						}
						break;
					case 9:
						if (chars[pos] == '>') {
							state = 0;
							atDeclarationStart = true;
						} else if (chars[pos] == '-' && chars.length > pos + 1 && chars[pos + 1] == '-' && atDeclarationStart) {
							state = 10;
							atDeclarationStart = true;
							++pos;
						} else {
							atDeclarationStart = false;
						}
						break;
					case 10:
						// On "-->", pos moves to the '>' and the loop's ++pos steps past it.
						if (chars[pos] == '-' && chars.length > pos + 2 && chars[pos + 1] == '-' && chars[pos + 2] == '>') {
							state = 0;
							pos += 2;
						}
					}

					++pos;
				}

				return;
			}
		}
	}
}
