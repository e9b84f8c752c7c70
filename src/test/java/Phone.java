import javax.microedition.rms.RecordStore;

/**
 * Test helper: starts the program as the README does, on MicroEmulator's
 * headless device, in this JVM; the tests then press keys and tick the loop
 * themselves.
 */
public class Phone
{
	static ThemeMenu	canvas;

	/** The screen the program started on. */
	static Group		firstScreen;

	public static synchronized ThemeMenu start()
	{
		// One emulator per JVM: the first call starts it and every later test reuses the same
		// canvas.
		if (canvas == null)
		{
			System.setProperty("java.awt.headless", "true");
			org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "GameMIDlet" });
			// Waits at most 100 × 50 ms, five seconds, for the MIDlet to show its first screen.
			for (int i = 0; i < 100 && (GraphicsUtil.controller == null || GraphicsUtil.controller.getScreen() == null); i++)
				pause(50);
			canvas = (ThemeMenu) GraphicsUtil.controller;
			firstScreen = canvas.getScreen();
			// With the delay this long and the timer stopped, the game moves only when ticks()
			// calls tick().
			canvas.tickDelay = 3600000;
			GraphicsUtil.timer.stop();
		}
		return canvas;
	}

	static void pause(int ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException e)
		{
		}
	}

	/** Presses and releases a key, by key code. */
	static void key(int code)
	{
		canvas.keyPressed(code);
		canvas.keyReleased(code);
	}

	/** The loop's ticks, each drawn as on the phone (some frames end when drawn). */
	static void ticks(int count)
	{
		// Created once at the screen size, then drawn into on every tick.
		if (screen == null)
			screen = javax.microedition.lcdui.Image.createImage(GraphicsUtil.screenWidth, GraphicsUtil.screenHeight);

		for (int i = 0; i < count; i++)
		{
			canvas.tick();
			canvas.paint(screen.getGraphics());
		}
	}

	static javax.microedition.lcdui.Image	screen;

	/** A private field of the program's, read for a test. */
	static Object object(Object owner, String name)
	{
		try
		{
			return field(owner, name).get(owner);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	static int get(Object owner, String name)
	{
		// The field must hold an int; any other type fails with ClassCastException.
		return ((Integer) object(owner, name)).intValue();
	}

	/** A private int field of the program's, set for a test. */
	static void set(Object owner, String name, int value)
	{
		try
		{
			field(owner, name).setInt(owner, value);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	private static java.lang.reflect.Field field(Object owner, String name) throws NoSuchFieldException
	{
		// getDeclaredField sees only fields declared in the object's own class, not inherited
		// ones; a miss surfaces as RuntimeException.
		java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	static void forget(String record)
	{
		try
		{
			// Deleting a store that does not exist throws; that is swallowed so a test starts
			// clean either way.
			RecordStore.deleteRecordStore(record);
		}
		catch (Exception e)
		{
			// nothing to forget
		}
	}
}
