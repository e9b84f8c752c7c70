/**
 * Sprite callbacks for detaching, movement and survival checks, bounds, timed events.
 */
public interface SpriteListener
{
	void onDetach(Sprite me);
	boolean canMove(Sprite me);
	boolean canContinue(Sprite me);
	boolean onBounds(Sprite me, int e, int a);
	void onEvent(Sprite me, int id);
}
