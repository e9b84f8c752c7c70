import javax.microedition.rms.RecordStore;

/**
 * Test helper: starts the program as the README does, on MicroEmulator's
 * headless device, in this JVM; the tests then press keys and tick the loop
 * themselves.
 */
public class Phone
{
	static ThemeMenu	canvas;

	public static synchronized ThemeMenu start()
	{
		if (canvas == null)
		{
			System.setProperty("java.awt.headless", "true");
			org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "GameMIDlet" });
			for (int i = 0; i < 100 && (GraphicsUtil.controller == null || GraphicsUtil.controller.getScreen() == null); i++)
				pause(50);
			canvas = (ThemeMenu) GraphicsUtil.controller;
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

	static void ticks(int count)
	{
		for (int i = 0; i < count; i++)
			canvas.tick();
	}

	static void forget(String record)
	{
		try
		{
			RecordStore.deleteRecordStore(record);
		}
		catch (Exception e)
		{
			// nothing to forget
		}
	}
}
