/*
 * Unit tests of the sprite engine on its own. Effects move a Sprite and report bound events to a
 * listener, and the tests cover SpriteAnimation play modes, clamping and lifetime, Group depth
 * order and removal, NumberDisplay, text layout, SegmentChain and both fixed-point libraries.
 * Recorder logs listener calls and Frame logs draws, so most assertions compare short strings of
 * events, frame indexes or draw positions. tick feeds update consecutive counter bytes, as the
 * canvas does each tick.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class EngineTest
{
	/** Records the listener calls a sprite gets. */
	static class Recorder implements SpriteListener
	{
		/**
		 * Each call appends one space-separated token: the event code for onBounds, "timer" plus
		 * the id for onEvent, and "detach" for onDetach.
		 */
		StringBuffer	events	= new StringBuffer();

		public void onDetach(Sprite me)
		{
			events.append("detach ");
		}

		public boolean canMove(Sprite me)
		{
			return true;
		}

		public boolean canContinue(Sprite me)
		{
			return true;
		}

		public boolean onBounds(Sprite me, int axis, int event)
		{
			events.append(event).append(' ');
			return true;
		}

		public void onEvent(Sprite me, int id)
		{
			events.append("timer").append(id).append(' ');
		}
	}

	/** A frame that remembers where it was last drawn. */
	static class Frame implements Bounds
	{
		/**
		 * Static, so all frames share it; a test clears it before each draw it checks.
		 */
		static StringBuffer	drawn	= new StringBuffer();
		int					id;

		Frame(int id)
		{
			this.id = id;
		}

		public boolean draw(Graphics g, int x, int y)
		{
			drawn.append(id).append('@').append(x).append(' ');
			return true;
		}

		public int[] getBounds()
		{
			// Every frame is 5 by 8, which is why NumberDisplay's digits land 5 apart.
			return new int[] { 0, 0, 5, 8 };
		}
	}

	static SpriteAnimation frames(int count)
	{
		// Frame ids run 0 to count - 1, so getFrameIndex and the id agree.
		SpriteAnimation animation = new SpriteAnimation(new Frame(0));
		for (int i = 1; i < count; i++)
			animation.addFrame(new Frame(i));
		return animation;
	}

	static void tick(Sprite sprite, int from, int count)
	{
		for (int i = from; i < from + count; i++)
			sprite.update((byte) i);
	}

	@Test
	public void sliderReversesStopsAndWrapsAtItsLimits()
	{
		Sprite sprite = new Sprite(10, 0);
		Recorder recorder = new Recorder();
		sprite.listener = recorder;
		Slider slider = new Slider(sprite, 15);
		slider.setProperty(1, 0);
		slider.setProperty(0, 20);
		slider.setProperty(3, 5);
		sprite.setXEffect(slider);
		// Going by the asserts, 20 and 0 are the limits and 5 the step: attaching already moves 10
		// to 15, one tick reaches 20 (event 0), and four more go 15, 10, 5, 0 (event 1).
		assertEquals(15, sprite.position[0]);
		tick(sprite, 1, 1);
		assertEquals(20, sprite.position[0]);
		assertEquals("0 ", recorder.events.toString());
		tick(sprite, 2, 4);
		assertEquals(0, sprite.position[0]);
		assertEquals("0 1 ", recorder.events.toString());

		Sprite stopper = new Sprite(10, 0);
		stopper.listener = recorder = new Recorder();
		slider = new Slider(stopper, 15);
		slider.setProperty(0, 20);
		slider.setProperty(3, 6);
		// Step 6 from 10 gives 16, then 20 at the limit with event 9, and the third tick stays at
		// 20.
		slider.setProperty(10220222, 0);
		slider.setProperty(4, 9);
		stopper.setXEffect(slider);
		tick(stopper, 1, 3);
		assertEquals(20, stopper.position[0]);
		assertEquals("9 ", recorder.events.toString());

		Sprite wrapper = new Sprite(18, 0);
		wrapper.listener = recorder = new Recorder();
		slider = new Slider(wrapper, 15);
		slider.setProperty(1, 0);
		slider.setProperty(0, 20);
		slider.setProperty(3, 5);
		slider.setProperty(10220222, 0);
		slider.setProperty(4, 7);
		wrapper.setXEffect(slider);
		// From 18, a step of 5 passes 20 and comes back in at 3 (23 - 20), reporting event 7 as it
		// is attached.
		assertEquals(3, wrapper.position[0]);
		assertEquals("7 ", recorder.events.toString());
	}

	@Test
	public void oscillatorSwingsAroundItsCentre()
	{
		Sprite sprite = new Sprite(0, 50);
		Recorder recorder = new Recorder();
		sprite.listener = recorder;
		Oscillator oscillator = new Oscillator(sprite, 16);
		oscillator.setProperty(1022022, GraphicsUtil.toFixed(10));
		oscillator.setProperty(10220220, GraphicsUtil.toFixed(90));
		// Before any advance the sprite sits at 60, 10 above its centre of 50.
		assertEquals(60, sprite.position[1]);
		// One full swing between 40 and 60 around 50.
		int[] expected = { 60, 50, 40, 50, 60 };
		for (int i = 0; i < expected.length; i++)
		{
			oscillator.advance();
			assertEquals(expected[i], sprite.position[1]);
		}
		assertEquals("703031 1 ", recorder.events.toString());
	}

	@Test
	public void easeMoverArrivesAndStops()
	{
		Sprite sprite = new Sprite(0, 0);
		Recorder recorder = new Recorder();
		sprite.listener = recorder;
		EaseMover mover = new EaseMover(sprite);
		mover.setProperty(201211211, 30);
		mover.setProperty(201211212, 40);
		sprite.setYEffect(mover);
		tick(sprite, 1, 20);
		assertEquals(30, sprite.position[0]);
		assertEquals(40, sprite.position[1]);
		// After 20 ticks the sprite is on its target (30, 40), property 2 reads 9, and event 9
		// came only once.
		assertEquals(9, mover.getProperty(2));
		assertEquals("9 ", recorder.events.toString());
	}

	@Test
	public void behaviorFallsBouncesAndRestsOnItsFloor()
	{
		Sprite sprite = new Sprite(0, 0);
		Recorder recorder = new Recorder();
		sprite.listener = recorder;
		Behavior behavior = new Behavior(sprite);
		behavior.setProperty(21100210, GraphicsUtil.FIXED_ONE);
		behavior.setProperty(21100213, GraphicsUtil.toFixed(20));
		behavior.setProperty(21100214, 1);
		sprite.setYEffect(behavior);
		int lowest = 0;
		for (int i = 1; i < 40; i++)
		{
			sprite.update((byte) i);
			lowest = Math.max(lowest, sprite.position[1]);
		}
		// Over 39 ticks it never goes below the floor at 20 and ends resting on it, after events 8
		// and then 9.
		assertEquals(20, lowest);
		assertEquals(20, sprite.position[1]);
		assertEquals("8 9 ", recorder.events.toString());

		Sprite piece = new Sprite(0, 0);
		Wobble wobble = new Wobble(piece);
		wobble.setProperty(10220220, GraphicsUtil.toFixed(4));
		wobble.setProperty(21100211, GraphicsUtil.FIXED_ONE);
		piece.setXEffect(wobble);
		tick(piece, 1, 10);
		// Speed 4 loses one unit of drag before each move, so the steps are 3, 2, 1 and then
		// nothing.
		assertEquals(3 + 2 + 1, piece.position[0]);
	}

	@Test
	public void animationPlaysLoopsAndSwitchesToTheNext()
	{
		SpriteAnimation animation = frames(3);
		animation.setMaxLoops(2);
		StringBuffer seen = new StringBuffer();
		int tick = 1;
		while (animation.advance(tick++))
			seen.append(animation.getFrameIndex());
		// advance returns false when the last loop ends; the first advance already shows frame 1.
		assertEquals("12012", seen.toString());

		animation = frames(3);
		animation.setPlayMode(SpriteAnimation.pingPong);
		seen = new StringBuffer();
		for (int i = 1; i <= 6; i++)
		{
			animation.advance(i);
			seen.append(animation.getFrameIndex());
		}
		// Ping-pong plays back and forth: 1, 2, 1, 0, 1, 2.
		assertEquals("121012", seen.toString());

		animation = frames(5);
		animation.setPlayMode(SpriteAnimation.pingPong);
		animation.limitFrames(2);
		seen = new StringBuffer();
		for (int i = 1; i <= 6; i++)
		{
			animation.advance(i);
			seen.append(animation.getFrameIndex());
		}
		// limitFrames(2) makes five frames play like three.
		assertEquals("121012", seen.toString());
		// Clearing a copy must leave the original's current frame in place.
		animation.copy().clear();
		assertNotNull(animation.getCurrentFrame());

		animation = frames(3);
		animation.setSequence(new int[] { 2, 0, 1 });
		animation.setMaxLoops(1);
		seen = new StringBuffer();
		for (int i = 1; animation.advance(i); i++)
			seen.append(animation.getFrameIndex());
		// The sequence decides the order, and its first entry is the first frame shown.
		assertEquals("201", seen.toString());

		SpriteAnimation first = frames(2);
		SpriteAnimation next = frames(2);
		first.setMaxLoops(1);
		first.setParent(next);
		Sprite sprite = new Sprite(first);
		tick(sprite, 1, 2);
		// At the end of its loops an animation with a parent hands the sprite to it and the sprite
		// stays active; in the next case, without one, the sprite turns inactive.
		assertSame(next, sprite.stage);
		assertTrue(sprite.hasFlag(Sprite.Active));

		SpriteAnimation last = frames(2);
		last.setMaxLoops(1);
		Sprite ending = new Sprite(last);
		tick(ending, 1, 2);
		assertFalse(ending.hasFlag(Sprite.Active));
	}

	@Test
	public void spriteClampsWrapsOrLeavesAndLivesItsLifetime()
	{
		Sprite sprite = new Sprite(0, 105);
		sprite.setLimits(0, 0, 100, 100);
		sprite.setClampY((byte) 7);
		tick(sprite, 1, 1);
		// Limits are 0 to 100: mode 7 wraps 105 to 5, mode 9 clamps 130 to 100, and mode 19 at 101
		// makes update return false and clears Active.
		assertEquals(5, sprite.position[1]);

		sprite.setClampY((byte) 9);
		sprite.position[1] = 130;
		tick(sprite, 2, 1);
		assertEquals(100, sprite.position[1]);

		sprite.setClampY((byte) 19);
		sprite.position[1] = 101;
		assertFalse(sprite.update((byte) 3));
		assertFalse(sprite.hasFlag(Sprite.Active));

		Sprite mortal = new Sprite();
		Recorder recorder = new Recorder();
		mortal.listener = recorder;
		mortal.setLifetime((short) 3);
		assertTrue(mortal.update((byte) 1));
		assertTrue(mortal.update((byte) 2));
		// A lifetime of 3 ends on the third update, with onDetach called once.
		assertFalse(mortal.update((byte) 3));
		assertEquals("detach ", recorder.events.toString());

		mortal.setExtra(0, 5);
		mortal.setExtra(4, 9);
		assertEquals(5, mortal.getExtra(0));
		assertEquals(9, mortal.getExtra(4));
	}

	@Test
	public void groupDrawsByDepthAndDropsRemovedSprites()
	{
		Phone.start();
		Group group = new Group();
		ColorFilter red = new ColorFilter(0, 0, 4, 4);
		red.setColor(new int[] { 255, 0, 0 });
		ColorFilter blue = new ColorFilter(0, 0, 4, 4);
		blue.setColor(new int[] { 0, 0, 255 });
		Sprite top = new Sprite(new SpriteAnimation(red));
		Sprite bottom = new Sprite(new SpriteAnimation(blue));
		group.addToLayer(top, 5);
		group.addToLayer(bottom, 1);

		Image image = Image.createImage(4, 4);
		group.render(0, 0, image.getGraphics());
		int[] pixel = new int[1];
		image.getRGB(pixel, 0, 1, 1, 1, 1, 1);
		// Depth 5 is drawn after depth 1, so red covers blue.
		assertEquals(0xff0000, pixel[0] & 0xffffff);

		top.remove();
		// After remove, one update drops the sprite and keeps the other.
		group.update((byte) 1);
		assertEquals(1, group.children.size());
		assertSame(bottom, group.children.elementAt(0));
	}

	@Test
	public void numberDisplayDrawsItsDigits()
	{
		NumberDisplay display = new NumberDisplay(0, 0, 3, frames(10));
		display.setValue(1047);
		Frame.drawn.setLength(0);
		display.draw(0, 0, null);
		// A three-digit display of 1047 shows 0, 4, 7 at x 0, 5, 10; with hideLeadingZeros the 0
		// is skipped and 4 starts at x 0.
		assertEquals("0@0 4@5 7@10 ", Frame.drawn.toString());

		display.hideLeadingZeros = 1;
		Frame.drawn.setLength(0);
		display.draw(0, 0, null);
		assertEquals("4@0 7@5 ", Frame.drawn.toString());
	}

	@Test
	public void textIsMeasuredWrappedAndCased()
	{
		Phone.start();
		Fonts font = new Fonts("/caps.gfnt");
		PackedAttributes style = new PackedAttributes(0, 2, 32, 60);
		TextSprite text = new TextSprite(font, style, "wrap these words", null);
		int[] bounds = text.getBounds();
		assertTrue(bounds[2] > 0 && bounds[2] <= 60);
		assertEquals(0, bounds[1]);

		int lines = font.measure("WRAP THESE WORDS", style) > 0 ? font.lines.size() : 0;
		assertTrue(lines > 1);
		// Lines are font.height tall with 2 pixels between them, and the width is held to 60.
		assertEquals((lines - 1) * (2 + font.height) + font.height, bounds[3]);

		Image image = Image.createImage(80, 80);
		Graphics g = image.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, 80, 80);
		text.draw(g, 0, 0);
		int[] pixels = new int[80 * 80];
		image.getRGB(pixels, 0, 80, 0, 0, 80, 80);
		boolean inked = false;
		for (int i = 0; i < pixels.length; i++)
			inked |= (pixels[i] & 0xffffff) != 0;
		assertTrue(inked);

		// With this font the stored text is upper-cased; with a copy built with flags true, false
		// it is lower-cased.
		assertEquals("WRAP", Phone.object(new TextSprite(font, style, "wrap", null), "text"));
		Fonts lowerOnly = new Fonts(font.name, font.ascent, font.descent, 0, 0, 0, 0, 0, 0, 0, true, false, 0);
		assertEquals("wrap", Phone.object(new TextSprite(lowerOnly, style, "WRAP", null), "text"));

		Fonts plain = new Fonts("/none.gfnt");
		assertEquals(1, plain.measure("one line", new PackedAttributes(0, 0, 0, 0)) > 0 ? plain.lines.size() : 0);
	}

	@Test
	public void aChainKeepsItsTrailAndItsBoundsFollowItsGrowth()
	{
		Phone.start();
		Graphics g = Image.createImage(40, 40).getGraphics();
		SegmentChain chain = new SegmentChain(new int[][] { { 0, 0 }, { 10, 0 }, { 10, 10 } });
		chain.setTrailLength(4);
		chain.setTrailLength(2);
		chain.setPhase(GraphicsUtil.NEUTRAL_PHASE);
		chain.setOscillation(0, Long.MAX_VALUE, Config2.UNIT);
		// The points span 10 across before drawing; once drawn, the asserted width is 20. A trail
		// length of 0 must still draw.
		assertEquals(10, chain.getBounds()[2]);
		assertTrue(chain.draw(g, 0, 0));
		assertEquals(20, chain.getBounds()[2]);
		chain.setTrailLength(0);
		chain.draw(g, 0, 0);
	}

	@Test
	public void fixedPointArithmetic()
	{
		// FixedMath works in longs with 16 fraction bits: 1.5 is 3 << 15 and -1.25 is -(5 << 14).
		assertEquals(3L << 15, FixedMath.parse("1.5"));
		assertEquals(-(5L << 14), FixedMath.parse("-1.25"));
		assertEquals(FixedMath.fromInt(6), FixedMath.mul(FixedMath.fromInt(2), FixedMath.fromInt(3)));
		assertEquals(FixedMath.parse("0.5"), FixedMath.div(FixedMath.fromInt(1), FixedMath.fromInt(2)));
		assertEquals(FixedMath.fromInt(3), FixedMath.sqrt(FixedMath.fromInt(9)));
		assertEquals(2, FixedMath.toInt(FixedMath.parse("2.75")));
		assertEquals("-1.25", FixedMath.format(FixedMath.parse("-1.25")));

		assertEquals(GraphicsUtil.FIXED_ONE / 4, GraphicsUtil.parseFixed("0.25"));
		assertEquals(-GraphicsUtil.toFixed(5), GraphicsUtil.parseFixed("-5"));
		assertEquals(GraphicsUtil.toFixed(6), GraphicsUtil.fixedMul(GraphicsUtil.toFixed(2), GraphicsUtil.toFixed(3)));
		assertEquals(GraphicsUtil.FIXED_ONE / 2, GraphicsUtil.fixedDiv(GraphicsUtil.toFixed(1), GraphicsUtil.toFixed(2)));
		// 2.5 rounds up to 3, -90 wraps to 270, and sin gives one unit at 90, minus one at 270 and
		// 0 at 180.
		assertEquals(3, GraphicsUtil.roundFixed(GraphicsUtil.parseFixed("2.5")));
		assertEquals(GraphicsUtil.toFixed(270), GraphicsUtil.wrapAngle(GraphicsUtil.toFixed(-90)));
		assertEquals(GraphicsUtil.FIXED_ONE, GraphicsUtil.sin(GraphicsUtil.toFixed(90)));
		assertEquals(-GraphicsUtil.FIXED_ONE, GraphicsUtil.sin(GraphicsUtil.toFixed(270)));
		assertEquals(0, GraphicsUtil.sin(GraphicsUtil.toFixed(180)));
		assertEquals("007", GraphicsUtil.padNumber(7, 3));
	}
}
