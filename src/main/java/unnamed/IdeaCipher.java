/*
 * Decrypts hex strings with an IDEA block cipher under the key field. decryptHex turns the hex
 * into bytes and calls Crypt. Crypt pads the key and data, builds the 52-entry decryption subkey
 * schedule, and runs each 8-byte block on its own through eight rounds and an output
 * transformation. decryptHex then builds a String from the result and trims it. key must be set
 * first; any exception is printed and the empty string is returned.
 */
package unnamed;

public final class IdeaCipher
{

    public IdeaCipher()
    {
    }

    public final String decryptHex(String s)
    {
        String result = "";
        try
        {
            // padBytes always appends 1 to 8 bytes, so 16 bytes of ciphertext become three blocks.
            // The 24 output bytes are turned into characters with the platform default charset,
            // and the last 6 characters are dropped.
            String plain = new String(Crypt(key, hexToBytes(s.getBytes()), false));
            result = plain.substring(0, plain.length() - 6);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        return result;
    }

    /**
     * Unsigned big-endian 16-bit value in 0..65535.
     */
    private static int BytesToShort(byte data[], int offset)
    {
        return ((data[offset] << 8) & 0xff00) + (data[offset + 1] & 0xff);
    }

    private static void ShortToBytes(int value, byte data[], int offset)
    {
        data[offset] = (byte)(value >>> 8);
        data[offset + 1] = (byte)value;
    }

    /**
     * Multiplies modulo 65537, where 0 stands for 65536. For a == 0, 65536 * b mod 65537 equals
     * 65537 - b. Otherwise low - high is the residue, with 1 added when it would go negative,
     * because the 0xffff mask adds 65536. Example: 256 * 256 = 65536 gives low 0 and high 1, so 0
     * - 1 + 1 = 0, which stands for 65536.
     */
    private static int multMod65537(int a, int b)
    {
        int result;
        if(a == 0)
            result = 0x10001 - b;
        else
        if(b == 0)
        {
            result = 0x10001 - a;
        } else
        {
            int product = a * b;
            int low = product & 0xffff;
            int high = product >>> 16;
            result = low - high + (low < high ? 1 : 0);
        }
        return result & 0xffff;
    }

    /**
     * Keys shorter than 16 bytes are left-padded with zeros, though Crypt always passes exactly
     * 16. The first 8 subkeys come straight from the key bytes.
     */
    private int[] expandKey(byte keyBytes[])
    {
        int subKeys[] = new int[52];
        if(keyBytes.length < 16)
        {
            byte padded[] = new byte[16];
            System.arraycopy(keyBytes, 0, padded, padded.length - keyBytes.length, keyBytes.length);
            keyBytes = padded;
        }
        for(int i = 0; i < 8; i++)
            subKeys[i] = BytesToShort(keyBytes, i << 1);

        // Each later subkey joins the low 7 bits of one earlier subkey, shifted up 9, with the top
        // 9 bits of another. Slots 0 to 5 of each group of 8 use j-7 and j-6, slot 6 uses j-7 and
        // j-14, and slot 7 uses j-15 and j-14. This matches rotating the whole 128-bit key by 25
        // bits.
        for(int j = 8; j < 52; j++)
            if((j & 7) < 6)
                subKeys[j] = ((subKeys[j - 7] & 0x7f) << 9 | subKeys[j - 6] >> 7) & 0xffff;
            else
            if((j & 7) == 6)
                subKeys[j] = ((subKeys[j - 7] & 0x7f) << 9 | subKeys[j - 14] >> 7) & 0xffff;
            else
                subKeys[j] = ((subKeys[j - 15] & 0x7f) << 9 | subKeys[j - 14] >> 7) & 0xffff;

        return subKeys;
    }

    /**
     * Multiplicative inverse modulo 65537 by the extended Euclidean algorithm, keeping
     * coefficients in 16 bits. 0 and 1 return themselves. Example: for 2, k = 32768 and l = 1, so
     * the loop is skipped and 1 - 32768 masked gives 32769, and 2 * 32769 = 65538 ≡ 1.
     */
    private static int mulInv(int i)
    {
        if(i < 2)
            return i;
        int j = 1;
        int k = 0x10001 / i;
        int l = 0x10001 % i;
        while(l != 1)
        {
            int l1 = i / l;
            i = i % l;
            j = j + k * l1 & 0xffff;
            if(i == 1)
                return j;
            int i1 = l / i;
            l = l % i;
            k = k + j * i1 & 0xffff;
        }

        return 1 - k & 0xffff;
    }

    /**
     * Every added byte equals the pad length, and at least one byte is always added. Five bytes
     * with block size 8 gain three bytes of 3, and 16 bytes with block size 16 gain sixteen bytes
     * of 16.
     */
    private static byte[] padBytes(byte data[], int blockSize)
    {
        int length = data.length;
        int padLength = blockSize - length % blockSize;
        byte padded[] = new byte[length + padLength];
        System.arraycopy(data, 0, padded, 0, length);
        for(int n = length; n < length + padLength; n++)
            padded[n] = (byte)padLength;

        return padded;
    }

    private byte[] Crypt(byte keyBytes[], byte data[], boolean flag)
    {
        // A 16-byte key grows to 32 bytes, but only the first 16 are copied to blockKey, so longer
        // keys are cut to 16 bytes and a 10-byte key ends in six bytes of 6.
        keyBytes = padBytes(keyBytes, 16);
        data = padBytes(data, 8);
        int blockCount = data.length / 8;
        byte output[] = new byte[data.length];
        for(int blockIndex = 0; blockIndex < blockCount; blockIndex++)
        {
            byte blockKey[] = new byte[16];
            byte block[] = new byte[8];
            System.arraycopy(keyBytes, 0, blockKey, 0, 16);
            System.arraycopy(data, blockIndex << 3, block, 0, 8);
            byte outBlock[] = new byte[8];
            int roundKeys[];
            // each block is always processed with the inverted (decryption) key schedule
            boolean encrypt = false;
            // The inverse schedule is written back to front. Multiply keys are inverted and add
            // keys negated, the two add keys swap places for the middle rounds only, and each
            // round's MA key pair is copied unchanged. It is rebuilt for every block and comes out
            // the same each time.
            if(!encrypt)
            {
                int subKeys[] = expandKey(blockKey);
                int invPos = 52;
                int keyPos = 0;
                int invKeys[] = new int[52];
                int inv1 = mulInv(subKeys[keyPos++]);
                int inv2 = 0 - subKeys[keyPos++] & 0xffff;
                int inv3 = 0 - subKeys[keyPos++] & 0xffff;
                int inv4 = mulInv(subKeys[keyPos++]);
                invKeys[--invPos] = inv4;
                invKeys[--invPos] = inv3;
                invKeys[--invPos] = inv2;
                invKeys[--invPos] = inv1;
                for(int round = 1; round < 8; round++)
                {
                    int ma1 = subKeys[keyPos++];
                    int ma2 = subKeys[keyPos++];
                    invKeys[--invPos] = ma2;
                    invKeys[--invPos] = ma1;
                    inv1 = mulInv(subKeys[keyPos++]);
                    inv2 = 0 - subKeys[keyPos++] & 0xffff;
                    inv3 = 0 - subKeys[keyPos++] & 0xffff;
                    inv4 = mulInv(subKeys[keyPos++]);
                    invKeys[--invPos] = inv4;
                    invKeys[--invPos] = inv2;
                    invKeys[--invPos] = inv3;
                    invKeys[--invPos] = inv1;
                }

                int ma1 = subKeys[keyPos++];
                int ma2 = subKeys[keyPos++];
                invKeys[--invPos] = ma2;
                invKeys[--invPos] = ma1;
                inv1 = mulInv(subKeys[keyPos++]);
                inv2 = 0 - subKeys[keyPos++] & 0xffff;
                inv3 = 0 - subKeys[keyPos++] & 0xffff;
                inv4 = mulInv(subKeys[keyPos++]);
                invKeys[--invPos] = inv4;
                invKeys[--invPos] = inv3;
                invKeys[--invPos] = inv2;
                invKeys[--invPos] = inv1;
                roundKeys = invKeys;
            } else
            {
                roundKeys = expandKey(blockKey);
            }
            int keyPos = 0;
            int x1 = BytesToShort(block, 0);
            int x2 = BytesToShort(block, 2);
            int x3 = BytesToShort(block, 4);
            int x4 = BytesToShort(block, 6);
            int out2 = 0;
            // Each round uses six subkeys: two multiplies and two additions on the words, then a
            // multiply-add layer whose outputs are XORed back with the middle words crossed. That
            // is 48 subkeys over eight rounds.
            for(int round = 0; round < 8; round++)
            {
                int y1 = multMod65537(x1, roundKeys[keyPos++]);
                int y2 = x2 + roundKeys[keyPos++] & 0xffff;
                int y3 = x3 + roundKeys[keyPos++] & 0xffff;
                int y4 = multMod65537(x4, roundKeys[keyPos++]);
                int t1 = multMod65537(y1 ^ y3, roundKeys[keyPos++]);
                int t2 = multMod65537((y2 ^ y4) + t1 & 0xffff, roundKeys[keyPos++]);
                int t3 = t1 + t2 & 0xffff;
                x1 = y1 ^ t2;
                x4 = y4 ^ t3;
                x2 = t2 ^ y3;
                x3 = t3 ^ y2;
            }

            // The last four subkeys form the output transformation, and reading out2 from x3 and
            // out3 from x2 undoes the last round's middle swap.
            x1 = multMod65537(x1, roundKeys[keyPos++]);
            out2 = x3 + roundKeys[keyPos++] & 0xffff;
            int out3 = x2 + roundKeys[keyPos++] & 0xffff;
            x4 = multMod65537(x4, roundKeys[keyPos++]);
            ShortToBytes(x1, outBlock, 0);
            ShortToBytes(out2, outBlock, 2);
            ShortToBytes(out3, outBlock, 4);
            ShortToBytes(x4, outBlock, 6);
            System.arraycopy(outBlock, 0, output, blockIndex << 3, 8);
        }

        return output;
    }

    /**
     * Each pair of characters is parsed in base 16. An odd length throws, and non-hex digits throw
     * NumberFormatException, which decryptHex catches.
     */
    private static byte[] hexToBytes(byte hex[])
    {
        if(hex.length % 2 != 0)
            throw new IllegalArgumentException("Length Not Double Num");
        byte result[] = new byte[hex.length / 2];
        for(int i = 0; i < hex.length; i += 2)
        {
            String s = new String(hex, i, 2);
            result[i / 2] = (byte)Integer.parseInt(s, 16);
        }

        return result;
    }

    public byte key[];
}
