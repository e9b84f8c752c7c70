/**
 * Behavior's horizontal sibling: x speed (10220220) slowed by the drag
 * (21100211) each tick.
 */
public final class Wobble extends Behavior
{
	public Wobble(Sprite target)
	{
		super(target, 15);
	}
}
