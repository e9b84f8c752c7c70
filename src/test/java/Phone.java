import javax.microedition.midlet.MIDlet;

/** Test helper: brings up MicroEmulator's headless device once, so that fonts and images work. */
public class Phone extends MIDlet
{
	private static boolean	started;

	public static synchronized void start()
	{
		if (!started)
		{
			System.setProperty("java.awt.headless", "true");
			org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "Phone" });
			started = true;
		}
	}

	protected void startApp()
	{
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp(boolean unconditional)
	{
	}
}
