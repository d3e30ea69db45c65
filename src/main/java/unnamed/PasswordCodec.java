/*
 * Computes the MD5 digest of a byte array. The input is packed into little-endian 32-bit words,
 * and the 0x80 marker and the bit length are appended. Each 64-byte block then runs 64 steps
 * through the Md5 helper's ff, gg, hh and ii with MD5's shifts and constants. The block's result
 * is folded into the running state a..d. The four state words, each formatted by toHex, make up
 * the returned string.
 */
package unnamed;

/** MD5 of the password bytes as 32 lower-case hex digits (driver for Md5's steps). */
public final class PasswordCodec {

    public static String encode(byte[] data) {
        // message words, little-endian, padded with 0x80, zeros and the bit length
        int words = ((data.length + 8) >> 6) + 1 << 4;
        // words rounds the data, plus the marker byte and 8 length bytes, up to whole 16-word
        // blocks. Anything from 0 to 55 bytes gives 16 words; 56 bytes gives (64>>6)+1 = 2 blocks,
        // which is 32 words.
        int[] x = new int[words];
        for (int i = 0; i < data.length; i++) {
            // Byte i goes into word i/4 at bit 8*(i%4), least significant first: bytes 0x61, 0x62
            // give x[0] = 0x6261.
            x[i >> 2] |= (data[i] & 0xff) << ((i % 4) * 8);
        }
        // The marker lands in the byte right after the data; for 3 bytes it fills bits 24..31 of
        // x[0], and for empty input it is x[0] = 0x80.
        x[data.length >> 2] |= 0x80 << ((data.length % 4) * 8);
        // The bit length goes in the second-last word and the last word stays 0, which encodes
        // lengths exactly below 2^29 bytes; for example, 3 bytes store 24.
        x[words - 2] = data.length * 8;
        Md5 md5 = new Md5();
        // MD5's initial state words.
        int a = 0x67452301;
        int b = 0xefcdab89;
        int c = 0x98badcfe;
        int d = 0x10325476;
        // aa..dd keep the state from before this block so it can be combined with the block's
        // result after the 64 steps.
        for (int k = 0; k < words; k += 16) {
            int aa = a;
            int bb = b;
            int cc = c;
            int dd = d;
            a = md5.ff(a, b, c, d, x[k + 0], 7, 0xd76aa478);
            d = md5.ff(d, a, b, c, x[k + 1], 12, 0xe8c7b756);
            c = md5.ff(c, d, a, b, x[k + 2], 17, 0x242070db);
            b = md5.ff(b, c, d, a, x[k + 3], 22, 0xc1bdceee);
            a = md5.ff(a, b, c, d, x[k + 4], 7, 0xf57c0faf);
            d = md5.ff(d, a, b, c, x[k + 5], 12, 0x4787c62a);
            c = md5.ff(c, d, a, b, x[k + 6], 17, 0xa8304613);
            b = md5.ff(b, c, d, a, x[k + 7], 22, 0xfd469501);
            a = md5.ff(a, b, c, d, x[k + 8], 7, 0x698098d8);
            d = md5.ff(d, a, b, c, x[k + 9], 12, 0x8b44f7af);
            c = md5.ff(c, d, a, b, x[k + 10], 17, 0xffff5bb1);
            b = md5.ff(b, c, d, a, x[k + 11], 22, 0x895cd7be);
            a = md5.ff(a, b, c, d, x[k + 12], 7, 0x6b901122);
            d = md5.ff(d, a, b, c, x[k + 13], 12, 0xfd987193);
            c = md5.ff(c, d, a, b, x[k + 14], 17, 0xa679438e);
            b = md5.ff(b, c, d, a, x[k + 15], 22, 0x49b40821);
            // Round 2 takes message word (1 + 5i) mod 16: 1, 6, 11, 0, and so on.
            a = md5.gg(a, b, c, d, x[k + 1], 5, 0xf61e2562);
            d = md5.gg(d, a, b, c, x[k + 6], 9, 0xc040b340);
            c = md5.gg(c, d, a, b, x[k + 11], 14, 0x265e5a51);
            b = md5.gg(b, c, d, a, x[k + 0], 20, 0xe9b6c7aa);
            a = md5.gg(a, b, c, d, x[k + 5], 5, 0xd62f105d);
            d = md5.gg(d, a, b, c, x[k + 10], 9, 0x02441453);
            c = md5.gg(c, d, a, b, x[k + 15], 14, 0xd8a1e681);
            b = md5.gg(b, c, d, a, x[k + 4], 20, 0xe7d3fbc8);
            a = md5.gg(a, b, c, d, x[k + 9], 5, 0x21e1cde6);
            d = md5.gg(d, a, b, c, x[k + 14], 9, 0xc33707d6);
            c = md5.gg(c, d, a, b, x[k + 3], 14, 0xf4d50d87);
            b = md5.gg(b, c, d, a, x[k + 8], 20, 0x455a14ed);
            a = md5.gg(a, b, c, d, x[k + 13], 5, 0xa9e3e905);
            d = md5.gg(d, a, b, c, x[k + 2], 9, 0xfcefa3f8);
            c = md5.gg(c, d, a, b, x[k + 7], 14, 0x676f02d9);
            b = md5.gg(b, c, d, a, x[k + 12], 20, 0x8d2a4c8a);
            // Round 3 takes word (5 + 3i) mod 16: 5, 8, 11, 14, 1, and so on.
            a = md5.hh(a, b, c, d, x[k + 5], 4, 0xfffa3942);
            d = md5.hh(d, a, b, c, x[k + 8], 11, 0x8771f681);
            c = md5.hh(c, d, a, b, x[k + 11], 16, 0x6d9d6122);
            b = md5.hh(b, c, d, a, x[k + 14], 23, 0xfde5380c);
            a = md5.hh(a, b, c, d, x[k + 1], 4, 0xa4beea44);
            d = md5.hh(d, a, b, c, x[k + 4], 11, 0x4bdecfa9);
            c = md5.hh(c, d, a, b, x[k + 7], 16, 0xf6bb4b60);
            b = md5.hh(b, c, d, a, x[k + 10], 23, 0xbebfbc70);
            a = md5.hh(a, b, c, d, x[k + 13], 4, 0x289b7ec6);
            d = md5.hh(d, a, b, c, x[k + 0], 11, 0xeaa127fa);
            c = md5.hh(c, d, a, b, x[k + 3], 16, 0xd4ef3085);
            b = md5.hh(b, c, d, a, x[k + 6], 23, 0x04881d05);
            a = md5.hh(a, b, c, d, x[k + 9], 4, 0xd9d4d039);
            d = md5.hh(d, a, b, c, x[k + 12], 11, 0xe6db99e5);
            c = md5.hh(c, d, a, b, x[k + 15], 16, 0x1fa27cf8);
            b = md5.hh(b, c, d, a, x[k + 2], 23, 0xc4ac5665);
            // Round 4 takes word 7i mod 16: 0, 7, 14, 5, and so on.
            a = md5.ii(a, b, c, d, x[k + 0], 6, 0xf4292244);
            d = md5.ii(d, a, b, c, x[k + 7], 10, 0x432aff97);
            c = md5.ii(c, d, a, b, x[k + 14], 15, 0xab9423a7);
            b = md5.ii(b, c, d, a, x[k + 5], 21, 0xfc93a039);
            a = md5.ii(a, b, c, d, x[k + 12], 6, 0x655b59c3);
            d = md5.ii(d, a, b, c, x[k + 3], 10, 0x8f0ccc92);
            c = md5.ii(c, d, a, b, x[k + 10], 15, 0xffeff47d);
            b = md5.ii(b, c, d, a, x[k + 1], 21, 0x85845dd1);
            a = md5.ii(a, b, c, d, x[k + 8], 6, 0x6fa87e4f);
            d = md5.ii(d, a, b, c, x[k + 15], 10, 0xfe2ce6e0);
            c = md5.ii(c, d, a, b, x[k + 6], 15, 0xa3014314);
            b = md5.ii(b, c, d, a, x[k + 13], 21, 0x4e0811a1);
            a = md5.ii(a, b, c, d, x[k + 4], 6, 0xf7537e82);
            d = md5.ii(d, a, b, c, x[k + 11], 10, 0xbd3af235);
            c = md5.ii(c, d, a, b, x[k + 2], 15, 0x2ad7d2bb);
            b = md5.ii(b, c, d, a, x[k + 9], 21, 0xeb86d391);
            a = Md5.addUnsigned(a, aa);
            b = Md5.addUnsigned(b, bb);
            c = Md5.addUnsigned(c, cc);
            d = Md5.addUnsigned(d, dd);
        }
        return md5.toHex(a) + md5.toHex(b) + md5.toHex(c) + md5.toHex(d);
    }
}
