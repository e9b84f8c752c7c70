/**
 * A two-dimensional segment in long fixed point: a start point and a vector.
 * As a velocity only the vector counts, and the start keeps the position it
 * was last tracked at.
 */
public final class Config2
{
	public static final long	UNIT	= FixedMath.ONE;

	/** No value set. */
	public static final long	UNSET	= Long.MIN_VALUE;

	/** The time one tick moves things by. */
	public static long			step	= UNIT;

	private final long[]		start	= new long[2];
	private final long[]		vector	= new long[2];

	public Config2()
	{
	}

	public Config2(int vx, int vy)
	{
		set(FixedMath.fromInt(vx), FixedMath.fromInt(vy));
	}

	public Config2(int x1, int y1, int x2, int y2)
	{
		this(FixedMath.fromInt(x1), FixedMath.fromInt(y1), FixedMath.fromInt(x2), FixedMath.fromInt(y2));
	}

	public Config2(long x1, long y1, long x2, long y2)
	{
		setStart(x1, y1);
		setVector(x2 - x1, y2 - y1);
	}

	public static long toRadians(long degrees)
	{
		return (long) (degrees * Math.PI / 180);
	}

	public void set(long vx, long vy)
	{
		setVector(vx, vy);
	}

	public long[] get()
	{
		return vector;
	}

	public void setStart(long x, long y)
	{
		start[0] = x;
		start[1] = y;
	}

	public void setVector(long dx, long dy)
	{
		vector[0] = dx;
		vector[1] = dy;
	}

	public long[] getStart()
	{
		return start;
	}

	public long[] getVector()
	{
		return vector;
	}

	public long[] getEnd()
	{
		return new long[] { start[0] + vector[0], start[1] + vector[1] };
	}

	public int[] getStartInt()
	{
		return new int[] { (int) FixedMath.toInt(start[0]), (int) FixedMath.toInt(start[1]) };
	}

	public int[] getEndInt()
	{
		long[] end = getEnd();
		return new int[] { (int) FixedMath.toInt(end[0]), (int) FixedMath.toInt(end[1]) };
	}

	// track: the position a velocity was last applied at
	public void track(long x, long y)
	{
		setStart(x, y);
	}

	// advance: the same direction at the given speed
	public void advance(long speed)
	{
		long length = FixedMath.sqrt(FixedMath.mul(vector[0], vector[0]) + FixedMath.mul(vector[1], vector[1]));

		if (length > 0)
			setVector(FixedMath.mul(FixedMath.div(vector[0], length), speed),
					FixedMath.mul(FixedMath.div(vector[1], length), speed));
	}

	public void copyFrom(Config2 other)
	{
		setStart(other.start[0], other.start[1]);
		setVector(other.vector[0], other.vector[1]);
	}

	// applyPhase: scaled about the origin (UNIT keeps the size)
	public void applyPhase(long phase)
	{
		setStart(FixedMath.mul(start[0], phase), FixedMath.mul(start[1], phase));
		setVector(FixedMath.mul(vector[0], phase), FixedMath.mul(vector[1], phase));
	}

	// rotate: turned about the origin by the angle of the given sine and cosine
	public void rotate(long sin, long cos)
	{
		long x = start[0];
		setStart(FixedMath.mul(x, cos) - FixedMath.mul(start[1], sin), FixedMath.mul(x, sin) + FixedMath.mul(start[1], cos));
		long dx = vector[0];
		setVector(FixedMath.mul(dx, cos) - FixedMath.mul(vector[1], sin), FixedMath.mul(dx, sin) + FixedMath.mul(vector[1], cos));
	}

	public long[] getBoundsFixed()
	{
		return new long[] { Math.min(start[0], start[0] + vector[0]), Math.min(start[1], start[1] + vector[1]),
				Math.abs(vector[0]), Math.abs(vector[1]) };
	}
}
