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
        pending = 0;
        random = new Random();
    }

    private static long readWord(byte data[],int off, int len)
    {
        long l = 0L;
        for(int j = off; j < off + 4; j++)
            l = (l << 8) | data[j] & 0xff;

        return l & 0xffffffffL | l >>> 32;
    }

    private byte[] encipher(byte input[])
    {
        try
        {
            int DELTA = 16;
            long delta3 = 2654435769L;
            long l = 0L;
            long l1 = readWord(input, 0, 4);
            long l2 = readWord(input, 4, 4);
            long l3 = readWord(teaKey, 0, 4);
            long l4 = readWord(teaKey, 4, 4);
            long l5 = readWord(teaKey, 8, 4);
            long l6 = readWord(teaKey, 12, 4);
            for(; DELTA-- > 0;)
            {
                l = l + delta3 & 0xffffffffL;
                l1 = l1 + ((l2 << 4) + l3 ^ l2 + l ^ (l2 >>> 5) + l4) & 0xffffffffL;
                l2 = l2 + ((l1 << 4) + l5 ^ l1 + l ^ (l1 >>> 5) + l6) & 0xffffffffL;
            }

            ByteArrayOutputStream bytes = new ByteArrayOutputStream(8);
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt((int)l1);
            out.writeInt((int)l2);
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
    int pending;
    Random random;
}
