package unnamed;

public final class IdeaCipher
{

    public IdeaCipher()
    {
    }

    public final String decryptHex(String s)
    {
        String s1 = "";
        try
        {
            String s2 = new String(Crypt(key, hexToBytes(s.getBytes()), false));
            s1 = s2.substring(0, s2.length() - 6);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        return s1;
    }

    private static int BytesToShort(byte data[], int i)
    {
        return ((data[i] << 8) & 0xff00) + (data[i + 1] & 0xff);
    }

    private static void ShortToBytes(int i, byte data[], int j)
    {
        data[j] = (byte)(i >>> 8);
        data[j + 1] = (byte)i;
    }

    private static int multMod65537(int i, int j)
    {
        int i1;
        if(i == 0)
            i1 = 0x10001 - j;
        else
        if(j == 0)
        {
            i1 = 0x10001 - i;
        } else
        {
            int k = i * j;
            int l = k & 0xffff;
            int j1 = k >>> 16;
            i1 = l - j1 + (l < j1 ? 1 : 0);
        }
        return i1 & 0xffff;
    }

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

    private static byte[] padBytes(byte data[], int i)
    {
        int j = data.length;
        int k = i - j % i;
        byte padded[] = new byte[j + k];
        System.arraycopy(data, 0, padded, 0, j);
        for(int l = j; l < j + k; l++)
            padded[l] = (byte)k;

        return padded;
    }

    private byte[] Crypt(byte keyBytes[], byte data[], boolean flag)
    {
        keyBytes = padBytes(keyBytes, 16);
        data = padBytes(data, 8);
        int i = data.length / 8;
        byte output[] = new byte[data.length];
        for(int j = 0; j < i; j++)
        {
            byte blockKey[] = new byte[16];
            byte block[] = new byte[8];
            System.arraycopy(keyBytes, 0, blockKey, 0, 16);
            System.arraycopy(data, j << 3, block, 0, 8);
            byte outBlock[] = new byte[8];
            int roundKeys[];
            // each block is always processed with the inverted (decryption) key schedule
            boolean encrypt = false;
            if(!encrypt)
            {
                int subKeys[] = expandKey(blockKey);
                int k1 = 52;
                int j2 = 0;
                int invKeys[] = new int[52];
                int k2 = mulInv(subKeys[j2++]);
                int k3 = 0 - subKeys[j2++] & 0xffff;
                int k4 = 0 - subKeys[j2++] & 0xffff;
                int k5 = mulInv(subKeys[j2++]);
                invKeys[--k1] = k5;
                invKeys[--k1] = k4;
                invKeys[--k1] = k3;
                invKeys[--k1] = k2;
                for(int l5 = 1; l5 < 8; l5++)
                {
                    int l2 = subKeys[j2++];
                    int j3 = subKeys[j2++];
                    invKeys[--k1] = j3;
                    invKeys[--k1] = l2;
                    k2 = mulInv(subKeys[j2++]);
                    k3 = 0 - subKeys[j2++] & 0xffff;
                    k4 = 0 - subKeys[j2++] & 0xffff;
                    k5 = mulInv(subKeys[j2++]);
                    invKeys[--k1] = k5;
                    invKeys[--k1] = k3;
                    invKeys[--k1] = k4;
                    invKeys[--k1] = k2;
                }

                int i3 = subKeys[j2++];
                int j3 = subKeys[j2++];
                invKeys[--k1] = j3;
                invKeys[--k1] = i3;
                k2 = mulInv(subKeys[j2++]);
                k3 = 0 - subKeys[j2++] & 0xffff;
                k4 = 0 - subKeys[j2++] & 0xffff;
                k5 = mulInv(subKeys[j2++]);
                invKeys[--k1] = k5;
                invKeys[--k1] = k4;
                invKeys[--k1] = k3;
                invKeys[--k1] = k2;
                roundKeys = invKeys;
            } else
            {
                roundKeys = expandKey(blockKey);
            }
            int i1 = 0;
            int j1 = BytesToShort(block, 0);
            int k = BytesToShort(block, 2);
            int l = BytesToShort(block, 4);
            int i2 = BytesToShort(block, 6);
            int l1 = 0;
            for(int j4 = 0; j4 < 8; j4++)
            {
                int i4 = multMod65537(j1, roundKeys[i1++]);
                int l4 = k + roundKeys[i1++] & 0xffff;
                int j5 = l + roundKeys[i1++] & 0xffff;
                int i5 = multMod65537(i2, roundKeys[i1++]);
                int i6 = multMod65537(i4 ^ j5, roundKeys[i1++]);
                int j6 = multMod65537((l4 ^ i5) + i6 & 0xffff, roundKeys[i1++]);
                int k6 = i6 + j6 & 0xffff;
                j1 = i4 ^ j6;
                i2 = i5 ^ k6;
                k = j6 ^ j5;
                l = k6 ^ l4;
            }

            j1 = multMod65537(j1, roundKeys[i1++]);
            l1 = l + roundKeys[i1++] & 0xffff;
            int j2 = k + roundKeys[i1++] & 0xffff;
            i2 = multMod65537(i2, roundKeys[i1++]);
            ShortToBytes(j1, outBlock, 0);
            ShortToBytes(l1, outBlock, 2);
            ShortToBytes(j2, outBlock, 4);
            ShortToBytes(i2, outBlock, 6);
            System.arraycopy(outBlock, 0, output, j << 3, 8);
        }

        return output;
    }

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
