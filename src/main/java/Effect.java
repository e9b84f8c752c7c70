/**
 * Moves one axis (15 x, 16 y, 17 both) of its target sprite each tick, and
 * tells the sprite's listener when it reaches a bound (onBounds).
 * Property ids: 0 max and 1 min in pixels, 2 status (9 = stopped),
 * 4 edge mode (7 wrap, 9 stop, 10 free), 5 axis.
 */
public abstract class Effect
{
	public Sprite	target;
	public int		axis;
	public int		min		= Integer.MIN_VALUE;
	public int		max		= Integer.MAX_VALUE;
	public int		edgeMode;
	public int		status;
	public int		ticks;

	public Effect(Sprite target, int axis)
	{
		this.target = target;
		this.axis = axis;
	}

	public void setup(Sprite target, int axis)
	{
		this.target = target;
		this.axis = axis;
		status = 0;
	}

	public abstract void advance();

	public boolean setProperty(int property, int value)
	{
		switch (property)
		{
		case 0:
			max = value;
			break;
		case 1:
			min = value;
			break;
		case 2:
			status = value;
			break;
		case 4:
			edgeMode = value;
			break;
		default:
			return false;
		}

		return true;
	}

	public int getProperty(int property)
	{
		switch (property)
		{
		case 0:
			return max;
		case 1:
			return min;
		case 2:
			return status;
		case 4:
			return edgeMode;
		case 5:
			return axis;
		default:
			return 0;
		}
	}

	// notifyEvent: tell the target's listener; false means stop this tick
	public final boolean notifyEvent(int event)
	{
		return target.listener == null || target.listener.onBounds(target, axis, event);
	}

	final boolean isValid()
	{
		return target != null;
	}

	// release: the sprite let go of this effect
	void release()
	{
		status = 9;
	}
}
