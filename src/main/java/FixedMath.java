/**
 * Fixed point math with 16 bits after the decimal point.
 * So the arithmetic precision is 1/65536.
 */
public class FixedMath {
	// ---------------------------------------------------------
	// Routines
	// ---------------------------------------------------------
	public static final int toInt(long value) {
		// Adding one half (32768) rounds to nearest; the cast applies to the sum before the shift,
		// e.g. 98304 (1.5) gives 131072 >> 16 = 2.
		return (int) (value + 32768) >> 16;
	}
	public static final long roundFixed(long value) {
		// Rounds to the nearest whole value but keeps the 16.16 form, e.g. 98304 (1.5) becomes
		// 131072 (2.0).
		return (value + 32768) & 0xFFFFFFFFFFFF0000L;
	}
	public static final long abs(long value) {
		if(value < 0)
			return -value;
		else
			return value;
	}
	public static final long sqrt(long x) {
		long g, n;
		int i;
		g = (x + 65536) >> 1;
		// Newton iteration on x shifted up 16 bits, whose integer root is the fixed point root;
		// the guess starts at (x + 1.0) / 2 and the loop always runs 16 steps, e.g. 262144 (4.0)
		// converges to 131072 (2.0).
		n = x << 16;
		for(i = 0; i < 16; i++) {
			g = (g + (n / g)) >> 1;
		}
		return g;
	}
	public static final long sin(long x)
	{
		int flip = 1;
		// Reduce the angle to one period (411784 is 2*pi)
		long y = (x << 16) / 411784;
		long ry = 0;
		long yy = 0;
		long yyy = 0;
		long yyyyy = 0;
		long yyyyyyy = 0;
		long yyyyyyyyy = 0;
		long mask;
		mask = 0xFFFF0000;
		// The int mask sign-extends to clear only the low 16 bits, so subtracting ry leaves the
		// fraction of a turn in [0, 1), also for negative angles, which is then scaled back to
		// radians.
		ry =  y & mask;
		y = y - ry;
		y = (y * 411784) >> 16;
		if(y < 0)
			y = y + 411784;
		// Folds the angle into [0, pi/2] (102946) and records the sign, so the series up to the
		// ninth power is only evaluated on that range.
		if(y > 102946) {
			if(y <= 205892) { // second quadrant
				y = 205892 - y;
			}
			else if(y <= 308838) { // third quadrant
				y = y - 205892;
				flip = -1;
			}
			else { // fourth quadrant
				y = 411784 - y;
				flip = -1;
			}
		}
		yy = (y * y) >> 16;
		yyy = (y * yy) >> 16;
		yyyyy = (yyy * yy) >> 16;
		yyyyyyy = (yyyyy * yy) >> 16;
		yyyyyyyyy = (yyyyyyy * yy) >> 16;
		y = y - yyy / 6 + yyyyy / 120 - yyyyyyy / 5040 + yyyyyyyyy / 362880;
		if(y > 65536)
			y = 65536;
		return flip * y;
	}
	public static final long cos(long x)
	{
		int flip = 1;
		// Reduce the angle to one period (411784 is 2*pi)
		long y = (x << 16) / 411784;
		long ry = 0;
		long yy = 0;
		long yyyy = 0;
		long yyyyyy = 0;
		long yyyyyyyy = 0;
		long mask;
		mask = 0xFFFF0000;
		ry =  y & mask;
		y = y - ry;
		y = (y * 411784) >> 16;
		if(y < 0)
			y = y + 411784;
		// Same fold as in sin, but the sign flips in the second and third quadrants.
		if(y > 102946) {
			if(y <= 205892) { // second quadrant
				y = 205892 - y;
				flip = -1;
			}
			else if(y <= 308838) { // third quadrant
				y = y - 205892;
				flip = -1;
			}
			else { // fourth quadrant
				y = 411784 - y;
			}
		}
		yy = (y * y) >> 16;
		yyyy = (yy * yy) >> 16;
		yyyyyy = (yyyy * yy) >> 16;
		yyyyyyyy = (yyyyyy * yy) >> 16;
		y = 65536 - yy / 2 + yyyy / 24 - yyyyyy / 720 + yyyyyyyy / 40320;
		if(y > 65536)
			y = 65536;
		return flip * y;
	}
	public static final long acos(long x) {
		int OH_PI = 102946;
		if(x >= 65536)
			return 0;
		if(x <= -65536)
			return OH_PI * 2;
		// Inputs at or beyond 1.0 or -1.0 return 0 or pi; otherwise the result is pi/2 minus x
		// minus the higher arcsine series terms.
		if(x == 0)
			return OH_PI;
		else {
			long xx = x * x >> 16;
			long xxx = xx * x >> 16;
			long xxxxx = xxx * xx >> 16;
			long xxxxxxx = xxxxx * xx >> 16;
			long xxxxxxxxx = xxxxxxx * xx >> 16;
			long xxxxxxxxxxx = xxxxxxxxx * xx >> 16;
			long out = 0;
			out += xxx / 6;
			out += 3 * xxxxx / 40;
			out += 5 * xxxxxxx / 112;
			out += 35 * xxxxxxxxx / 1152;
			long term11 = 63 * xxxxxxxxxxx / 2816;
			out += term11;
			out += 231 * term11 / 13312;
			return OH_PI - x - out;
		}
	}
    public static final long dotProduct(long x1, long y1, long x2, long y2) {
        return (x1 * x2 + y1 * y2) >> 16;
    }
	public static final long[] normalize(long x, long y) {
		long lengthSquared = (x * x + y * y) >> 16;
		long length = sqrt(lengthSquared);
		long[] result = new long[2];
		// A zero vector gives length 0, and this long division throws ArithmeticException; project
		// likewise divides by the squared length of its second vector.
		result[0] = (x << 16) / length;
		result[1] = (y << 16) / length;
		return result;
	}
	public static final long[] project(long vx1, long vy1, long vx2, long vy2) {
		// Unshifted dot product, so the division yields a fixed point factor
		long dot = vx1 * vx2 + vy1 * vy2;
		long lengthSquared = FixedMath.dotProduct(vx2, vy2, vx2, vy2);
		long factor = dot / lengthSquared;
		long[] result = new long[2];
		result[0] = (vx2 * factor) >> 16;
		result[1] = (vy2 * factor) >> 16;
		return result;
	}
}
