/**
 * Gravity along one axis (y by default): the velocity grows by the gravity
 * each tick up to a top speed and slows by the drag; at the floor the sprite
 * bounces (event 8) while bounces are left, else it stops there (event 9).
 * Property ids: 3 speed in pixels, 10220220 speed, 21100210 gravity,
 * 21100211 drag, 21100212 top speed, 21100213 floor, 21100214 bounces
 * allowed (127 = no limit), all in fixed point but the bounce count.
 */
public class Behavior extends Effect
{
	private int	velocity;
	private int	gravity;
	private int	drag;
	private int	maxSpeed	= GraphicsUtil.FIXED_MAX;
	private int	floor		= GraphicsUtil.FIXED_MAX;
	private int	maxBounces	= 127;
	private int	bounces;
	private int	value;

	public Behavior(Sprite target)
	{
		this(target, 16);
	}

	Behavior(Sprite target, int axis)
	{
		super(target, axis);
		edgeMode = 10;
		value = GraphicsUtil.toFixed(position());
	}

	private int position()
	{
		return target.position[axis == 15 ? 0 : 1];
	}

	public void advance()
	{
		if (status == 9)
			return;

		if (GraphicsUtil.fromFixed(value) != position())
			value = GraphicsUtil.toFixed(position());

		velocity += gravity;
		if (velocity > 0)
			velocity = Math.min(Math.max(0, velocity - drag), maxSpeed);
		else
			velocity = Math.max(Math.min(0, velocity + drag), -maxSpeed);

		value += velocity;

		int event = -1;
		if (velocity > 0 && value >= floor)
		{
			value = floor;
			if (edgeMode != 9 && (maxBounces == 127 || bounces < maxBounces))
			{
				bounces++;
				velocity = -velocity;
				event = 8;
			}
			else
			{
				velocity = 0;
				status = 9;
				event = 9;
			}
		}

		target.position[axis == 15 ? 0 : 1] = GraphicsUtil.fromFixed(value);

		if (event >= 0)
			notifyEvent(event);
	}

	// setOrigin: the floor, in pixels
	public final void setOrigin(int y)
	{
		floor = GraphicsUtil.toFixed(y);
	}

	// shift: move the floor by some pixels
	public final void shift(int pixels)
	{
		floor += GraphicsUtil.toFixed(pixels);
	}

	public boolean setProperty(int property, int newValue)
	{
		switch (property)
		{
		case 3:
			velocity = GraphicsUtil.toFixed(newValue);
			status = 0;
			return true;
		case 10220220:
			velocity = newValue;
			status = 0;
			return true;
		case 21100210:
			gravity = newValue;
			return true;
		case 21100211:
			drag = newValue;
			return true;
		case 21100212:
			maxSpeed = newValue;
			return true;
		case 21100213:
			floor = newValue;
			return true;
		case 21100214:
			maxBounces = newValue;
			return true;
		default:
			return super.setProperty(property, newValue);
		}
	}

	public int getProperty(int property)
	{
		switch (property)
		{
		case 3:
			return GraphicsUtil.fromFixed(velocity);
		case 10220220:
			return velocity;
		case 21100213:
			return floor;
		default:
			return super.getProperty(property);
		}
	}
}
