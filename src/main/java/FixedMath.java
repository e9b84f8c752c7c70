/**
 * Long fixed point with 16 fraction bits, as the Bounce game computes its
 * physics.
 */
public final class FixedMath
{
	public static final long	ONE		= 1L << 16;

	public static long fromInt(long value)
	{
		return value << 16;
	}

	public static long toInt(long value)
	{
		return value >> 16;
	}

	public static long mul(long a, long b)
	{
		return (a * b) >> 16;
	}

	public static long div(long a, long b)
	{
		return (a << 16) / b;
	}

	// parse: "-0.25" into fixed point
	public static long parse(String text)
	{
		boolean negative = text.startsWith("-");
		if (negative)
			text = text.substring(1);

		int dot = text.indexOf('.');
		long value = fromInt(Long.parseLong(dot < 0 ? text : text.substring(0, dot)));

		if (dot >= 0)
		{
			String fraction = text.substring(dot + 1);
			long divisor = 1;
			for (int i = 0; i < fraction.length(); i++)
				divisor *= 10;
			value += (Long.parseLong(fraction) << 16) / divisor;
		}

		return negative ? -value : value;
	}

	// sqrt: Newton's method on the fixed-point value
	public static long sqrt(long value)
	{
		if (value <= 0)
			return 0;

		long root = value > ONE ? value : ONE;
		long last;

		do
		{
			last = root;
			root = (root + div(value, root)) >> 1;
		}
		while (Math.abs(root - last) > 1);

		return root;
	}

	// sin: sine of an angle in fixed-point radians
	public static long sin(long radians)
	{
		return (long) (Math.sin((double) radians / ONE) * ONE);
	}

	// format: "-1.25" with two decimals
	public static String format(long value)
	{
		StringBuffer text = new StringBuffer();

		if (value < 0)
		{
			text.append('-');
			value = -value;
		}

		long hundredths = ((value & (ONE - 1)) * 100) >> 16;
		text.append(value >> 16).append('.');
		if (hundredths < 10)
			text.append('0');

		return text.append(hundredths).toString();
	}
}
