/**
 * Contract for a scene: resetting, events, spawning and removing sprites, viewport rectangle.
 */
public interface Scene
{
	// processing
	void reset();

	void onEvent(int event);

	boolean handleEvent(int event, Sprite effect);

	// sprites
	Sprite spawn(int xOrigin, int yOrigin, int id);

	void remove(Sprite sprite);

	// viewport
	int[] getRect();
}
