import java.io.IOException;
import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The phone's canvas and the helpers every layer shares: int fixed point
 * (16 fraction bits) with sine and angle wrap, random numbers and images.
 * A loop thread waits on the canvas; each tick of the timer wakes it to
 * update the current screen and the windows, which it then draws in depth
 * order.
 */
public abstract class GraphicsUtil extends Canvas implements Runnable
{
	/** The ticks that drive the loop. */
	public static final class Clock
	{
		private Timer			timer;
		private GraphicsUtil	canvas;

		public synchronized void setInterval(int ms)
		{
			// A cancelled Timer can't be used again, so each interval gets a new one.
			stop();
			timer = new Timer();
			// ms is both the first delay and the period. It must be above 0, or schedule throws
			// IllegalArgumentException.
			timer.schedule(new NotifyTask(canvas), ms, ms);
		}

		public synchronized void stop()
		{
			if (timer != null)
				timer.cancel();
			timer = null;
		}
	}

	public static final Clock	timer			= new Clock();

	/** The MIDlet that shows this canvas. */
	public static MIDlet		midlet;

	/** The display size. */
	public static int			screenWidth, screenHeight;

	/** Pauses a game as it starts. */
	public static boolean		startBusy;

	/** The canvas, which chooses menu items. */
	public static GameCanvas	controller;

	/** The screen and the windows, by depth. */
	public final Group			rootGroup		= new Group();

	private Group				screen;
	private final boolean[]		keys			= new boolean[32];

	public static final int		FIXED_ONE		= 1 << 16;
	public static final int		FIXED_MAX		= Integer.MAX_VALUE;
	public static final int		FIXED_MIN		= Integer.MIN_VALUE;

	/** One unit in fixed point, as the games read it. */
	public static final int		baseUnit		= FIXED_ONE;

	/** Non-zero while the game is paused: animations hold still. */
	public static int			gameState		= 0;

	/** Colour that applyTransparency turns transparent. */
	public static int[]			transparentColor	= new int[] { 255, 0, 255 };
	public static int[]			backgroundColor		= new int[] { 0, 0, 0 };

	private static int[]		sineTable;
	private static final Random	generator		= new Random();

	public GraphicsUtil()
	{
		setFullScreenMode(true);
		screenWidth = getWidth();
		screenHeight = getHeight();
		timer.canvas = this;
		new Thread(this).start();
	}

	public static Display getDisplay()
	{
		return Display.getDisplay(midlet);
	}

	public void run()
	{
		while (true)
		{
			synchronized (this)
			{
				try
				{
					// A notify that comes while the loop is still busy is lost, so a slow tick
					// drops frames rather than queueing them.
					wait();
				}
				catch (InterruptedException e)
				{
					// Interruption ends the loop for good.
					return;
				}
			}

			tick();
		}
	}

	// tick: the current screen and the windows move on, unless held, and are drawn again
	public final void tick()
	{
		synchronized (rootGroup)
		{
			// While held nothing moves, but the screen is still redrawn.
			if (gameState == 0)
			{
				Group.counter++;
				if (screen instanceof Screen)
					((Screen) screen).updateAnimation();
				// The counter passes as a byte, so it wraps every 256 ticks.
				rootGroup.update((byte) Group.counter);
			}
		}

		repaint();
	}

	protected void paint(Graphics g)
	{
		synchronized (rootGroup)
		{
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			rootGroup.render(0, 0, g);
		}
	}

	// setTickRate: ticks per second
	public final void setTickRate(int rate)
	{
		// rate must be 1 to 1000: 0 divides by zero, and above 1000 gives 0 ms. For example, 25
		// gives 40 ms.
		timer.setInterval(1000 / rate);
	}

	// setScreen: the full-screen group in place of the last one
	public final void setScreen(Group group)
	{
		synchronized (rootGroup)
		{
			if (screen != null)
				screen.remove();
			screen = group;
			rootGroup.add(group);
		}
	}

	public final Group getScreen()
	{
		return screen;
	}

	public final void addWindow(Group window)
	{
		synchronized (rootGroup)
		{
			rootGroup.add(window);
		}
	}

	public final void removeWindow(Group window)
	{
		synchronized (rootGroup)
		{
			rootGroup.children.removeElement(window);
		}
	}

	// getGameAction: the soft keys give 15 (left) and 17 (right)
	public int getGameAction(int keyCode)
	{
		switch (keyCode)
		{
		case -6:
			return 15;
		case -7:
			return 17;
		}

		try
		{
			return super.getGameAction(keyCode);
		}
		catch (IllegalArgumentException e)
		{
			// Key codes the phone doesn't know give 0.
			return 0;
		}
	}

	public final boolean isKeyDown(int action)
	{
		return keys[action];
	}

	protected void keyPressed(int keyCode)
	{
		synchronized (rootGroup)
		{
			// The action indexes keys, so it must stay below 32. 15 and 17 fit.
			keys[getGameAction(keyCode)] = true;
			if (screen instanceof Screen)
				((Screen) screen).onKeyDown(keyCode);
		}
	}

	protected void keyReleased(int keyCode)
	{
		synchronized (rootGroup)
		{
			keys[getGameAction(keyCode)] = false;
			if (screen instanceof Screen)
				((Screen) screen).onKeyReleased(keyCode);
		}
	}

	// init: build the sine table, one entry per degree over a quarter turn
	public static void init()
	{
		if (sineTable != null)
			return;

		// There are 91 entries, with 0 and 90 degrees both included. sineTable[90] is FIXED_ONE.
		sineTable = new int[91];

		for (int i = 0; i <= 90; i++)
			sineTable[i] = (int) (Math.sin(Math.toRadians(i)) * FIXED_ONE);
	}

	public static int toFixed(int value)
	{
		return value << 16;
	}

	public static int fromFixed(int value)
	{
		return value >> 16;
	}

	// roundFixed: nearest whole number
	public static int roundFixed(int value)
	{
		// Halves round up: 1.5 gives 2, and -1.5 gives -1.
		return (value + (FIXED_ONE >> 1)) >> 16;
	}

	public static int fixedMul(int a, int b)
	{
		// The product goes through long, so it can't overflow before the shift.
		return (int) (((long) a * b) >> 16);
	}

	public static int fixedDiv(int a, int b)
	{
		// A b of 0 throws ArithmeticException.
		return (int) (((long) a << 16) / b);
	}

	// parseFixed: "-1.25" into fixed point
	public static int parseFixed(String text)
	{
		boolean negative = text.startsWith("-");
		if (negative)
			text = text.substring(1);

		int dot = text.indexOf('.');
		// For "-1.25" the whole part is 1 and the fraction is (25 << 16) / 100 = 16384, giving
		// -(65536 + 16384) = -81920. Keep the fraction to nine digits, since more overflows the
		// divisor.
		int whole = Integer.parseInt(dot < 0 ? text : text.substring(0, dot));
		int value = toFixed(whole);

		if (dot >= 0)
		{
			String fraction = text.substring(dot + 1);
			int divisor = 1;
			for (int i = 0; i < fraction.length(); i++)
				divisor *= 10;
			value += (int) (((long) Integer.parseInt(fraction) << 16) / divisor);
		}

		return negative ? -value : value;
	}

	// wrapAngle: a fixed-point angle in degrees into [0, 360)
	public static int wrapAngle(int angle)
	{
		int turn = toFixed(360);
		// Java's % keeps the sign, so a negative angle is moved up: -90 gives 270.
		angle %= turn;
		return angle < 0 ? angle + turn : angle;
	}

	// sin: sine of a wrapped fixed-point angle in degrees, in fixed point
	public static int sin(int angle)
	{
		init();

		// Only whole degrees count. The angle must already be in [0, 360), since a negative one
		// gives a negative index.
		int degrees = fromFixed(angle);
		int quarter = degrees % 90;
		int value;

		// Quadrant 0 reads up the table and 1 reads down it. Quadrants 2 and 3 do the same,
		// negated.
		switch (degrees / 90)
		{
		case 0:
			return sineTable[quarter];
		case 1:
			return sineTable[90 - quarter];
		case 2:
			value = sineTable[quarter];
			break;
		default:
			value = sineTable[90 - quarter];
			break;
		}

		return -value;
	}

	// magnitude: length of a fixed-point vector
	public static int magnitude(int[] v)
	{
		// This runs in double so the squares don't overflow. The length is in the vector's own
		// units.
		return (int) Math.sqrt((double) v[0] * v[0] + (double) v[1] * v[1]);
	}

	public static int[] difference(int[] a, int[] b)
	{
		return new int[] { b[0] - a[0], b[1] - a[1] };
	}

	// directionBetween: unit vector from a to b, in fixed point
	public static int[] directionBetween(int[] a, int[] b)
	{
		int[] d = difference(a, b);
		int length = magnitude(d);

		// Equal points give the zero vector rather than dividing by 0.
		if (length == 0)
			return new int[2];

		// (3, 4) in fixed point has length 5 and gives (39321, 52428), about (0.6, 0.8).
		return new int[] { fixedDiv(d[0], length), fixedDiv(d[1], length) };
	}

	// multiplyVectors: component by component
	public static int[] multiplyVectors(int[] a, int[] b)
	{
		return new int[] { fixedMul(a[0], b[0]), fixedMul(a[1], b[1]) };
	}

	/** Bounce's fragments: their speed and fall, in fixed point. */
	public static final int		fragmentSpeedX	= FIXED_ONE, fragmentSpeedY = FIXED_ONE / 4;

	/** Bounce's drawn shapes: line and fade colours, and the phase that keeps their size. */
	public static final int[]	LINE_COLOR		= { 255, 255, 255 }, FADE_COLOR = { 0, 0, 0 };
	public static final long	NEUTRAL_PHASE	= FixedMath.ONE;

	// add: element by element
	public static int[] add(int[] a, int[] b)
	{
		int[] sum = new int[a.length];
		for (int i = 0; i < a.length; i++)
			sum[i] = a[i] + b[i];
		return sum;
	}

	// blendColors: halfway between two colours
	public static int[] blendColors(int[] a, int[] b)
	{
		return new int[] { (a[0] + b[0]) / 2, (a[1] + b[1]) / 2, (a[2] + b[2]) / 2 };
	}

	public static int min(int a, int b)
	{
		return a < b ? a : b;
	}

	public static int pow(int base, int exponent)
	{
		int result = 1;
		while (exponent-- > 0)
			result *= base;
		return result;
	}

	// random: 0 to n - 1
	public static int random(int n)
	{
		if (n <= 0)
			return 0;

		// >>> 1 clears the sign bit, so the result is never negative. n of 0 or less gives 0.
		return (generator.nextInt() >>> 1) % n;
	}

	// chance: true with the given percentage
	public static boolean chance(int percent)
	{
		// 0 is never true, and 100 or more is always true.
		return random(100) < percent;
	}

	public static int[] getRegion(int x, int y, int width, int height)
	{
		return new int[] { x, y, width, height };
	}

	public static boolean intersects(int[] a, int[] b)
	{
		// Edges that only touch don't count as overlapping.
		return a[0] < b[0] + b[2] && b[0] < a[0] + a[2] && a[1] < b[1] + b[3] && b[1] < a[1] + a[3];
	}

	public static Image loadImage(String name) throws IOException
	{
		return Image.createImage("/" + name);
	}

	// createImage: a mutable image filled with one colour
	public static Image createImage(int width, int height, int rgb)
	{
		Image image = Image.createImage(width, height);
		Graphics g = image.getGraphics();
		g.setColor(rgb);
		g.fillRect(0, 0, width, height);
		return image;
	}

	// applyTransparency: the pixels of the given colour become transparent
	public static Image applyTransparency(Image image, int[] color)
	{
		int width = image.getWidth();
		int height = image.getHeight();
		int[] pixels = new int[width * height];
		// Only red, green and blue are compared. A match becomes fully transparent.
		int key = (color[0] << 16) | (color[1] << 8) | color[2];

		image.getRGB(pixels, 0, width, 0, 0, width, height);

		for (int i = 0; i < pixels.length; i++)
			if ((pixels[i] & 0xffffff) == key)
				pixels[i] = 0;

		// This is a new image. The one passed in is unchanged.
		return Image.createRGBImage(pixels, width, height, true);
	}

	// padNumber: zeros in front up to the given digit count
	public static String padNumber(int value, int digits)
	{
		StringBuffer text = new StringBuffer(String.valueOf(value));

		while (text.length() < digits)
			text.insert(0, '0');

		return text.toString();
	}
}
