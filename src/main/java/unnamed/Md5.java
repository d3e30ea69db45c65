/*
 * Building blocks of the MD5 digest: the four round functions, the rotate-and-add step they share,
 * 32-bit wraparound addition, and hex output of a word low byte first.
 */
package unnamed;

public final class Md5 {
	private String hexDigits = "0123456789abcdef";

	public Md5() {
	}

	// Little-endian hex form of a 32-bit word
	public String toHex(int word) {
		String hex = "";

		// Each pass emits one byte, high nibble first, starting from the lowest byte, so
		// 0x12345678 becomes "78563412".
		for (int i = 0; i <= 3; ++i) {
			hex = new StringBuffer(String.valueOf(hex)).append(this.hexDigits
					.charAt(word >> i * 8 + 4 & 15)).append(this.hexDigits.charAt(word >> i * 8 & 15)).toString();
		}

		return hex;
	}

	// 32-bit addition done on the low 31 bits with the sign bits combined by XOR
	public static int addUnsigned(int x, int y) {
		// The carry out of the low 31 bits lands in bit 31, and XOR with both sign bits completes
		// it, so the result equals x + y modulo 2^32.
		return (x & Integer.MAX_VALUE) + (y & Integer.MAX_VALUE) ^ (x & -2147483648) ^ (y
				& -2147483648);
	}

	private int step(int func, int a, int b, int x, int shift, int constant) {
		// Computes rotateLeft(a + func + x + constant, shift) + b with wraparound additions.
		int sum = addUnsigned(addUnsigned(a, func), addUnsigned(x, constant));
		return addUnsigned(sum << shift | sum >>> 32 - shift, b);
	}

	public int ff(int a, int b, int c, int d, int x, int shift, int constant) {
		return this.step(b & c | ~b & d, a, b, x, shift, constant);
	}

	public int gg(int a, int b, int c, int d, int x, int shift, int constant) {
		return this.step(b & d | c & ~d, a, b, x, shift, constant);
	}

	public int hh(int a, int b, int c, int d, int x, int shift, int constant) {
		return this.step(b ^ c ^ d, a, b, x, shift, constant);
	}

	public int ii(int a, int b, int c, int d, int x, int shift, int constant) {
		return this.step(c ^ (b | ~d), a, b, x, shift, constant);
	}
}
