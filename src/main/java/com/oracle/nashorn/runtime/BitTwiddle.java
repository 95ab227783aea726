package com.oracle.nashorn.runtime;

/**
 * Decodes IEEE 754 doubles by bit manipulation: the sign is bit 63, an 11-bit biased exponent
 * fills bits 52-62, and a 52-bit fraction sits below it.
 */
public final class BitTwiddle {

	/**
	 * Check if a double holds an integral value that can be transformed to the
	 * internal long representation.
	 * <p />
	 * Note that negative zero (-0.0) cannot be represented by an integer
	 * zero (0). We use {@link Double#doubleToRawLongBits(double)} to inspect the
	 * bit pattern of the value directly.
	 */
	public static boolean isDoubleInteger(double number) {
		long bits = Double.doubleToRawLongBits(number);
		// Zero is a special case.
		// Positive zero is convertable, negative zero is not.
		if (bits == 0) {
			// Only +0.0 has every bit clear. -0.0 has the sign bit set, reaches the
			// negative-exponent branch with ex = 1075, and is rejected there.
			return true;
		}
		// Extract the exponent field.
		int ex = (int) (bits >>> 32);
		ex = (ex >> 20) & 0x7ff;
		// Special case for NaN and infinity.
		// Punt and use normal coercion rules.
		if (ex == 2047) {
			return false;
		}
		// Strip the sign and exponent.
		long frac = bits & 0xfffffffffffffl;
		// Remove the exponent bias (1023) and the width of the fraction field (52).
		ex -= 1075;
		// If the exponent is positive then the value is not an integer if
		// the exponent is greater than 10 (max integer size).
		if (ex > 0) {
			if (ex > 10) {
				return false;
			}
			// A fraction with its implicit bit is below 2^53, so shifting it by at most 10 stays
			// below 2^63 and fits a long.
			return true;
		}
		// If the exponent is negative then the value is not an integer if any
		// of the following are true:
		// * the exponent is less than -52 (the floating point field size)
		// * the fractional part (after a sign dependent shift) is non-zero.
		if (ex < 0) {
			ex = -ex;
			// Values with such small exponents have no integral part.
			if (ex > 52) {
				return false;
			}
			// Adds the implicit leading 1 of a normal double. Example: 2.5 has exponent field
			// 1024, so ex = 51 and frac = 5*2^50. Its low 51 bits hold 2^50, so 2.5 is not
			// integral.
			frac |= 0x10000000000000l;
			if ((frac >> ex << ex) != frac) {
				return false;
			}
			return true;
		}
		// The remaining exponents, zero, occur for integral values.
		return true;
	}

	/**
	 * This method is used to convert a double number to an internal representation
	 * as long. This can be used to perform certain arithmetic operations more
	 * efficiently. The method is fairly specific regarding the ranges of doubles it
	 * can convert to long, and it will generally return 0 (maybe not a good idea)
	 * for all doubles that it cannot convert properly back and forth to the long
	 * representation, however it will do special checks for numbers that
	 * materialize as +/-Infinity.
	 *
	 * @param number - the double
	 * @return long - long representation.
	 */
	public static long convertDoubleInteger(double number) {
		long bits = Double.doubleToRawLongBits(number);
		// Extract the sign and exponent fields.
		final int sign = (int) (bits >>> 32);
		int ex = (sign >> 20) & 0x7ff;
		// Special case for NaN and infinity.
		// Punt and use normal coercion rules.
		if (ex == 2047) {
			// Return something extremely simple for now. Ignore cases of NaN etc etc.
			if ((bits & 0xfffffffffffffl) != 0) {
				return 0l;
			}
			// The sign is bit 31 of the upper word, so a negative int means a negative double.
			// Infinities saturate to the long extremes, and NaN already returned 0 above.
			return (sign < 0 ? Long.MIN_VALUE : Long.MAX_VALUE);
		}
		// Strip the sign and exponent.
		long frac = (bits & 0xfffffffffffffl) | 0x10000000000000l;
		// Remove the exponent bias (1023) and the width of the fraction field (52).
		ex -= 1075;
		if (ex > 0) {
			if (ex > 10) {
				return (sign < 0 ? Long.MIN_VALUE : Long.MAX_VALUE);
			}
			frac <<= ex;
			return (sign < 0 ? -frac : frac);
		}
		if (ex < 0) {
			ex = -ex;
			if (ex > 52) {
				return 0;
			}
			// The shift drops the fraction bits before the sign is applied, so results truncate
			// toward zero: 2.5 gives 2 and -2.5 gives -2.
			frac >>= ex;
			return (sign < 0 ? -frac : frac);
		}
		return (sign < 0 ? -frac : frac);
	}

	/**
	 * This method is used to convert a double number to an internal representation
	 * as an unsigned 32 bit value held in a long. This can be used to perform
	 * certain arithmetic operations more efficiently. The method is fairly specific
	 * regarding the ranges of doubles it can convert, and it will return 0 (maybe
	 * not a good idea) for all doubles that it cannot convert properly, including
	 * NaN and +/-Infinity.
	 *
	 * @param number - the double
	 * @return long - long representation.
	 */
	public static long convertDoubleUnsigned(double number) {
		long bits = Double.doubleToRawLongBits(number);
		// Extract the sign and exponent fields.
		final int sign = (int) (bits >>> 32);
		int ex = (sign >> 20) & 0x7ff;
		// Special case for NaN and infinity.
		// Punt and use normal coercion rules.
		if (ex == 2047) {
			// Return something extremely simple for now. Ignore cases of NaN etc etc.
			return 0;
		}
		// Strip the sign and exponent.
		long frac = (bits & 0xfffffffffffffl) | 0x10000000000000l;
		// Remove the exponent bias (1023) and the width of the fraction field (52).
		ex -= 1075;
		if (ex > 0) {
			if (ex > 10) {
				// Magnitudes at 2^63 and above give 0 here rather than a wrapped value.
				return 0;
			}
			frac <<= ex;
			// Negatives wrap modulo 2^32, so -1.0 gives 0xffffffff (4294967295).
			return ((sign < 0 ? -frac : frac) & 0xffffffffl);
		}
		if (ex < 0) {
			ex = -ex;
			if (ex > 52) {
				return 0;
			}
			frac >>= ex;
			return ((sign < 0 ? -frac : frac) & 0xffffffffl);
		}
		return ((sign < 0 ? -frac : frac) & 0xffffffffl);
	}

	/**
	 * Compute the least power of two greater or equal to the bitSize parameter.
	 * The result is never less than the powerOf2 parameter.
	 *
	 * @param bitSize
	 *          number of bits already set.
	 * @param powerOf2
	 *          a value that is passed in that is already a power of two, e.g. 32
	 * @return int greater than or equal to bitSize
	 */
	public static int power2Size(int bitSize, int powerOf2) {
		// powerOf2 must be a power of two, because OR-ing in powerOf2 - 1 sets the floor.
		// Decrementing first keeps exact powers: (40, 32) gives 39|31 = 63 and then 64, while (32,
		// 32) stays 32.
		int b = Math.max(bitSize, 1);
		b--;
		b |= powerOf2 - 1;
		// Smears the highest set bit into every lower bit, so the final increment lands on the
		// next power of two.
		b |= b >> 1;
		b |= b >> 2;
		b |= b >> 4;
		b |= b >> 8;
		b |= b >> 16;
		b++;
		return b;
	}

}
