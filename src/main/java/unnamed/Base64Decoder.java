/*
 * Turns a text of 6-bit symbols into bytes, using a 128-entry lookup table that the static block
 * builds once. decode reads the string's bytes in groups of four usable symbols and skips any
 * whose table entry is -1. It packs each group's 24 bits into three output bytes. A '=' met in the
 * third or fourth place of a group ends decoding at once and returns the bytes written so far.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

// Base64解码类
public final class Base64Decoder
{
    
    /**
     * Indexed by a character code below 128; an entry of -1 marks a character that decode skips.
     */
    private static byte[] decodeTable;

    static
    {
        byte table[] = new byte[128];
        table[0] = -1;
        table[1] = -1;
        table[2] = -1;
        table[3] = -1;
        table[4] = -1;
        table[5] = -1;
        table[6] = -1;
        table[7] = -1;
        table[8] = -1;
        table[9] = -1;
        table[10] = -1;
        table[11] = -1;
        table[12] = -1;
        table[13] = -1;
        table[14] = -1;
        table[15] = -1;
        table[16] = -1;
        table[17] = -1;
        table[18] = -1;
        table[19] = -1;
        table[20] = -1;
        table[21] = -1;
        table[22] = -1;
        table[23] = -1;
        table[24] = -1;
        table[25] = -1;
        table[26] = -1;
        table[27] = -1;
        table[28] = -1;
        table[29] = -1;
        table[30] = -1;
        table[31] = -1;
        table[32] = -1;
        table[33] = -1;
        table[34] = -1;
        table[35] = -1;
        table[36] = -1;
        table[37] = -1;
        table[38] = -1;
        table[39] = -1;
        table[40] = -1;
        table[41] = -1;
        table[42] = -1;
        table[43] = 62;
        table[44] = -1;
        table[45] = -1;
        table[46] = -1;
        table[47] = 63;
        table[48] = 52;
        table[49] = 53;
        table[50] = 54;
        table[51] = 55;
        table[52] = 56;
        table[53] = 57;
        table[54] = 58;
        table[55] = 59;
        table[56] = 60;
        table[57] = 61;
        table[58] = -1;
        table[59] = -1;
        table[60] = -1;
        table[61] = -1;
        table[62] = -1;
        table[63] = -1;
        table[64] = -1;
        table[66] = 1;
        table[67] = 2;
        table[68] = 3;
        table[69] = 4;
        table[70] = 5;
        table[71] = 6;
        table[72] = 7;
        table[73] = 8;
        table[74] = 9;
        table[75] = 10;
        table[76] = 11;
        table[77] = 12;
        table[78] = 13;
        table[79] = 14;
        table[80] = 15;
        table[81] = 16;
        table[82] = 17;
        table[83] = 18;
        table[84] = 19;
        table[85] = 20;
        table[86] = 21;
        table[87] = 22;
        table[88] = 23;
        table[89] = 24;
        table[90] = 25;
        table[91] = -1;
        table[92] = -1;
        table[93] = -1;
        table[94] = -1;
        table[95] = -1;
        table[96] = -1;
        table[97] = 26;
        table[98] = 27;
        table[99] = 28;
        table[100] = 29;
        table[101] = 30;
        table[102] = 31;
        table[103] = 32;
        table[104] = 33;
        table[105] = 34;
        table[106] = 35;
        table[107] = 36;
        table[108] = 37;
        table[109] = 38;
        table[110] = 39;
        table[111] = 40;
        table[112] = 41;
        table[113] = 42;
        table[114] = 43;
        table[115] = 44;
        table[116] = 45;
        table[117] = 46;
        table[118] = 47;
        table[119] = 48;
        table[120] = 49;
        table[121] = 50;
        table[122] = 51;
        table[123] = -1;
        table[124] = -1;
        table[125] = -1;
        table[126] = -1;
        table[127] = -1;
        // Entries left unassigned, such as index 65, keep Java's default of 0 and so decode as the
        // value 0.
        decodeTable = table;
    }

    public static byte[] decode(String s)
    {
        byte bytes[];
        // getBytes uses the platform default charset; a byte of 128 or more is negative as a Java
        // byte, so the table lookup then throws ArrayIndexOutOfBoundsException.
        int length = (bytes = s.getBytes()).length;
        // Sized to the input length, which is enough because four symbols yield at most three
        // bytes.
        ByteArrayOutputStream out = new ByteArrayOutputStream(length);
        int pos = 0;
        while(pos < length)
        {
            // characters outside the alphabet are skipped
            byte byte0;
            do
            {
                byte0 = decodeTable[bytes[pos++]];
            } while(pos < length && byte0 == -1);
            // Can only be -1 here if the input ran out during skipping; the partial group is then
            // dropped.
            if(byte0 == -1)
                break;
            byte byte1;
            do
            {
                byte1 = decodeTable[bytes[pos++]];
            } while(pos < length && byte1 == -1);
            if(byte1 == -1)
                break;
            // The top 6 bits come from the first symbol and the next 2 from the second. Example
            // with values 19, 22, 5, 46: 19<<2 | (22&0x30)>>>4 = 76 | 1 = 77.
            out.write(byte0 << 2 | (byte1 & 0x30) >>> 4);
            byte byte2;
            do
            {
                byte c;
                // '=' padding ends the input
                if((c = bytes[pos++]) == '=')
                    return out.toByteArray();
                // '=' is tested before the table lookup only for the third and fourth symbols of a
                // group.
                byte2 = decodeTable[c];
            } while(pos < length && byte2 == -1);
            if(byte2 == -1)
                break;
            // Continuing the example: (22&0xf)<<4 | (5&0x3c)>>>2 = 96 | 1 = 97.
            out.write((byte1 & 0xf) << 4 | (byte2 & 0x3c) >>> 2);
            byte byte3;
            do
            {
                byte c;
                if((c = bytes[pos++]) == '=')
                    return out.toByteArray();
                byte3 = decodeTable[c];
            } while(pos < length && byte3 == -1);
            if(byte3 == -1)
                break;
            // The low 2 bits of the third symbol and all 6 of the fourth: (5&3)<<6 | 46 = 64 | 46
            // = 110.
            out.write((byte2 & 3) << 6 | byte3);
        }
        return out.toByteArray();
    }

}
