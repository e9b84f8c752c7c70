/**
 * A full-screen group the canvas runs: it gets the keys and a tick of its own
 * (updateAnimation), and the hooks the canvas calls when a game is entered,
 * left, paused or backed out of.
 */
public abstract class Screen extends Group
{
	public Screen(int width, int height)
	{
		super(0, 0, width, height);
	}

	public boolean updateAnimation()
	{
		return true;
	}

	public void onKeyDown(int keyCode)
	{
	}

	public void onKeyReleased(int keyCode)
	{
	}

	// onResume: the game is entered
	public abstract void onResume();

	// onPause: the game is left
	public void onPause()
	{
	}

	// handleBack: the back key was pressed while the game runs
	public boolean handleBack()
	{
		return false;
	}

	public int getScore()
	{
		return 0;
	}

	// setBusy: paused (true) or running (false)
	public void setBusy(boolean busy)
	{
	}

	// isReady: no dialog of the screen's own waits for keys
	public boolean isReady()
	{
		return true;
	}
}
