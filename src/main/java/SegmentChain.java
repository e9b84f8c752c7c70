/*
 * Draws a chain of line segments with a fading trail of earlier frames, animated by phase
 * oscillation, spinning and an outward wave. segments keeps the untransformed geometry. Each draw
 * rebuilds baseSegments from it as needed, applying phase, then rotation, then the wave shift. It
 * then writes their integer endpoints plus tx/ty into trail slot 0, paints every slot oldest first
 * in its own color and ages the slots by one. Once setTargetColor's fade ends, the trail drains
 * and draw returns false, and bounds are recomputed lazily from baseSegments.
 */
import javax.microedition.lcdui.Graphics;

public final class SegmentChain implements Bounds
{

	//	colors
	private int colors[][] = new int[1][3];
	/**
	 * The constructors' setCurrentColor call replaces this shared default with a copy, so the
	 * per-frame writes in draw never touch GraphicsUtil.LINE_COLOR.
	 */
	private int current[] = GraphicsUtil.LINE_COLOR;
	private int reference[] = GraphicsUtil.FADE_COLOR;
	/**
	 * Fixed-point copy of current used while fading; it keeps the fractional progress that the
	 * rounded ints in current lose between frames.
	 */
	private long cf[] = {FixedMath.fromInt(current[0]), FixedMath.fromInt(current[1]), FixedMath.fromInt(5L)};
	private long delta[] = {FixedMath.fromInt(5L), FixedMath.fromInt(5L), FixedMath.fromInt(5L)};
	private long stepDelta[] = {FixedMath.fromInt(5L), FixedMath.fromInt(5L), FixedMath.fromInt(5L)};
	/**
	 * -1 means no fade, a positive value counts remaining fade frames, and 0 makes draw stop
	 * taking snapshots so the trail drains.
	 */
	private int steps = -1;

	//	segments
	private int trail[][][];	//	trail[index][vertex][xy]
	/**
	 * Untransformed geometry; baseSegments holds the copies that draw transforms and that drawing
	 * and bounds read.
	 */
	private Config2 segments[];
	private Config2 baseSegments[];
	private int bounds[];
	private long boundsFixed[];
	private boolean boundsDirty;

	//	base position
	private boolean shifted = false;
	/**
	 * shifted means a phase is in effect, changed that baseSegments has not yet received it.
	 */
	private boolean changed = false;

	//	oscillation
	private boolean oscillating = false;
	private long phase = Config2.UNSET;
	private long minPhase = Config2.UNSET;
	private long maxPhase = Config2.UNSET;
	private long phaseStep = Config2.UNSET;

	//	animation
	private boolean waving = false;
	private long speed;
	private long acceleration;
	private long time;
	/**
	 * Per-segment unit direction from the origin to the segment's midpoint, set by startWave.
	 */
	private long offsets[][];

	//	rotation
	private boolean turning = false;
	private boolean turned = false;
	private boolean spinning = false;
	private int angle = 0;
	private int minAngle = 0;
	private int maxAngle = 0;
	private int angleStep = 0;

	private boolean enabled = false;


	//	sine table
	private static long sineTable[] = new long[91];
	static {
		// Sines of whole degrees 0 to 89; entry 90 is set to exactly one rather than computed.
		for(int i = 0; i < 90; i++) {
			long rad = FixedMath.fromInt(i);
			sineTable[i] = FixedMath.sin(Config2.toRadians(rad));
		}
		sineTable[90] = FixedMath.fromInt(1);
	}
	/**
	 * deg must lie in 0 to 359: 90..179 reads 180 - deg, 180..269 negates deg - 180, 270..359
	 * negates 360 - deg, e.g. 300 gives -table[60].
	 */
	private static long sineAt(int deg) {
		if(deg < 90) {
			return sineTable[deg];
		} else if(deg < 180) {
			return sineTable[90 - (deg - 90)];
		} else if(deg < 270) {
			return 0L - sineTable[deg - 180];
		} else {
			return 0L - sineTable[90 - ((deg - 180) - 90)];
		}
	}


	//	construction
	public SegmentChain(int pt[][])
	{
		// n points give n - 1 connected segments; slot 0 holds two vertices per segment, since the
		// shift binds looser than the minus.
		segments = new Config2[pt.length - 1];
		baseSegments = new Config2[pt.length - 1];
		trail = new int[1][(pt.length - 1 << 1)][2];
		bounds = new int[4];
		boundsFixed = new long[4];

		for(int i = 0; i < (pt.length - 1); i++) {
			// Separate objects, so transforming a base segment never moves the untransformed one.
			segments[i] = new Config2(pt[i][0], pt[i][1], pt[i + 1][0], pt[i + 1][1]);
			baseSegments[i] = new Config2(pt[i][0], pt[i][1], pt[i + 1][0], pt[i + 1][1]);
		}
		setCurrentColor(current);
		setDelta(delta);
		updateTrail(0, 0);
		boundsDirty = true;
	}
	public SegmentChain(long pt[][])
	{
		segments = new Config2[pt.length - 1];
		baseSegments = new Config2[pt.length - 1];
		trail = new int[1][(pt.length - 1 << 1)][2];
		bounds = new int[4];
		boundsFixed = new long[4];

		for(int i = 0; i < (pt.length - 1); i++) {
			segments[i] = new Config2();
			segments[i].setStart(pt[i][0], pt[i][1]);
			segments[i].setVector(pt[i + 1][0] - pt[i][0], pt[i + 1][1] - pt[i][1]);
			baseSegments[i] = new Config2();
			baseSegments[i].setStart(pt[i][0], pt[i][1]);
			baseSegments[i].setVector(pt[i + 1][0] - pt[i][0], pt[i + 1][1] - pt[i][1]);
		}
		setCurrentColor(current);
		setDelta(delta);
		updateTrail(0, 0);
		boundsDirty = true;
	}
	private SegmentChain(Config2 sec[])
	{
		segments = new Config2[sec.length];
		baseSegments = new Config2[sec.length];
		trail = new int[1][(sec.length << 1)][2];
		bounds = new int[4];
		boundsFixed = new long[4];

		for(int i = 0; i < sec.length; i++) {
			// The passed objects become the untransformed segments, while baseSegments get fresh
			// copies built from their endpoints.
			segments[i] = sec[i];
			baseSegments[i] = new Config2(sec[i].getStart()[0], sec[i].getStart()[1], sec[i].getEnd()[0], sec[i].getEnd()[1]);
		}
		setCurrentColor(current);
		setDelta(delta);
		updateTrail(0, 0);
		boundsDirty = true;
	}
	/**
	 * Each consecutive pair of points becomes one independent segment, so ll must hold an even
	 * number of points.
	 */
	public static SegmentChain fromEndpoints(long ll[][])
	{
		Config2 sec[] = new Config2[ll.length / 2];
		for(int i = 0; i < ll.length; i += 2) {
			sec[i / 2] = new Config2();
			sec[i / 2].setStart(ll[i][0], ll[i][1]);
			sec[i / 2].setVector(ll[i + 1][0] - ll[i][0], ll[i + 1][1] - ll[i][1]);
		}
		return new SegmentChain(sec);
	}

	//	coloring
	public final void setCurrentColor(int rgb[])
	{
		// Also resets cf, so step fading continues from this color.
		current = new int[] {rgb[0], rgb[1], rgb[2]};
		cf[0] = FixedMath.fromInt(rgb[0]);
		cf[1] = FixedMath.fromInt(rgb[1]);
		cf[2] = FixedMath.fromInt(rgb[2]);
		computeColors();
	}
	public final void setReference(int rgb[])
	{
		reference = rgb;
		// Spreads the gap to reference over trail.length + 1 slots: current 200, reference 0 and
		// three slots give delta 50 and colors 200, 150, 100.
		delta[0] = FixedMath.div(FixedMath.fromInt(current[0] - rgb[0]), FixedMath.fromInt(trail.length + 1));
		delta[1] = FixedMath.div(FixedMath.fromInt(current[1] - rgb[1]), FixedMath.fromInt(trail.length + 1));
		delta[2] = FixedMath.div(FixedMath.fromInt(current[2] - rgb[2]), FixedMath.fromInt(trail.length + 1));
		setDelta(delta);
	}
	public final void setTargetColor(int rgb[], int steps)
	{
		// Spreads current minus target over steps + 1 frames, e.g. 255 to 0 over 4 steps subtracts
		// 51 per frame while steps is positive.
		stepDelta[0] = FixedMath.div(FixedMath.fromInt(current[0] - rgb[0]), FixedMath.fromInt(steps + 1));
		stepDelta[1] = FixedMath.div(FixedMath.fromInt(current[1] - rgb[1]), FixedMath.fromInt(steps + 1));
		stepDelta[2] = FixedMath.div(FixedMath.fromInt(current[2] - rgb[2]), FixedMath.fromInt(steps + 1));
		this.steps = steps;
	}
	private final void setDelta(long ld[])
	{
		delta = ld;
		computeColors();
	}
	private final void computeColors()
	{
		// Slot 0 gets current exactly; each older slot subtracts delta once more.
		long c[] = {FixedMath.fromInt(current[0]), FixedMath.fromInt(current[1]), FixedMath.fromInt(current[2])};
		for(int i = 0; i < colors.length; i++) {
			colors[i][0] = (int)FixedMath.toInt(c[0]);
			colors[i][1] = (int)FixedMath.toInt(c[1]);
			colors[i][2] = (int)FixedMath.toInt(c[2]);
			c = subtractClamped(c, delta);
		}
	}
	/**
	 * Returns a new array, with each channel clamped to the fixed-point range 0..255.
	 */
	private static long[] subtractClamped(long a[], long b[])
	{
		long c[] = new long[3];
		long max = FixedMath.fromInt(255);
		for(int i = 0; i < 3; i++) {
			c[i] = a[i] - b[i];
			if(c[i] < 0) { c[i] = 0; }
			if(c[i] > max) { c[i] = max; }
		}
		return c;
	}


	//	life-span
	public final void setTrailLength(int tl)
	{
		if(tl <= 0) {
			trail = new int[1][][];	//	one empty slot: nothing is drawn
			return;
		}
		// Keeps the newest snapshots by reference; added slots start zeroed.
		int t[][][] = new int[tl][baseSegments.length << 1][2];
		System.arraycopy(trail, 0, t, 0, Math.min(trail.length, tl));
		trail = t;
		colors = new int[tl][3];
		computeColors();
	}


	//	spinning
	//	the arguments are ignored; the spin always runs unbounded at 10 degrees per frame
	public final void startSpin(int speed, int minAngle, int maxAngle)
	{
		// Leaving minAngle equal to maxAngle disables the bounce check in draw.
		spinning = true;
		this.minAngle = 0;
		this.maxAngle = 0;
		this.angleStep = 10;
	}


	//	placement
	public final void setPhase(long p)
	{
		// A neutral phase without oscillation stops draw from rebuilding for the phase; any other
		// value is reapplied on the next draw.
		if(p == GraphicsUtil.NEUTRAL_PHASE && !oscillating) { shifted = false; changed = false; phase = p; return; }
		changed = true;
		shifted = true;
		phase = p;
	}
	public final void setOscillation(long min, long max, long step)
	{
		// A zero step only turns oscillation off; range and phase keep their values.
		if(step == 0) { oscillating = false; return; }
		oscillating = true;
		minPhase = min;
		maxPhase = max;
		phaseStep = step; 
	}


	//	animation
	public final void startWave(long ws, long wa)
	{
		speed = ws;
		acceleration = wa;
		time = 0L;
		offsets = new long[baseSegments.length][2];
		waving = true;

		for(int i = 0; i < offsets.length; i++) {
			Config2 c = segments[i];
			long b[] = c.getVector();
			long d[] = c.getStart();
			// Midpoint of the untransformed segment, normalized below; a midpoint at the origin
			// gets no direction and never moves.
			offsets[i][0] = d[0] + b[0] / 2;
			offsets[i][1] = d[1] + b[1] / 2;
			long m = FixedMath.sqrt(FixedMath.mul(offsets[i][0], offsets[i][0]) + FixedMath.mul(offsets[i][1], offsets[i][1]));
			if(m > 0) {
				offsets[i][0] = FixedMath.div(offsets[i][0], m);
				offsets[i][1] = FixedMath.div(offsets[i][1], m);
			} else {
				offsets[i][0] = 0;
				offsets[i][1] = 0;
			}
		}
	}


	//	trail
	private final void updateTrail(int tx, int ty)
	{
		for(int i = 0; i < baseSegments.length; i++) {
			int c1[] = baseSegments[i].getStartInt();
			int c2[] = baseSegments[i].getEndInt();
			// Segment i's start and end go to slot 0 at indices 2i and 2i + 1.
			int si = i << 1;
			trail[0][si][0] = c1[0] + tx;
			trail[0][si][1] = c1[1] + ty;
			trail[0][si + 1][0] = c2[0] + tx;
			trail[0][si + 1][1] = c2[1] + ty;
		}
	}

	//	paint
	public final Config2[] getBaseSegments()
	{
		// Returns the live array, whose contents change on every transforming draw.
		return baseSegments;
	}
	public final boolean draw(Graphics g, int tx, int ty)
	{
		//	oscillation
		if(oscillating) {
			// With range 0..10, step 4 and phase 8, the next value 12 is clamped to 10 and the
			// step becomes -4.
			phase += phaseStep;
			if(phase <= minPhase) {
				phase = minPhase;
				phaseStep = 0 - phaseStep;
			} else if(phase >= maxPhase) {
				phase = maxPhase;
				phaseStep = 0 - phaseStep;
			}
			setPhase(phase); 
		}
		//	rotation
		if(spinning) {
			// last moves with angle through the wrap so the crossing tests compare like values:
			// 355 + 10 gives angle 5 and last -5.
			int last = angle;
			angle += angleStep;
			if(angle < 0) {
				last += 360;
				angle += 360;
			} else if(angle >= 360) {
				last -= 360;
				angle -= 360;
			}
			if(minAngle != maxAngle) {
				if(angle <= minAngle && last > minAngle) {
					angle = minAngle;
					angleStep = 0 - angleStep;
				} else if(angle >= maxAngle && last < maxAngle) {
					angle = maxAngle;
					angleStep = 0 - angleStep;
				}
			}
			turned = true;
			if(angle != 0 || spinning) {
				turning = true;
			} else {
				turning = false;
				turned = false;
			}
		}
		//	update
		if(shifted && (changed || turned)) {
			for(int i = 0; i < segments.length; i++) {
				baseSegments[i].copyFrom(segments[i]);
				if(phase != Config2.UNSET) {
					baseSegments[i].applyPhase(phase);
				}
			}
			boundsDirty = true;
		}
		if(turning && (turned || changed)) {
			long sn = sineAt(angle);
			// The cosine is the sine 90 degrees ahead, wrapped below 360, so angle 300 uses
			// sineAt(30).
			long cs = angle < 270 ? sineAt(angle + 90) : sineAt(angle - 270);
			for(int i = 0; i < segments.length; i++) {
				// Without a phase the base copy is refreshed first, so rotations do not pile up.
				if(!shifted) {
					baseSegments[i].copyFrom(segments[i]);
				}
				baseSegments[i].rotate(sn, cs);
			}
			boundsDirty = true;
		}
		if(waving) {
			// With speed s and acceleration a, time reads s, 2s + a, 3s + 3a; each start moves by
			// its direction times time.
			time += speed;
			speed += acceleration;
			for(int i = 0; i < segments.length; i++) {
				if(!shifted && !turning) {
					baseSegments[i].copyFrom(segments[i]);
				}
				long pd[] = baseSegments[i].getStart();
				baseSegments[i].setStart(pd[0] + FixedMath.mul(offsets[i][0], time), pd[1] + FixedMath.mul(offsets[i][1], time));
			}
			boundsDirty = true;
		}
		// Cleared so the phase and rotation stages rerun only after the next change.
		changed = false;
		turned = false;

		if(trail[0] != null) {
			updateTrail(tx, ty);
		}

		// Oldest slot first, so newer snapshots are painted over older ones; each vertex pair is
		// one line.
		for(int t = trail.length - 1; t >= 0; t--) {
			if(trail[t] == null) {
				continue;
			}
			int[] c = colors[t];
			int t2[][] = trail[t];
			g.setColor(c[0], c[1], c[2]);
			for(int a = 0; a < t2.length - 1; a += 2) {
				g.drawLine(t2[a][0], t2[a][1], t2[a + 1][0], t2[a + 1][1]);
			}
		}
		// Ages the trail from the back so each slot copies its predecessor's values before that is
		// overwritten; a null predecessor nulls the slot and is counted.
		int counted = 0;
		for(int t = trail.length - 1; t > 0; t--) {
			if(trail[t - 1] == null) {
				counted++;
				trail[t] = null; 
			} else {
				for(int i = 0; i < trail[t - 1].length; i++) {
					System.arraycopy(trail[t - 1][i], 0, trail[t][i], 0, 2);
				}
			}
		}
		// With one slot this is the first draw after slot 0 is cleared, with three slots the
		// second.
		if((counted == trail.length - 1) && (steps == 0)) {
			return false;
		}
		if(steps > 0) {
			cf = subtractClamped(cf, stepDelta);
			current[0] = (int)FixedMath.toInt(cf[0]);
			current[1] = (int)FixedMath.toInt(cf[1]);
			current[2] = (int)FixedMath.toInt(cf[2]);
			// Recomputes delta from the new current so the trail still spreads toward reference.
			setReference(reference);
			computeColors();
			steps--;
		} else if(steps == 0) {
			// Stops new snapshots; the null moves back one slot per draw until the check above
			// ends the chain.
			trail[0] = null;
		}
		return true;
	}


	//	bounds
	public final int[] getBounds()
	{
		// Returns the cached array itself, which each recompute overwrites.
		if(boundsDirty) {
			computeBounds();
		}
		return bounds;
	}
	public final long[] getBoundsFixed()
	{
		if(boundsDirty) {
			computeBounds();
		}
		return boundsFixed;
	}
	private final void computeBounds()
	{
		// Unions the x, y, width, height boxes of all base segments, so at least one is required:
		// (0,0,10,5) and (5,-2,10,4) give (0,-2,15,7); tx/ty are not included.
		System.arraycopy(baseSegments[0].getBoundsFixed(), 0, boundsFixed, 0, 4);
		for(int i = 1; i < baseSegments.length; i++) {
			long bm[] = baseSegments[i].getBoundsFixed();
			long x1 = boundsFixed[0] < bm[0] ? boundsFixed[0] : bm[0];
			long x2 = boundsFixed[0] + boundsFixed[2] > bm[0] + bm[2] ? boundsFixed[0] + boundsFixed[2] : bm[0] + bm[2];
			long y1 = boundsFixed[1] < bm[1] ? boundsFixed[1] : bm[1];
			long y2 = boundsFixed[1] + boundsFixed[3] > bm[1] + bm[3] ? boundsFixed[1] + boundsFixed[3] : bm[1] + bm[3];
			boundsFixed[0] = x1;
			boundsFixed[1] = y1;
			boundsFixed[2] = x2 - x1;
			boundsFixed[3] = y2 - y1;
		}
		bounds[0] = (int)FixedMath.toInt(boundsFixed[0]);
		bounds[1] = (int)FixedMath.toInt(boundsFixed[1]);
		bounds[2] = (int)FixedMath.toInt(boundsFixed[2]);
		bounds[3] = (int)FixedMath.toInt(boundsFixed[3]);
		boundsDirty = false;
	}

}
