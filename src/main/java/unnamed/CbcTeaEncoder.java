/*
 * Encrypts 8-byte blocks with 16 rounds of TEA in a chained mode. processBlock first XORs block
 * with iv on the first block, or with the previous output block after that. It enciphers the
 * result with teaKey, XORs the ciphertext with the old iv and writes it at outPos, then keeps the
 * pre-cipher block in iv for the next call. The caller must fill teaKey with 16 bytes and set iv,
 * block, output and outPos before the first call.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

public final class CbcTeaEncoder
{

    public CbcTeaEncoder()
    {
        index = 0;
        firstBlock = true;
        padding = 0;
        random = new Random();
    }

    /**
     * Packs the four bytes at off, big-endian, into a non-negative long below 2^32. The word >>>
     * 32 term is therefore always zero.
     */
    private static long readWord(byte data[],int off, int len)
    {
        long word = 0L;
        for(int j = off; j < off + 4; j++)
            word = (word << 8) | data[j] & 0xff;

        return word & 0xffffffffL | word >>> 32;
    }

    /**
     * Uses the standard TEA delta. Masking after each step keeps sum, y and z within unsigned 32
     * bits. It returns y then z as 8 big-endian bytes, or null if the stream write fails.
     */
    private byte[] encipher(byte input[])
    {
        try
        {
            int rounds = 16;
            long delta = 2654435769L;
            long sum = 0L;
            long y = readWord(input, 0, 4);
            long z = readWord(input, 4, 4);
            long k0 = readWord(teaKey, 0, 4);
            long k1 = readWord(teaKey, 4, 4);
            long k2 = readWord(teaKey, 8, 4);
            long k3 = readWord(teaKey, 12, 4);
            for(; rounds-- > 0;)
            {
                sum = sum + delta & 0xffffffffL;
                y = y + ((z << 4) + k0 ^ z + sum ^ (z >>> 5) + k1) & 0xffffffffL;
                z = z + ((y << 4) + k2 ^ y + sum ^ (y >>> 5) + k3) & 0xffffffffL;
            }

            ByteArrayOutputStream bytes = new ByteArrayOutputStream(8);
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt((int)y);
            out.writeInt((int)z);
            out.close();
            return bytes.toByteArray();
        }
        catch(IOException e)
        {
            return null;
        }
    }

    void processBlock()
    {
        for(index = 0; index < 8; index++)
            if(firstBlock)
                block[index] ^= iv[index];
            else
                block[index] ^= output[lastPos + index];

        byte enciphered[] = encipher(block);
        System.arraycopy(enciphered, 0, output, outPos, 8);
        for(index = 0; index < 8; index++)
            output[outPos + index] ^= iv[index];

        // iv now holds the chained input to the cipher, which the next call XORs into its output.
        System.arraycopy(block, 0, iv, 0, 8);
        lastPos = outPos;
        outPos += 8;
        index = 0;
        firstBlock = false;
    }

    byte iv[];
    byte block[];
    byte teaKey[];
    int outPos;
    byte output[];
    int lastPos;
    int index;
    boolean firstBlock;
    int padding;
    Random random;
}
