import javax.microedition.lcdui.Graphics;

/**
 * A positioned sprite with an animation stage, optional per-axis effects, timers and clamp rules,
 * chained through prev and next.
 */
public class Sprite
{
	/**
	 * Indices into states. states[0] and states[1] hold the x and y clamp modes, and states[5]
	 * holds the last update counter.
	 */
	public static final byte	BLINK_TIMER		= 2;
	public static final byte	BLINK			= 3;

	public static final byte	SWITCH_EVENT	= 6;


	// states
	private byte[]				states			= new byte[7];

	// timers / delay
	public short[]				timers			= new short[3];

	// Linked list
	public Sprite				prev;
	public Sprite				next;

	// frame manipulation
	public SpriteAnimation				stage;

	// limits
	public Effect				xLimit;
	public Effect				yLimit;
	private int[]				extents			= new int[4];
	private int[]				limits;

	// position and raw bounds
	public final int[]			position		= new int[2];
	public final int[]			lastPosition	= new int[2];
	private int[]				savedPosition	= new int[2];
	private int[]				screenBounds	= new int[4];
	private int[]				baseBounds		= new int[4];

	// depth values
	public int					depth			= Integer.MAX_VALUE;

	// Processing flags
	public static final int		Active			= 1 << 6;
	public static final int		Awake			= 1 << 0;
	public static final int		Removable		= 1 << 10;
	public static final int		Painting		= 1 << 12;
	public static final int		XEffect			= 1 << 16;
	public static final int		YEffect			= 1 << 17;
	/**
	 * Starts with Active, Awake, Removable, Painting, XEffect and YEffect set, plus bits 8 and 22.
	 */
	int							flags			= 4396353;

	// object data
	private int[]				extra;

	/**
	 * Grows extra to exactly i + 1 on demand from an initial length of 3; for example, setExtra(5,
	 * v) gives length 6. A negative i throws.
	 */
	public final void setExtra(int i, int value)
	{
		if (extra == null)
			extra = new int[3];

		if (i >= extra.length)
		{
			int[] temp = new int[i + 1];
			System.arraycopy(extra, 0, temp, 0, extra.length);
			extra = temp;
		}

		extra[i] = value;
	}

	public final int getExtra(int i)
	{
		// Slots that were never allocated read as -1, while allocated but unwritten slots read as
		// 0.
		if (extra == null || i >= extra.length)
			return -1;

		return extra[i];
	}

	public Object				userData;
	public SpriteListener		listener;

	// constructor
	public Sprite()
	{
		this(0, 0, SpriteAnimation.instance);
	}

	public Sprite(SpriteAnimation stage)
	{
		this(0, 0, stage);
	}

	public Sprite(int x, int y)
	{
		this(x, y, SpriteAnimation.instance);
	}

	public Sprite(int x, int y, SpriteAnimation stage)
	{
		position[0] = x;
		position[1] = y;

		lastPosition[0] = x;
		lastPosition[1] = y;

		this.stage = stage;

		xLimit = yLimit = null;

		this.stage.updateBounds();
	}

	// setStage: set a Stage object to current sprite
	public void setStage(SpriteAnimation stage)
	{
		this.stage = stage;
	}

	// setFlag: change a processing flag status
	public final void setFlag(int flag, boolean on)
	{
		if (on)
			flags |= flag;
		else
			flags &= ~flag;
	}

	// hasFlag: check to see if a flag has been set
	public final boolean hasFlag(int flag)
	{
		return (flags & flag) > 0 ? true : false;
	}

	// render: render sprite
	public boolean render(int rx, int ry, Graphics g)
	{
		boolean result = true;

		if ((flags & Active) == 0)
			return false;

		// blinking stuff
		if (states[BLINK] > 0)
		{
			// Blinking toggles Awake on every states[BLINK]-th render; with 3, visibility flips on
			// renders 3, 6, 9 and so on.
			states[BLINK_TIMER]++;

			if (states[BLINK_TIMER] % states[BLINK] == 0)
				flags = (flags & Awake) > 0 ? flags & ~Awake : flags | Awake;
		}

		// painting routine
		if ((flags & Awake) > 0) // check to see if sprite is visible
			result = draw(position[0] + rx, position[1] + ry, g);

		// destroy sprite if drawing cycle fails
		if (!result)
			detach(listener);

		return result;
	}

	public boolean draw(int x, int y, Graphics g)
	{
		boolean result;

		if (!(result = stage.draw(g, x, y)))
			return abort();

		return true;
	}

	// update: update sprite values and stage
	boolean update(byte counter)
	{
		states[5] = counter;

		if ((flags & Active) == 0)
			return false;

		getBaseBounds();

		// Saved before the effects and clamps move the sprite.
		lastPosition[0] = position[0];
		lastPosition[1] = position[1];

		// lifetime routine
		if (timers[0] > 0)
		{
			// Lifetime counts down once per update; reaching zero detaches the sprite.
			if (--timers[0] <= 0)
				return abort();
		}

		// timed event timer
		if (listener != null)
			if (timers[1] > 0)
			{
				// Counts down only while a listener is attached, and fires once with the id from
				// startTimer.
				if (--timers[1] <= 0)
					listener.onEvent(this, states[SWITCH_EVENT]);
			}

		// movement routine
		if (xLimit != null)
			if ((flags & XEffect) > 0)
				xLimit.advance();

		if (yLimit != null)
			if ((flags & YEffect) > 0)
				yLimit.advance();

		// mobility check
		if (listener != null)
			if (!listener.canMove(this))
				return abort();

		if (!canUpdate())
			return abort();

		// animation routine
		if (!stage.paused)
			if (!stage.advance(counter)) // invalid frame => switch stage
			{
				// no more stage linked => sprite destruction condition
				SpriteAnimation parent = stage.parent;

				if (parent != null)
				{
					parent.reset();
					setStage(parent);
				}
				else
					return abort();
			}

		// X axis clamp routine
		switch (states[0])
		{
		// Mode 7 wraps by the width of the limits; for example, with limits 0..100, an x of -5
		// becomes 95. lastPosition shifts too, so the step distance is kept. Limits must exist
		// before any clamp mode is used.
		case 7: // wrap around the limit rectangle
			if (position[0] < limits[0])
			{
				// wrap xPos back into the limit rectangle from the opposite
				// side
				position[0] += limits[2] - limits[0];
				lastPosition[0] += limits[2] - limits[0];
			}
			else if (position[0] > limits[2])
			{
				// wrap xPos back into the limit rectangle from the opposite
				// side
				position[0] -= limits[2] - limits[0];
				lastPosition[0] -= limits[2] - limits[0];
			}

			break;
		// Mode 9 clamps to the border, and mode 19 destroys the sprite once it is outside.
		case 9: // clamp to the limit rectangle's border
			if (position[0] < limits[0])
				position[0] = limits[0];
			else if (position[0] > limits[2])
				position[0] = limits[2];
			break;
		case 19:
			if (!(position[0] >= limits[0] && position[0] <= limits[2]))
				return abort(); // return false to destroy sprite
			break;
		}

		// Y axis clamp routine
		switch (states[1])
		{
		case 7: // wrap around the limit rectangle
			if (position[1] < limits[1])
			{
				// wrap yPos back into the limit rectangle from the opposite
				// side
				position[1] += limits[3] - limits[1];
				lastPosition[1] += limits[3] - limits[1];
			}
			else if (position[1] > limits[3])
			{
				// wrap yPos back into the limit rectangle from the opposite
				// side
				position[1] -= limits[3] - limits[1];
				lastPosition[1] -= limits[3] - limits[1];
			}
			break;
		case 9: // clamp to the limit rectangle's border
			if (position[1] < limits[1])
				position[1] = limits[1];
			else if (position[1] > limits[3])
				position[1] = limits[3];
			break;
		case 19:
			if (!(position[1] >= limits[1] && position[1] <= limits[3]))
				return abort(); // return false to destroy sprite
			break;
		}

		return true;
	}

	final boolean abort()
	{
		detach(listener);

		return false;
	}

	public boolean canUpdate()
	{
		return true;
	}

	public final void setXEffect(Effect vectors)
	{
		// An invalid effect is rejected before the old one is released, so a failure leaves the
		// current effect in place.
		if (vectors != null && !vectors.isValid())
			throw new NullPointerException();

		if (xLimit != null)
			xLimit.release();

		xLimit = vectors;

		// Advanced once right away so the sprite takes its effect position immediately.
		if (xLimit != null)
			xLimit.advance();
	}

	public final void setYEffect(Effect vectors)
	{
		if (vectors != null && !vectors.isValid())
			throw new NullPointerException();

		if (yLimit != null)
			yLimit.release();

		yLimit = vectors;

		if (yLimit != null)
			yLimit.advance();
	}

	public final void setLeft(int x)
	{
		// Keeps the frame offset; for example, if bounds x is position - 8, then setLeft(20) puts
		// position at 28.
		int xDiff = getBounds()[0] - position[0];
		position[0] = x - xDiff;
	}

	public final void setRight(int x)
	{
		int xDiff = getBounds()[0] + getBounds()[2] - position[0];
		position[0] = x - xDiff;
	}

	public final void setTop(int y)
	{
		int yDiff = getBounds()[1] - position[1];
		position[1] = y - yDiff;
	}

	public final void setBottom(int y)
	{
		int yDiff = getBounds()[1] + getBounds()[3] - position[1];
		position[1] = y - yDiff;
	}

	public final void setLimits(int x0, int y0, int x1, int y1)
	{
		if (limits == null)
			limits = new int[4];

		limits[0] = x0;
		limits[1] = y0;
		limits[2] = x1;
		limits[3] = y1;
	}

	public final void updateBounds()
	{
		// Extents span the whole travel range the effects report, widened by the frame's offsets.
		// An axis without an effect uses the current bounds.
		int leftLimX = xLimit != null ? xLimit.getProperty(1) : position[0];
		int rightLimX = xLimit != null ? xLimit.getProperty(0) : position[0];

		int topLimY = yLimit != null ? yLimit.getProperty(1) : position[1];
		int rightLimY = yLimit != null ? yLimit.getProperty(0) : position[1];

		int cnX = position[0] - getBounds()[0];
		int cnY = position[1] - getBounds()[1];

		int cnR = getRight() - position[0];
		int cnB = getBottom() - position[1];

		extents[0] = leftLimX - cnX;
		extents[1] = topLimY - cnY;

		extents[2] = (rightLimX + cnR) - (extents[0]);
		extents[3] = (rightLimY + cnB) - (extents[1]);

		// in order to compute bounds without effects overhead
		if (xLimit == null)
		{
			extents[0] = getBounds()[0];
			extents[2] = getBounds()[2];
		}

		if (yLimit == null)
		{
			extents[1] = getBounds()[1];
			extents[3] = getBounds()[3];
		}

		savedPosition[0] = position[0];
		savedPosition[1] = position[1];
	}

	boolean canStay(byte counter)
	{
		if ((flags & Active) == 0)
			return false;

		boolean result = true;

		if (listener != null)
			result = listener.canContinue(this);

		if (result)
			return true; // if true, destruction condition failed
		else
			return abort();
	}

	/**
	 * Clears this.listener and Active before calling onDetach, so the callback sees the sprite
	 * already inactive.
	 */
	void detach(SpriteListener listener)
	{
		this.listener = null;

		if (xLimit != null)
		{
			xLimit.release();
			xLimit = null;
		}

		if (yLimit != null)
		{
			yLimit.release();
			yLimit = null;
		}

		flags &= ~Active;

		if (listener != null)
			listener.onDetach(this);
	}

	// getBounds: get sprite bounding box, automatically includes position
	// config
	public int[] getBounds()
	{
		int[] stageBounds;

		// Both bounds methods return shared arrays that are rewritten on every call; copy them
		// before keeping them.
		if ((stageBounds = stage.getFrameBounds()) == null)
			return getBaseBounds();

		screenBounds[0] = stageBounds[0] + position[0];
		screenBounds[1] = stageBounds[1] + position[1];
		screenBounds[2] = stageBounds[2];
		screenBounds[3] = stageBounds[3];

		return screenBounds;
	}

	public final int getRight()
	{
		return getBounds()[0] + getBounds()[2];
	}

	public final int getTop()
	{
		return getBounds()[1];
	}

	public final int getBottom()
	{
		return getBounds()[1] + getBounds()[3];
	}

	public final void setClampY(byte type)
	{
		// Allocated as zeros, so a clamp mode set before setLimits works against a 0..0 rectangle.
		if (limits == null)
			limits = new int[4];

		states[1] = type;
	}

	// getBaseBounds: this function doesn't compute animations bounds, but gets
	// them directly from stage
	public int[] getBaseBounds()
	{
		int[] stageBounds = stage.bounds;

		baseBounds[0] = stageBounds[0] + position[0];
		baseBounds[1] = stageBounds[1] + position[1];
		baseBounds[2] = stageBounds[2];
		baseBounds[3] = stageBounds[3];

		return baseBounds;
	}

	public final boolean overlaps(Sprite sprite)
	{
		// condition fails unless both objects are in active state
		if ((flags & Active) == 0 || (sprite.flags & Active) == 0)
			return false;

		// check to see if collision boxes overlaps
		if (!GraphicsUtil.intersects(getBaseBounds(), sprite.getBaseBounds()))
			return false;

		return true;
	}

	// show: display sprite on screen
	public final void show()
	{
		flags |= Awake;

		// Showing or hiding also stops blinking.
		states[BLINK] = 0;

		flags |= Painting;
	}

	// setBlink: set the blink property for current sprite
	public final void setBlink(int value)
	{
		states[BLINK_TIMER] = 0;
		states[BLINK] = (byte) value;

		flags |= Awake;
	}

	// hide: hide the current sprite
	public final void hide()
	{
		flags &= ~Awake;

		states[BLINK] = 0;

		flags &= ~Painting;
	}

	public void remove()
	{
		detach(listener);
		// Marked Removable only after detaching.
		flags |= Removable;
	}

	public final void setDelay(short delay)
	{
		timers[2] = delay;
	}

	public void onTick(int ticks)
	{
	}

	public void onHit(int e)
	{
	}

	// destroys the sprite after a period of ticks
	public final void setLifetime(short ticks)
	{
		// Zero is stored as 1, so the sprite dies on the next update instead of living forever.
		if (ticks == 0)
			timers[0] = 1;
		else
			timers[0] = ticks;
	}

	public final void startTimer(int ticks, byte id)
	{
		// ticks is truncated to a short.
		timers[1] = (short) ticks;
		states[SWITCH_EVENT] = id;
	}
}
