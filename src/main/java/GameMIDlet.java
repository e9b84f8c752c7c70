import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the program: the theme menu on the phone's display.
 */
public final class GameMIDlet extends MIDlet
{
	protected void startApp()
	{
		if (GraphicsUtil.midlet == null)
		{
			GraphicsUtil.midlet = this;
			Display.getDisplay(this).setCurrent(new ThemeMenu());
		}
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp(boolean unconditional)
	{
	}
}
