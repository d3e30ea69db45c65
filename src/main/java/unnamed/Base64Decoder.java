package unnamed;

import java.io.ByteArrayOutputStream;

// Base64解码类
public final class Base64Decoder
{
    
    private static byte[] decodeTable;

    static
    {
        byte abyte0[] = new byte[128];
        abyte0[0] = -1;
        abyte0[1] = -1;
        abyte0[2] = -1;
        abyte0[3] = -1;
        abyte0[4] = -1;
        abyte0[5] = -1;
        abyte0[6] = -1;
        abyte0[7] = -1;
        abyte0[8] = -1;
        abyte0[9] = -1;
        abyte0[10] = -1;
        abyte0[11] = -1;
        abyte0[12] = -1;
        abyte0[13] = -1;
        abyte0[14] = -1;
        abyte0[15] = -1;
        abyte0[16] = -1;
        abyte0[17] = -1;
        abyte0[18] = -1;
        abyte0[19] = -1;
        abyte0[20] = -1;
        abyte0[21] = -1;
        abyte0[22] = -1;
        abyte0[23] = -1;
        abyte0[24] = -1;
        abyte0[25] = -1;
        abyte0[26] = -1;
        abyte0[27] = -1;
        abyte0[28] = -1;
        abyte0[29] = -1;
        abyte0[30] = -1;
        abyte0[31] = -1;
        abyte0[32] = -1;
        abyte0[33] = -1;
        abyte0[34] = -1;
        abyte0[35] = -1;
        abyte0[36] = -1;
        abyte0[37] = -1;
        abyte0[38] = -1;
        abyte0[39] = -1;
        abyte0[40] = -1;
        abyte0[41] = -1;
        abyte0[42] = -1;
        abyte0[43] = 62;
        abyte0[44] = -1;
        abyte0[45] = -1;
        abyte0[46] = -1;
        abyte0[47] = 63;
        abyte0[48] = 52;
        abyte0[49] = 53;
        abyte0[50] = 54;
        abyte0[51] = 55;
        abyte0[52] = 56;
        abyte0[53] = 57;
        abyte0[54] = 58;
        abyte0[55] = 59;
        abyte0[56] = 60;
        abyte0[57] = 61;
        abyte0[58] = -1;
        abyte0[59] = -1;
        abyte0[60] = -1;
        abyte0[61] = -1;
        abyte0[62] = -1;
        abyte0[63] = -1;
        abyte0[64] = -1;
        abyte0[66] = 1;
        abyte0[67] = 2;
        abyte0[68] = 3;
        abyte0[69] = 4;
        abyte0[70] = 5;
        abyte0[71] = 6;
        abyte0[72] = 7;
        abyte0[73] = 8;
        abyte0[74] = 9;
        abyte0[75] = 10;
        abyte0[76] = 11;
        abyte0[77] = 12;
        abyte0[78] = 13;
        abyte0[79] = 14;
        abyte0[80] = 15;
        abyte0[81] = 16;
        abyte0[82] = 17;
        abyte0[83] = 18;
        abyte0[84] = 19;
        abyte0[85] = 20;
        abyte0[86] = 21;
        abyte0[87] = 22;
        abyte0[88] = 23;
        abyte0[89] = 24;
        abyte0[90] = 25;
        abyte0[91] = -1;
        abyte0[92] = -1;
        abyte0[93] = -1;
        abyte0[94] = -1;
        abyte0[95] = -1;
        abyte0[96] = -1;
        abyte0[97] = 26;
        abyte0[98] = 27;
        abyte0[99] = 28;
        abyte0[100] = 29;
        abyte0[101] = 30;
        abyte0[102] = 31;
        abyte0[103] = 32;
        abyte0[104] = 33;
        abyte0[105] = 34;
        abyte0[106] = 35;
        abyte0[107] = 36;
        abyte0[108] = 37;
        abyte0[109] = 38;
        abyte0[110] = 39;
        abyte0[111] = 40;
        abyte0[112] = 41;
        abyte0[113] = 42;
        abyte0[114] = 43;
        abyte0[115] = 44;
        abyte0[116] = 45;
        abyte0[117] = 46;
        abyte0[118] = 47;
        abyte0[119] = 48;
        abyte0[120] = 49;
        abyte0[121] = 50;
        abyte0[122] = 51;
        abyte0[123] = -1;
        abyte0[124] = -1;
        abyte0[125] = -1;
        abyte0[126] = -1;
        abyte0[127] = -1;
        decodeTable = abyte0;
    }

    public static byte[] decode(String s)
    {
        byte abyte0[];
        int i = (abyte0 = s.getBytes()).length;
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream(i);
        int j = 0;
        while(j < i)
        {
            // characters outside the alphabet are skipped
            byte byte0;
            do
            {
                byte0 = decodeTable[abyte0[j++]];
            } while(j < i && byte0 == -1);
            if(byte0 == -1)
                break;
            byte byte1;
            do
            {
                byte1 = decodeTable[abyte0[j++]];
            } while(j < i && byte1 == -1);
            if(byte1 == -1)
                break;
            bytearrayoutputstream.write(byte0 << 2 | (byte1 & 0x30) >>> 4);
            byte byte2;
            do
            {
                byte i1;
                // '=' padding ends the input
                if((i1 = abyte0[j++]) == 61)
                    return bytearrayoutputstream.toByteArray();
                byte2 = decodeTable[i1];
            } while(j < i && byte2 == -1);
            if(byte2 == -1)
                break;
            bytearrayoutputstream.write((byte1 & 0xf) << 4 | (byte2 & 0x3c) >>> 2);
            byte byte3;
            do
            {
                byte i1;
                if((i1 = abyte0[j++]) == 61)
                    return bytearrayoutputstream.toByteArray();
                byte3 = decodeTable[i1];
            } while(j < i && byte3 == -1);
            if(byte3 == -1)
                break;
            bytearrayoutputstream.write((byte2 & 3) << 6 | byte3);
        }
        return bytearrayoutputstream.toByteArray();
    }

}
