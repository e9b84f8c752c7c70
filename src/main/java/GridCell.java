/**
 * Draws an unfilled rectangle outline in the palette color and registers the cell on scene layer
 * 40; the group is one pixel wider and taller than the outline. relayout resets the scene's
 * listeners and combo count, then adds two node sprites at the top-right and bottom-left corners.
 * Each node eases toward the cell's center, reports to the scene as its listener, and carries the
 * cell as userData.
 */
public final class GridCell extends Group {
	private SliceGame scene;

	private int left;
	private int top;
	private int width;
	private int height;

	public GridCell(SliceGame scene, int left, int top, int width, int height) {
		super(left, top, width + 1, height + 1);

		this.scene = scene;

		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;

		ColorFilter filter = new ColorFilter(left, top, width, height);
		filter.filled = false;
		filter.setColor(SliceGame.colorPalette);

		Sprite sprite = new Sprite(new SpriteAnimation(filter));
		this.add(sprite);

		this.scene.addToLayer(this, 40);
	}

	public final void relayout() {
		// Listeners registered earlier are dropped before the two new nodes are added.
		this.scene.clearListeners();
		this.scene.comboCount = 0;
		this.addNode(left + width, top);
		this.addNode(left, top + height);
	}

	private final void addNode(int x, int y) {
		Sprite sprite = new Sprite();
		sprite.position[0] = x;
		sprite.position[1] = y;

		EaseMover mover = new EaseMover(sprite);
		mover.setProperty(10220220, SliceGame.halfSize);
		// The target is the cell midpoint by integer division, e.g. left 10, width 21 gives 20.
		mover.setProperty(201211211, (left + width/2));
		mover.setProperty(201211212, (top + height/2));
		mover.setProperty(4, 9);
		sprite.setYEffect(mover);

		sprite.listener = this.scene;
		sprite.timers[2] = 2;
		this.add(sprite);
		this.scene.addListener(sprite);
		// userData lets the scene map a node back to the cell that created it.
		sprite.userData = this;
		sprite.position[0] = x;
		sprite.position[1] = y;
	}
}
