/*
 * Plays Slice through the harness. play() clears the saved game, enters Slice from the menu,
 * dismisses the hint with key 0 and expects state 2. fruitAt ticks until an active WrapSprite
 * without flag 512 appears, freezes it at the centre of the keypad cell for a key, and sets its
 * type through extra 0. slice presses that key and runs 20 ticks so the cut settles.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SliceTest
{
	/** Slice entered from the menu, its keypad hint dismissed. */
	static SliceGame play()
	{
		ThemeMenu canvas = Phone.start();
		Phone.forget("save_Slice");
		SliceGame game = (SliceGame) ProgramTest.choose(canvas, 0);
		Phone.key('0');
		assertEquals(2, game.state);
		return game;
	}

	/** The next fruit thrown, held still at the centre of the cell a key slices. */
	static Sprite fruitAt(SliceGame game, int key, int type)
	{
		return fruitAt(game, key, type, null);
	}

	static Sprite fruitAt(SliceGame game, int key, int type, Sprite taken)
	{
		for (int tick = 0; tick < 200; tick++)
		{
			for (int i = 0; i < game.children.size(); i++)
			{
				Sprite sprite = (Sprite) game.children.elementAt(i);
				// The taken sprite is skipped, so a second fruit can be placed in the same cell as
				// the first.
				if (sprite instanceof WrapSprite && sprite != taken && sprite.hasFlag(Sprite.Active) && !sprite.hasFlag(512))
				{
					// Keys 1 to 9 form a 3 by 3 grid. For key 9, cell 8 gives column 2 and row 2,
					// so on a 240-wide screen x is 80*2 + 40 = 200, the centre of the right third.
					int cell = key - '1';
					// Clearing both effects keeps the sprite where it is placed instead of letting
					// it move on.
					sprite.setXEffect(null);
					sprite.setYEffect(null);
					sprite.position[0] = GameCanvas.screenWidth / 3 * (cell % 3) + GameCanvas.screenWidth / 6;
					sprite.position[1] = GameCanvas.screenHeight / 3 * (cell / 3) + GameCanvas.screenHeight / 6;
					sprite.setExtra(0, type);
					return sprite;
				}
			}
			Phone.ticks(1);
		}
		fail("no fruit was thrown");
		return null;
	}

	static void slice(SliceGame game, int key)
	{
		Phone.key(key);
		Phone.ticks(20);
	}

	@Test
	public void keysSliceTheFruitInTheirCellForTwentyFiveTimesTheCombo()
	{
		SliceGame game = play();
		Sprite fruit = fruitAt(game, '5', 0);
		slice(game, '5');
		assertTrue(fruit.hasFlag(512));
		// One fruit of type 0 scores 25. Two fruits in one cut score 25 and then 50, for a total
		// of 100, and lives stay at 3.
		assertEquals(25, game.getScore());

		Sprite first = fruitAt(game, '9', 1);
		Sprite second = fruitAt(game, '9', 2, first);
		slice(game, '9');
		assertTrue(first.hasFlag(512) && second.hasFlag(512));
		assertEquals(25 + 25 + 50, game.getScore());
		assertEquals(3, Phone.get(game, "lives"));
	}

	@Test
	public void aFakeSlicedOrAFruitMissedCostsALifeAndThousandsGiveOne()
	{
		SliceGame game = play();
		// Slicing a fruit of type 4 costs a life and scores nothing.
		fruitAt(game, '1', 4);
		slice(game, '1');
		assertEquals(2, Phone.get(game, "lives"));
		assertEquals(0, game.getScore());

		Sprite missed = fruitAt(game, '2', 0);
		// Moving the fruit to y 10000, far below the screen, makes the next ticks count it as
		// missed.
		missed.position[1] = 10000;
		Phone.ticks(2);
		assertEquals(1, Phone.get(game, "lives"));

		// From 990, slicing type 3 adds 25 to reach 1015, and passing 1000 raises lives from 1 to
		// 2.
		Phone.set(game, "score", 990);
		fruitAt(game, '3', 3);
		slice(game, '3');
		assertEquals(1015, game.getScore());
		assertEquals(2, Phone.get(game, "lives"));
	}

	@Test
	public void withNoLivesLeftTheGameEndsInTheHighScoreEntry()
	{
		SliceGame game = play();
		ThemeMenu canvas = Phone.canvas;
		// With no lives left, one missed fruit ends the game.
		Phone.set(game, "lives", 0);
		Phone.set(game, "score", 999999);
		Sprite missed = fruitAt(game, '2', 0);
		missed.position[1] = 10000;
		Phone.ticks(2);
		assertEquals(1, game.state == 1 || game.state == 23010800 ? 1 : game.state);
		// These ticks let the end of the game reach the entry screen. Key # with an empty name
		// keeps that screen shown.
		Phone.ticks(48 + 128 + 128 + 4);
		assertNotNull(canvas.currentScreen);
		assertFalse(canvas.getScreen() instanceof Screen);
		Phone.key('#');
		assertNotNull("done does nothing while the name is empty", canvas.currentScreen);
	}
}
