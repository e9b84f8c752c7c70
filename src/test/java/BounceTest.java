/*
 * Drives the Bounce game through the Phone harness. Each test enters it from the menu with no save
 * (play), then presses keys and advances ticks, reading and setting the game's private fields by
 * name through Phone. The tests check that FIRE launches the ball and breaks bricks, that the quit
 * dialog freezes the game until it is dismissed, brick hit counts, restoring a save, the next
 * level and the lost game, and Collidable's impact maths. Expected brick counts come from the
 * packed level file through bricksIn and entry.
 */
import static org.junit.Assert.*;

import java.io.IOException;
import java.util.Vector;

import org.junit.Test;

public class BounceTest
{
	/**
	 * LEFT_SOFT and RIGHT_SOFT are the codes that getGameAction maps to 15 and 17.
	 */
	static final int	FIRE	= -5, LEFT = -3, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	/** Bounce entered from the menu with no save, waiting for FIRE. */
	static BounceGame play()
	{
		// Clears any save so the game starts fresh; menu item 2 is the one the cast expects to be
		// Bounce.
		Phone.forget("save_Bounce");
		BounceGame game = (BounceGame) ProgramTest.choose(Phone.start(), 2);
		// The loop stops after 300 ticks, so a game that never reaches state 2 fails the assert
		// instead of hanging.
		for (int i = 0; i < 300 && game.state != 2; i++)
			Phone.ticks(1);
		assertEquals(2, game.state);
		return game;
	}

	static int bricksIn(String level)
	{
		int count = 0;
		// Each '0', '1' or '2' is one brick and every other character is skipped, so "-0\n11"
		// counts 3.
		for (int i = 0; i < level.length(); i++)
			count += "012".indexOf(level.charAt(i)) >= 0 ? 1 : 0;
		return count;
	}

	static String entry(int level) throws IOException
	{
		// The entry name is the level padded to three digits, so level 10 reads "010.txt".
		return new String(GameCanvas.readEntry(Resources.open("/levels_bounce.bin"), GraphicsUtil.padNumber(level, 3) + ".txt"));
	}

	/** The first brick in the grid whose hit count tag is the one given. */
	static Sprite brick(BounceGame game, int tag)
	{
		// Scans column by column and matches on timers[2], the value the tests use as the brick's
		// hit tag.
		Sprite[][] grid = (Sprite[][]) Phone.object(game, "brickGrid");
		for (int x = 0; x < grid.length; x++)
			for (int y = 0; y < grid[x].length; y++)
				if (grid[x][y] != null && grid[x][y].timers[2] == tag)
					return grid[x][y];
		return null;
	}

	static void hit(BounceGame game, Sprite brick)
	{
		// A one-unit collider aimed at the brick, passed to the collision callback with the first
		// ball, so a hit happens without the ball having to fly there.
		Collidable collider = new Collidable(0, 0, 1);
		collider.target = brick;
		game.onBallCollision((Agent) ((Vector) Phone.object(game, "balls")).elementAt(0), collider);
	}

	@Test
	public void fireLaunchesTheBallWhichBreaksBricksWhileThePaddleMoves() throws IOException
	{
		BounceGame game = play();
		int bricks = bricksIn(entry(0));
		assertEquals(bricks, Phone.get(game, "bricksLeft"));
		Phone.key(FIRE);
		assertEquals(0, game.state);
		// Up to 3000 ticks until a brick goes; FIRE is pressed again each time the game comes back
		// to state 2.
		for (int i = 0; i < 3000 && Phone.get(game, "bricksLeft") == bricks; i++)
		{
			Phone.ticks(1);
			if (game.state == 2)
				Phone.key(FIRE);
		}
		assertTrue(Phone.get(game, "bricksLeft") < bricks);
		assertTrue(game.getScore() > 0);

		RailSlider paddle = (RailSlider) game.getPaddles().elementAt(0);
		for (int i = 0; i < 4; i++)
			paddle.shrink();
		int x = paddle.position[0];
		// With the paddle shrunk four times, holding LEFT for three ticks must move it left.
		Phone.canvas.keyPressed(LEFT);
		Phone.ticks(3);
		Phone.canvas.keyReleased(LEFT);
		assertTrue(paddle.position[0] < x);

		// Opens a "level" dialog directly; after 20 ticks the game must have left state 23010800.
		game.createDialogWidget("level", (short) 0, 10);
		Phone.ticks(20);
		assertTrue("the dialog's pulse ends and gives the game back", game.getState() != 23010800);
	}

	@Test
	public void theQuitDialogHoldsTheGameUntilNoGoesOnOrYesLeaves()
	{
		BounceGame game = play();
		Phone.key(FIRE);
		Phone.ticks(2);
		Agent ball = (Agent) ((Vector) Phone.object(game, "balls")).elementAt(0);
		int x = ball.position[0], y = ball.position[1];
		int score = game.getScore(), lives = Phone.get(game, "lives"), bricks = Phone.get(game, "bricksLeft");

		// Opens the dialog; 300 ticks later the ball, lives and bricks are exactly as they were.
		Phone.key(LEFT_SOFT);
		Phone.ticks(300);
		assertEquals(23010805, game.state);
		assertEquals(x, ball.position[0]);
		assertEquals(y, ball.position[1]);
		assertEquals(lives, Phone.get(game, "lives"));
		assertEquals(bricks, Phone.get(game, "bricksLeft"));
		// Hiding and showing the canvas must not restart the game while the dialog is open.
		Phone.canvas.hideNotify();
		Phone.canvas.showNotify();
		Phone.ticks(5);
		assertEquals(y, ball.position[1]);

		// The second LEFT_SOFT dismisses the dialog: the score is kept and the ball moves again.
		Phone.key(LEFT_SOFT);
		assertEquals(score, game.getScore());
		Phone.ticks(2);
		assertTrue(ball.position[0] != x || ball.position[1] != y);

		Phone.key(LEFT_SOFT);
		// Leaving puts a non-Screen group on the canvas and gameState back to 0, so nothing stays
		// held.
		Phone.key(RIGHT_SOFT);
		assertFalse(Phone.canvas.getScreen() instanceof Screen);
		assertEquals(0, GraphicsUtil.gameState);
	}

	@Test
	public void bricksTakeOneToThreeHitsAndXNeverBreaks() throws Exception
	{
		BounceGame game = play();
		int bricks = Phone.get(game, "bricksLeft");
		Sprite strong = brick(game, 8);
		Agent ball = (Agent) ((Vector) Phone.object(game, "balls")).elementAt(0);
		ball.setMode(1);
		ball.setMode(0);
		// A hit takes tag 8 down to 7; after three hits the brick is gone and one fewer is
		// counted.
		hit(game, strong);
		assertEquals(7, strong.timers[2]);
		hit(game, strong);
		hit(game, strong);
		assertEquals(bricks - 1, Phone.get(game, "bricksLeft"));
		// Passes only if brick(game, 8) no longer returns this same sprite.
		assertNull(brick(game, 8) == strong ? strong : null);

		Phone.set(game, "level", 10);
		Phone.canvas.setActive(false);
		Phone.canvas.setActive(true);
		// As in useSavedBringsBackScoreLevelAndLives, LEFT_SOFT on re-entry takes the saved game,
		// here at level 10.
		Phone.key(LEFT_SOFT);
		Phone.key(RIGHT_SOFT);
		game = (BounceGame) ProgramTest.choose(Phone.canvas, 2);
		Phone.key(LEFT_SOFT);
		assertEquals(bricksIn(entry(10)), Phone.get(game, "bricksLeft"));
		Sprite wall = brick(game, 18);
		assertNotNull(wall);
		// A tag-18 brick keeps its tag and the brick count after a hit.
		hit(game, wall);
		assertEquals(18, wall.timers[2]);
		assertEquals(bricksIn(entry(10)), Phone.get(game, "bricksLeft"));

		Phone.set(game, "bricksLeft", 0);
		java.lang.reflect.Method parse = BounceGame.class.getDeclaredMethod("parseLevel", new Class[] { String.class });
		parse.setAccessible(true);
		// From a count of zero, parsing "-0\n11" gives 3, the same as bricksIn.
		parse.invoke(game, new Object[] { "-0\n11" });
		assertEquals(3, Phone.get(game, "bricksLeft"));
	}

	@Test
	public void useSavedBringsBackScoreLevelAndLives()
	{
		BounceGame game = play();
		Phone.set(game, "score", 1234);
		Phone.set(game, "level", 4);
		Phone.set(game, "lives", 1);
		Phone.canvas.setActive(false);
		Phone.canvas.setActive(true);
		Phone.key(LEFT_SOFT);
		Phone.key(RIGHT_SOFT);
		assertFalse(Phone.canvas.getScreen() instanceof Screen);

		game = (BounceGame) ProgramTest.choose(Phone.canvas, 2);
		// Re-entering with a save waiting shows state 23010806 until a soft key answers.
		assertEquals(23010806, game.state);
		Phone.key(LEFT_SOFT);
		assertEquals(1234, game.getScore());
		assertEquals(4, Phone.get(game, "level"));
		assertEquals(1, Phone.get(game, "lives"));

		Phone.canvas.showMainMenu();
		game = (BounceGame) ProgramTest.choose(Phone.canvas, 2);
		// RIGHT_SOFT at the same prompt starts fresh: score 0, level 0, three lives.
		Phone.key(RIGHT_SOFT);
		assertEquals(0, game.getScore());
		assertEquals(0, Phone.get(game, "level"));
		assertEquals(3, Phone.get(game, "lives"));
	}

	@Test
	public void aClearedLevelLoadsTheNextAndTheLastBallLostEndsTheGame() throws IOException
	{
		BounceGame game = play();
		// With no bricks left, FIRE gives the first ball flag 512 and the game moves on to level 1
		// with that level's bricks.
		Phone.set(game, "bricksLeft", 0);
		Phone.key(FIRE);
		assertTrue(((Agent) ((Vector) Phone.object(game, "balls")).elementAt(0)).hasFlag(512));
		for (int i = 0; i < 300 && Phone.get(game, "level") == 0; i++)
			Phone.ticks(1);
		assertEquals(1, Phone.get(game, "level"));
		assertEquals(bricksIn(entry(1)), Phone.get(game, "bricksLeft"));

		for (int i = 0; i < 300 && game.state != 2; i++)
			Phone.ticks(1);
		Phone.set(game, "lives", 0);
		Phone.set(game, "score", 990001);
		Phone.key(FIRE);
		Agent ball = (Agent) ((Vector) Phone.object(game, "balls")).elementAt(0);
		// With no lives, a ball placed 100 below the field ends the game, and openSaveStream must
		// then throw.
		ball.setPosition(0, FixedMath.fromInt(GameCanvas.fieldHeight + 100));
		for (int i = 0; i < 400 && Phone.canvas.currentScreen == null; i++)
			Phone.ticks(1);
		assertNotNull(Phone.canvas.currentScreen);
		try
		{
			Phone.canvas.openSaveStream();
			fail("the save is cleared when the game is lost");
		}
		catch (IOException expected)
		{
		}
	}

	@Test
	public void aBallMeetsACircleAtTheRightTimeAndBouncesOff()
	{
		long one = FixedMath.ONE;
		Collidable circle = new Collidable(10 * one, 0, one);
		Config2 velocity = new Config2(4, 0);
		// Both radii are one, so they touch when the centres are 2 apart, at x = 8; at 4 per step
		// that is time 2, within a tolerance of 2. bounce then turns the x speed from 4 to -4.
		assertEquals(2 * one, circle.timeOfImpact(0, 0, one, velocity, 5 * one), 2);
		circle.bounce(velocity);
		assertEquals(-4 * one, velocity.get()[0], 2);
		assertEquals(0, velocity.get()[1], 2);

		// -1 means no hit: speed 1 with limit 1 falls short, speed -4 moves away, and at y = 5 the
		// ball passes by.
		assertEquals(-1, circle.timeOfImpact(0, 0, one, new Config2(1, 0), one));
		assertEquals(-1, circle.timeOfImpact(0, 0, one, new Config2(-4, 0), 5 * one));
		assertEquals(-1, circle.timeOfImpact(0, 5 * one, one, new Config2(4, 0), 5 * one));
	}
}
