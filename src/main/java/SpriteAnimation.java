/*
 * Plays a list of Bounds frames. Constructors build the list from a default frame, one Image, a
 * sprite-sheet grid or a given Bounds, and each addFrame or setFrames call recomputes frameBounds
 * as the union of all frame rectangles. advance(tick) moves frameIndex at most once per tick
 * value, after ticksPerFrame calls, following playMode: wrap to 0, bounce back and forth, or walk
 * an index sequence. draw then renders frames[frameIndex], and loop counting against maxLoops ends
 * playback.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteAnimation {
	private boolean enabled = false;

	static SpriteAnimation instance; // shared default animation, never cleared
	int[] bounds = new int[4];
	private static Bounds defaultFrame = new ColorFilter();

	private int frameIndex = 0;
	/**
	 * A value of -1 means no limit; zero or more caps the last frame advance may reach.
	 */
	private int frameLimit = -1;
	private int sequenceIndex = 0;
	private int[] sequence;
	boolean paused = false;
	private transient int loopCount = 0;

	private int ticksPerFrame = 1;

	private int playMode = 0;

	public static final int continuous = 0;
	public static final int pingPong = 1;
	public static final int sequenceMode = 2;

	/**
	 * 65535 means loop forever; advance only stops when maxLoops differs from it.
	 */
	private transient int maxLoops = 65535;
	/**
	 * State 3 steps forward and state 4 steps backward in ping-pong mode.
	 */
	private transient int pingPongState = 3;

	private transient int tickCount = 0;

	private transient boolean ready = true;

	SpriteAnimation parent = null;

	private Bounds[] frames = {};

	/**
	 * Keeps advance from stepping twice when called again with the same tick.
	 */
	private transient int lastTick;

	public static final int frameLoop = 127;
	public static final int across = 15;
	public static final int down = 16;

	private int[] frameBounds;

	private boolean running = true;

	static {
		// Static initializers run in textual order, so defaultFrame is already set when this
		// no-arg constructor runs.
		instance = new SpriteAnimation();
	}

	public SpriteAnimation() {
		this(defaultFrame);
	}

	public SpriteAnimation(Image image) {
		this(new ImageFrame(image));
	}

	public SpriteAnimation(Image image, int x, int y, int frameWidth,
	    int frameHeight, int count) {
		this(image, x, y, frameWidth, frameHeight, count, across, frameLoop);
	}

	public SpriteAnimation(Image image, int x, int y, int frameWidth, int frameHeight, int count, int direction, int wrap) {
		int startX = x;
		int startY = y;
		for (int i = 0; i < count; ++i) {
			// frameLoop turns wrapping off; otherwise every wrap frames start a new row or column,
			// e.g. across, wrap 3, width 16 from x 0 gives x 0, 16, 32, then x 0 one frameHeight
			// lower.
			if (wrap != frameLoop) {
				if (i > 0 && i % wrap == 0) {
					switch (direction) {
						case across:
							x = startX;
							y += frameHeight;
							break;
						case down:
							y = startY;
							x += frameWidth;
							break;
					}
				}
			}

			int[] holder = GraphicsUtil.getRegion(x, y, frameWidth, frameHeight);

			addFrame(new ImageFrame(0, 0, image, holder, null));

			switch (direction) {
				case across:
					x += frameWidth;
					break;
				case down:
					y += frameHeight;
					break;
			}
		}
	}

	public SpriteAnimation(Bounds frame) {
		this.addFrame(frame);

		computeBounds();

		this.updateBounds();
	}

	/**
	 * Leaves the frame list empty, so frameBounds becomes all zeros.
	 */
	public SpriteAnimation(boolean b) {
		computeBounds();
	}

	public final boolean draw(Graphics g, int x, int y) {

		// 65535 marks an animation that has finished its loops
		if (frameIndex == 65535) {
			return false;
		}

		// Not drawing still reports the animation as alive.
		if (!ready) {
			return true;
		}

		Bounds frame = frames[frameIndex];

		return frame.draw(g, x, y);
	}

	public final void pause() {
		paused = true;
	}

	public final Bounds getFrame(int index) {
		return frames[index];
	}

	public final void resume() {
		paused = false;
	}

	public final void setPlayMode(int mode) {
		playMode = mode;
	}

	public final int getFrameIndex() {
		return frameIndex;
	}

	public final Bounds getCurrentFrame() {
		if (frames == null || frameIndex >= frames.length || frameIndex < 0) {
			return null;
		}
		return frames[frameIndex];
	}

	public final Bounds findFrame(int index) {
		if (frames == null || index >= frames.length || index < 0) {
			return null;
		}
		return frames[index];
	}

	public final void limitFrames(int count) {
		// Counts past the last index are ignored; a negative count is stored and makes advance use
		// the full frame list.
		if (count <= frames.length - 1) {
			frameLimit = count;
		}
	}

	public final void setFrameIndex(int index) {
		// An out-of-range index is ignored, but the tick counter still restarts.
		if (index >= 0 && index <= frames.length - 1) {
			frameIndex = index;
		}
		this.tickCount = 0;
	}

	public final void addFrame(Bounds frame) {
		Bounds[] holder = new Bounds[this.frames.length + 1];
		System.arraycopy(this.frames, 0, holder, 0, this.frames.length);
		holder[this.frames.length] = frame;
		this.frames = holder;
		this.refresh();
	}

	private final void refresh() {
		this.computeBounds();
		this.updateBounds();

		// One frame pauses and more than one unpauses, overriding any earlier pause or resume.
		if (this.frames.length == 1) {
			this.paused = true;
		} else {
			this.paused = false;
		}
	}

	public final void reset() {
		this.frameIndex = 0;
		this.sequenceIndex = 0;
		this.loopCount = 0;
		this.pingPongState = 3;
		this.running = true;
	}

	public final void setParent(SpriteAnimation parent) {
		this.parent = parent;
	}

	final boolean advance(int tick) {
		if (GraphicsUtil.gameState != 0 || lastTick == tick) {
			return running;
		}

		this.lastTick = tick;

		// With ticksPerFrame 3, two calls return early and the third steps the frame.
		if (++this.tickCount < this.ticksPerFrame) {
			return true;
		}
		this.tickCount = 0;

		int last = this.frames.length - 1;
		int first = 0;

		if (frameLimit >= 0) {
			last = frameLimit;
		}

		switch (this.playMode) {
			case continuous:
				// E.g. 4 frames and maxLoops 2: the second wrap from 3 to 0 parks the index and
				// stops.
				if (++this.frameIndex > last) {
					this.frameIndex = first;

					if ((++this.loopCount >= this.maxLoops)
					    && (this.maxLoops != 65535)) {
						this.frameIndex = 65535;

						running = false;
						return false;
					}
				}
				break;
			case pingPong:
				switch (this.pingPongState) {
					case 3:
						// With 4 frames the order is 0,1,2,3,2,1,0,1; the clamp keeps 1- or
						// 2-frame lists from going below 0.
						if (this.frameIndex >= last) {
							this.frameIndex = last - 1 > 0
							    ? last - 1
							    : 0;
							this.pingPongState = 4;
							break;
						}
						this.frameIndex += 1;
						break;
					case 4:
						if (this.frameIndex <= first) {
							// Lists of two or more frames turn back to 1; a single frame stays at
							// 0, and each turn here counts one loop.
							this.frameIndex = last + 1 >= 2 ? 1 : 0;

							this.pingPongState = 3;

							if ((++this.loopCount >= this.maxLoops)
							    && (this.maxLoops != 65535)) {
								this.frameIndex = 65535;

								running = false;
								return false;
							}
							break;
						}

						this.frameIndex -= 1;
						break;
				}

				break;
			case sequenceMode:
				// setSequence leaves sequenceIndex at -1, so the first step lands on entry 0;
				// entries must be valid frame indexes for draw.
				if (++this.sequenceIndex >= this.sequence.length) {
					this.sequenceIndex = 0;
					if ((++this.loopCount >= this.maxLoops)
					    && (this.maxLoops != 65535)) {
						this.frameIndex = 65535;

						running = false;
						return false;
					}
				}
				this.frameIndex = this.sequence[this.sequenceIndex];
				break;
		}
		return true;
	}

	public final Bounds[] getFrames() {
		return frames;
	}

	public final void setFrames(Bounds[] frames) {
		this.frameIndex = 0;
		// Resetting first keeps the index valid for any non-empty new array.
		this.frames = frames;
		this.refresh();
	}

	public final void setMaxLoops(int maxLoops) {
		this.maxLoops = maxLoops;
		this.loopCount = 0;
		// An index out of range, such as a finished animation's 65535, restarts at 0 moving
		// forward.
		if (this.frameIndex > this.frames.length - 1 || this.frameIndex < 0) {
			this.pingPongState = 3;
			this.frameIndex = 0;
		}
		// Undoes the pause refresh puts on a single-frame list.
		if (this.frames.length == 1) {
			this.paused = false;
		}
	}

	public final void setSequence(int[] sequence) {
		this.sequence = sequence;
		this.sequenceIndex = -1;
		this.playMode = sequenceMode;
		this.frameIndex = sequence[0];
	}

	public final void setTicksPerFrame(int ticks) {
		this.ticksPerFrame = ticks;
	}

	public final void setPingPongState(int state) {
		this.pingPongState = state;
	}

	public final int getTicksPerFrame() {
		return this.ticksPerFrame;
	}

	public final void setBounds(int[] newBounds) {
		System.arraycopy(newBounds, 0, bounds, 0, 4);
	}

	public final void updateBounds() {
		// Zero width and height mark bounds as unset, so only then is it filled from frameBounds;
		// a non-empty setBounds value survives frame changes.
		if (this.bounds[2] == 0 && this.bounds[3] == 0) {
			int[] holder = this.getFrameBounds();
			System.arraycopy(holder, 0, this.bounds, 0, 4);
		}
	}

	public final int[] getFrameBounds() {
		if (frameBounds == null) {
			return null;
		}
		return frameBounds;
	}

	public final void setFrameBounds(int[] fb) {
		// Copies into the array computeBounds allocated instead of keeping fb.
		frameBounds[0] = fb[0];
		frameBounds[1] = fb[1];
		frameBounds[2] = fb[2];
		frameBounds[3] = fb[3];
	}

	public final void recalculate() {
		this.computeBounds();
	}

	/**
	 * Union example: frames (0,0,10,10) and (-5,2,10,20) give x -5, width 15, y 0, height 22.
	 */
	private final void computeBounds() {
		if (frameBounds == null) {
			frameBounds = new int[4];
		}

		if (frames.length == 0) {
			this.frameBounds[0] = 0;
			this.frameBounds[1] = 0;
			this.frameBounds[2] = 0;
			this.frameBounds[3] = 0;
			return;
		}

		Bounds frame = frames[0];

		int[] fb = frame.getBounds();

		// With no bounds on the first frame, the previous union is kept.
		if (fb == null) {
			return;
		}

		this.frameBounds[0] = fb[0];
		this.frameBounds[1] = fb[1];
		this.frameBounds[2] = fb[2];
		this.frameBounds[3] = fb[3];

		for (int i = 1; i < frames.length; ++i) {
			frame = frames[i];
			int[] f_bounds = frame.getBounds();

			if (f_bounds[0] < this.frameBounds[0]) {
				this.frameBounds[2] += this.frameBounds[0] - f_bounds[0];
				this.frameBounds[0] = f_bounds[0];
			}

			if (f_bounds[1] < this.frameBounds[1]) {
				this.frameBounds[3] += this.frameBounds[1] - f_bounds[1];
				this.frameBounds[1] = f_bounds[1];
			}

			if (f_bounds[0] + f_bounds[2] - this.frameBounds[0] > this.frameBounds[2]) {
				this.frameBounds[2] = f_bounds[0] + f_bounds[2]
				    - this.frameBounds[0];
			}

			if (f_bounds[1] + f_bounds[3] - this.frameBounds[1] > this.frameBounds[3]) {
				this.frameBounds[3] = f_bounds[1] + f_bounds[3]
				    - this.frameBounds[1];
			}
		}
	}

	public final void clear() {
		if (this == instance) {
			return; // the shared instance is never cleared
		}

		// Nulls slots of the current array, which callers of setFrames or getFrames may also hold.
		for (int i = 0; i < frames.length; ++i) {
			frames[i] = null;
		}

		frames = new Bounds[0];

		this.computeBounds();
		this.refresh();
	}

	public final SpriteAnimation copy() {
		SpriteAnimation copy = new SpriteAnimation();

		// Only the array is copied; both animations share the same Bounds objects.
		Bounds[] frames = new Bounds[this.frames.length];
		System.arraycopy(this.frames, 0, frames, 0, frames.length);
		copy.setFrames(frames);

		copy.ticksPerFrame = this.ticksPerFrame;
		copy.playMode = this.playMode;
		copy.setMaxLoops(this.maxLoops);
		copy.parent = this.parent;
		// A finished index of 65535 is out of range and ignored, so the copy starts at 0.
		copy.setFrameIndex(this.frameIndex);
		copy.setBounds(this.bounds);

		if (this.sequence != null) {
			// setSequence then resets the copy to the start of the sequence.
			copy.setSequence(this.sequence);
		}

		// Set last, since setFrames and setMaxLoops change paused.
		if (this.paused) {
			copy.paused = true;
		} else {
			copy.paused = false;
		}

		return copy;
	}
}
