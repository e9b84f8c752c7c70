import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The host figure beside a game: it hops when something happens.
 */
public final class Host extends Sprite
{
	/** Hosts are shown while a game with hosts runs. */
	public static boolean	active;

	private int				hop;

	public Host(Image image)
	{
		super(new SpriteAnimation(image));
	}

	public void setStage(Image image)
	{
		setStage(new SpriteAnimation(image));
	}

	public void deactivate()
	{
		hide();
	}

	// animate: a short hop, up and down again
	public void animate()
	{
		if (hop == 0)
			hop = 6;
	}

	public boolean canUpdate()
	{
		if (hop > 0)
			position[1] += hop-- > 3 ? -2 : 2;

		return true;
	}

	public boolean draw(int x, int y, Graphics g)
	{
		return !active || super.draw(x, y, g);
	}
}
