/**
 * A circle in long fixed point that a moving ball can hit: when, and which
 * way it bounces off.
 */
public final class Collidable
{
	/** What the circle stands for (a brick sprite). */
	public Object		target;

	private final long	x, y, radius;
	private double		normalX, normalY;

	public Collidable(long x, long y, long radius)
	{
		this.x = x;
		this.y = y;
		this.radius = radius;
	}

	public long[] getBox()
	{
		return new long[] { x - radius, y - radius, radius << 1, radius << 1 };
	}

	// timeOfImpact: when, within the time given, a ball of the given radius
	// first touches the circle while moving at the velocity; -1 for never
	public long timeOfImpact(long px, long py, long ballRadius, Config2 velocity, long time)
	{
		double one = FixedMath.ONE;
		double dx = (px - x) / one, dy = (py - y) / one;
		double vx = velocity.get()[0] / one, vy = velocity.get()[1] / one;
		double reach = (radius + ballRadius) / one;
		double a = vx * vx + vy * vy;
		double b = 2 * (dx * vx + dy * vy);
		double c = dx * dx + dy * dy - reach * reach;
		double t;

		if (b >= 0 || a == 0)
			return -1;

		if (c <= 0)
			t = 0;
		else
		{
			double disc = b * b - 4 * a * c;
			if (disc < 0)
				return -1;
			t = (-b - Math.sqrt(disc)) / (2 * a);
		}

		if (t * one > time)
			return -1;

		double hitX = dx + vx * t, hitY = dy + vy * t;
		double length = Math.sqrt(hitX * hitX + hitY * hitY);
		normalX = length > 0 ? hitX / length : 0;
		normalY = length > 0 ? hitY / length : -1;

		return (long) (t * one);
	}

	// bounce: the velocity mirrored off the circle where it was last hit
	public void bounce(Config2 velocity)
	{
		long[] v = velocity.get();
		double dot = 2 * (v[0] * normalX + v[1] * normalY);
		velocity.set((long) (v[0] - dot * normalX), (long) (v[1] - dot * normalY));
	}
}
