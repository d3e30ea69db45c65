/*
 * Animates and draws a role sprite, acts as the factory that lazily builds a shared role image,
 * and edits PNG palettes in place to make recoloured images. update is meant to run once per
 * frame: it advances frame counters for each role type and action, and for role type 2, finishing
 * action 9 can rebuild the owner's board. owner, roleImage and roleData are static, so every
 * instance shares them, and the most recent constructor call sets owner. Each palette helper
 * follows the same order: locatePalette finds the PLTE chunk, the entries are changed, updateCrc
 * rewrites the chunk's CRC, and Image.createImage decodes the edited bytes, giving null on
 * failure.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public class SpriteBank
    implements ElementFactory
{
    /**
     * Selects the animation table in update; only 1 and 2 have one.
     */
    private int roleType;
    public int action;
    private static GameCanvas owner;
    public static BinResource roleImage;
    private int frame;
    /**
     * Counts updates toward the next frame step; a step happens when it reaches framesPerStep.
     */
    private int frameTick;
    private int framesPerStep;
    public int posX;
    public int posY;
    public int width;
    public int height;
    public static GroupCache roleData;

    /**
     * The first instance also builds the shared roleData cache, passing itself as the factory
     * argument; later instances reuse that cache.
     */
    public SpriteBank(GameCanvas owner, int type)
    {
        roleType = -1;
        action = -1;
        frame = 0;
        frameTick = 0;
        framesPerStep = 3;
        SpriteBank.owner = owner;
        roleType = type;
        if(roleData == null)
            roleData = new GroupCache(this, "roledata", 43);
    }

    /**
     * Action 9 cannot be replaced here; update ends it by setting action directly. Setting the
     * same action again keeps the current frame.
     */
    public final void setAction(int act)
    {
        if(action == 9)
            return;
        if(action != act)
        {
            action = act;
            frame = 0;
        }
    }

    /**
     * Size and frame progress depend on the role type; unknown types or actions are only drawn.
     */
    public final void update()
    {
        switch(roleType)
        {
        case 1:
            width = 25;
            height = 25;
            switch(action)
            {
            case 1:
                frameTick++;
                // frameTick / framesPerStep equals 1 exactly when the tick reaches 3, so these
                // actions step once every third update, while actions 2, 7 and 8 step on every
                // update.
                if(frameTick / framesPerStep == 1)
                {
                    frame = MainCanvas.wrapIncrement(frame, 2, true);
                    frameTick = 0;
                }
                break;

            case 2:
                frame = MainCanvas.wrapIncrement(frame, 2, true);
                break;

            case 3:
                frameTick++;
                if(frameTick / framesPerStep == 1)
                {
                    frame = MainCanvas.wrapIncrement(frame, 10, true);
                    frameTick = 0;
                }
                break;

            case 4:
                frameTick++;
                if(frameTick / framesPerStep == 1)
                {
                    frame = MainCanvas.wrapIncrement(frame, 2, true);
                    frameTick = 0;
                }
                break;

            case 5:
                // the last frame is kept even after switching back to action 1
                int next = frame + 1;
                // Plays frames 1 to 4 once, one per update; the update that would reach 5 holds 4
                // and returns to action 1.
                if(next >= 5)
                {
                    next = 4;
                    setAction(1);
                }
                frame = next;
                break;
            }
            break;

        case 2:
            width = 44;
            height = 44;
            switch(action)
            {
            case 1:
                frameTick++;
                if(frameTick / framesPerStep == 1)
                {
                    frame = MainCanvas.wrapIncrement(frame, 4, true);
                    frameTick = 0;
                }
                break;

            case 7:
                frame = MainCanvas.wrapIncrement(frame, 2, true);
                break;

            case 8:
                frame = MainCanvas.wrapIncrement(frame, 2, true);
                break;

            // Plays 8 frames once and then returns to action 1. At stage 14 it also sets shaking
            // and rebuilds the owner's board in this order: level settings, cleared moves, a new
            // grid from the tile kinds, grid initialisation, and rebuild.
            case 9:
                frame++;
                if(frame >= 8)
                {
                    action = 1;
                    frame = 0;
                    switch(owner.state.stage)
                    {
                    case 14:
                        owner.state.shaking = true;
                        owner.state.board.configureLevel();
                        owner.state.board.clearMoves();
                        owner.state.board.grid.generate(owner.state.board.tileKinds);
                        owner.state.board.grid.initialize();
                        owner.state.board.rebuild();
                        frame = 0;
                        break;
                    }
                }
                break;
            }
            break;
        }
        // Selects image 18 for role type 2 and 17 otherwise, then draws uiBin's image with anchor
        // 33 (HCENTER | BOTTOM), so posX and posY mark the sprite's bottom centre.
        if(roleType == 2)
            Resources.uiBin.getImage(18);
        else
            Resources.uiBin.getImage(17);
        MainCanvas.graphics.drawImage(Resources.uiBin.image, posX, posY, 33);
    }

    /**
     * Only type 3 builds anything: the role image is made once, its stream is closed, and the same
     * object is returned to every later call. If this throws, the error and index are printed and
     * whatever roleImage holds is returned.
     */
    public final BinResource create(int type, int index)
    {
        switch(type)
        {
        case 3:
            if(roleImage == null)
                try
                {
                    roleImage = new BinResource("role", 42, 42);
                    roleImage.closeStream();
                }
                catch(Exception ex)
                {
                    System.out.println((new StringBuffer()).append("create bin npc pic : ").append(index).toString());
                    ex.printStackTrace();
                }
            return roleImage;

        default:
            return null;
        }
    }

    public SpriteBank()
    {
    }

    /**
     * Works on the caller's array in place: each palette entry becomes the average of its three
     * channels, so (200, 100, 30) becomes 110 in all three. The array stays modified even when
     * decoding fails and null is returned.
     */
    public static Image makeGrayImage(byte array[])
    {
        Image img = null;
        int info[] = {
            0, 0, 0
        };
        locatePalette(array, info);
        int c = 0;
        // Steps 3 bytes per entry, with the loop bounded by the entry count in info[2] rather than
        // by an offset.
        for(int i = info[0]; c < info[2]; i += 3)
        {
            int gray = ((array[i] & 0xff) + (array[i + 1] & 0xff) + (array[i + 2] & 0xff)) / 3;
            array[i] = (byte)gray;
            array[i + 1] = (byte)gray;
            array[i + 2] = (byte)gray;
            c++;
        }

        // Needed after every palette edit so that the PLTE CRC matches the new bytes.
        updateCrc(array, info);
        try
        {
            img = Image.createImage(array, 0, array.length);
        }
        catch(Exception e)
        {
            System.out.println((new StringBuffer()).append("getGrayImage").append("  &&  ").append(e.toString()).toString());
        }
        return img;
    }

    /**
     * Sets every palette entry to the same colour; the byte casts keep only the low 8 bits of each
     * shifted value.
     */
    public static Image recolor(byte array[], int color)
    {
        Image img = null;
        int info[] = {
            0, 0, 0
        };
        locatePalette(array, info);
        int c = 0;
        for(int i = info[0]; c < info[2]; i += 3)
        {
            array[i] = (byte)(color >> 16);
            array[i + 1] = (byte)(color >> 8);
            array[i + 2] = (byte)color;
            c++;
        }

        updateCrc(array, info);
        try
        {
            img = Image.createImage(array, 0, array.length);
        }
        catch(Exception e)
        {
            System.out.println((new StringBuffer()).append("getGrayImage").append("  &&  ").append(e.toString()).toString());
        }
        return img;
    }

    /**
     * Applies the pairs in order, orig[j] to repl[j], so repl needs at least orig's length. Each
     * swap changes only the first matching entry, and later pairs see earlier results, so mapping
     * A to B and then B to C can turn the first A into C.
     */
    public static Image recolorPalette(byte array[], int orig[], int repl[])
    {
        Image img = null;
        int info[] = {
            0, 0, 0
        };
        locatePalette(array, info);
        for(int j = 0; j < orig.length; j++)
            swapColor(array, info, orig[j], repl[j]);

        updateCrc(array, info);
        try
        {
            img = Image.createImage(array, 0, array.length);
        }
        catch(Exception e)
        {
            System.out.println((new StringBuffer()).append("getPalettedImage").append("  &&  ").append(e.toString()).toString());
        }
        return img;
    }

    /**
     * Single-pair form of recolorPalette.
     */
    public static Image replaceColor(byte array[], int orig, int repl)
    {
        Image img = null;
        int info[] = {
            0, 0, 0
        };
        locatePalette(array, info);
        swapColor(array, info, orig, repl);
        updateCrc(array, info);
        try
        {
            img = Image.createImage(array, 0, array.length);
        }
        catch(Exception e)
        {
            System.out.println((new StringBuffer()).append("getPalettedImage").append("  &&  ").append(e.toString()).toString());
        }
        return img;
    }

    /**
     * Requires a PNG that contains a PLTE chunk. The scan starts past the 8-byte signature and
     * skips each chunk as its 4-byte length, 4 type bytes, its data and a 4-byte CRC. On return,
     * info[0] is where the palette data starts, info[1] is where its CRC sits, and info[2] is the
     * entry count; a 48-byte palette gives 16 entries.
     */
    public static void locatePalette(byte array[], int info[])
    {
        int chunkLength;
        int idx = 8;
        // skip PNG chunks until the "PLTE" chunk
        do
        {
            if(array[idx + 4] == 80 && array[idx + 5] == 76 && array[idx + 6] == 84 && array[idx + 7] == 69)
                break;
            chunkLength = readInt(array, idx);
            idx += chunkLength + 8 + 4;
        } while(true);
        int paletteSize = readInt(array, idx);
        info[2] = paletteSize / 3;
        info[0] = idx + 8;
        info[1] = idx + 8 + paletteSize;
    }

    /**
     * Big-endian, as PNG stores lengths; masking each byte stops sign extension.
     */
    public static int readInt(byte array[], int offset)
    {
        return (array[offset] & 0xff) << 24 | (array[offset + 1] & 0xff) << 16 | (array[offset + 2] & 0xff) << 8 | array[offset + 3] & 0xff;
    }

    /**
     * Both sides compare as signed bytes, so the byte casts of orig match the stored bytes. Only
     * the first match is replaced; with no match the array is unchanged.
     */
    public static void swapColor(byte array[], int info[], int orig, int repl)
    {
        byte r = (byte)(orig >> 16);
        byte g = (byte)(orig >> 8);
        byte b = (byte)orig;
        int c = 0;
        for(int idx = info[0]; c < info[2]; idx += 3)
        {
            if(r == array[idx] && g == array[idx + 1] && b == array[idx + 2])
            {
                array[idx] = (byte)(repl >> 16);
                array[idx + 1] = (byte)(repl >> 8);
                array[idx + 2] = (byte)repl;
                return;
            }
            c++;
        }

    }

    /**
     * Standard CRC-32 (reflected polynomial 0xEDB88320) over the chunk type and palette data, as
     * PNG requires. start backs up 4 bytes to the type, so 16 entries give 52 bytes. The table is
     * rebuilt on each call, and the result is written big-endian at info[1].
     */
    public static void updateCrc(byte array[], int info[])
    {
        int start = info[0] - 4;
        int len = info[2] * 3 + 4;
        int crc = -1;
        int crcTable[] = null;
        crcTable = new int[256];
        for(int n = 0; n < 256; n++)
        {
            int c = n;
            for(int k = 0; k < 8; k++)
            {
                if((c & 1) == 1)
                    c = 0xedb88320 ^ c >>> 1;
                else
                    c >>>= 1;
            }

            crcTable[n] = c;
        }

        for(int i = start; i < len + start; i++)
            crc = crcTable[(crc ^ array[i]) & 0xff] ^ crc >>> 8;

        // Final inversion; together with the -1 start value this gives the usual CRC-32.
        crc ^= -1;
        array[info[1]] = (byte)(crc >>> 24);
        array[info[1] + 1] = (byte)(crc >> 16);
        array[info[1] + 2] = (byte)(crc >> 8);
        array[info[1] + 3] = (byte)crc;
    }

}
