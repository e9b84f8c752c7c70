/*
 * Checks the program end to end on the Phone harness: menu navigation, soft-key mapping,
 * high-score entry and its record store, level-pack lookup and window draw order. choose() is
 * shared with the game tests. It shows the main menu, moves the cursor to the top, presses DOWN
 * index times and then FIRE, and returns the screen now shown.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class ProgramTest
{
	static final int	LEFT_SOFT	= -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, RIGHT = -4, FIRE = -5;

	/** From the main menu, the item at the index is chosen. */
	static Group choose(ThemeMenu canvas, int index)
	{
		// Phone keeps one canvas across tests, so the menu and its cursor are reset first and
		// index always counts from the top item.
		canvas.showMainMenu();
		canvas.select(0);
		for (int i = 0; i < index; i++)
			Phone.key(DOWN);
		Phone.key(FIRE);
		return canvas.getScreen();
	}

	@Test
	public void startsToTheMainMenuWhichOpensEachGameAndTheTable()
	{
		ThemeMenu canvas = Phone.start();
		assertFalse(Phone.firstScreen instanceof Screen);
		assertEquals("Slice", canvas.themeName(0));

		// Deleting the saved games makes each game open fresh, whatever an earlier test left
		// behind.
		Phone.forget("save_Slice");
		assertTrue(choose(canvas, 0) instanceof SliceGame);
		assertTrue(choose(canvas, 1) instanceof JumpGameScreen);
		Phone.forget("save_Bounce");
		assertTrue(choose(canvas, 2) instanceof BounceGame);
		// Item 3 opens a group that is not a Screen, and FIRE on it moves on to another such
		// group.
		Group table = choose(canvas, 3);
		assertFalse(table instanceof Screen);
		Phone.key(FIRE);
		assertNotSame(table, canvas.getScreen());
		assertFalse(canvas.getScreen() instanceof Screen);
	}

	@Test
	public void softKeysGiveTheirActions()
	{
		ThemeMenu canvas = Phone.start();
		// The soft keys -6 and -7 map to actions 15 and 17, and -5 maps to Canvas.FIRE.
		assertEquals(15, canvas.getGameAction(LEFT_SOFT));
		assertEquals(17, canvas.getGameAction(RIGHT_SOFT));
		assertEquals(Canvas.FIRE, canvas.getGameAction(FIRE));
	}

	@Test
	public void newHighScoreIsEnteredInItsRowAndPlaceAndKept() throws IOException
	{
		ThemeMenu canvas = Phone.start();
		// With the store deleted, 22000 qualifies for row 0 but 21000 and 100 do not.
		Phone.forget("highscore_agent");
		canvas.themeMode = 0;
		HighScoreScreen scores = new HighScoreScreen(canvas, 0, 0);
		assertTrue(scores.isNewHighScore(0, 22000, false));
		assertFalse(scores.isNewHighScore(0, 21000, false));
		assertFalse(scores.isNewHighScore(0, 100, false));

		// Cleared first, so the later non-null check can only come from showEntry.
		canvas.currentScreen = null;
		scores.showEntry(0, 22000);
		// Nine ticks of action 2 and then action 17 leave the entry open. After actions 6 and 5,
		// action 17 saves it. The store then reads as name and score pairs in descending order,
		// with 22000 second.
		for (int i = 0; i < 9; i++)
			scores.onTick(2);
		scores.onTick(17);
		assertNotNull("done does nothing while the name is empty", canvas.currentScreen);
		scores.onTick(6);
		scores.onTick(5);
		scores.onTick(17);

		DataInputStream saved = GameCanvas.openRecord("highscore_agent");
		assertEquals("aa", saved.readUTF());
		assertEquals(23000, saved.readInt());
		saved.readUTF();
		assertEquals(22000, saved.readInt());
		assertEquals("aa", saved.readUTF());
		assertEquals(21000, saved.readInt());

		// A fresh screen reads the saved table: in row 0, 22000 no longer qualifies, while row 1
		// still accepts it.
		HighScoreScreen restarted = new HighScoreScreen(canvas, 0, 0);
		assertFalse(restarted.isNewHighScore(0, 22000, false));
		assertTrue(restarted.isNewHighScore(1, 22000, false));
	}

	@Test
	public void levelPackEntriesAreFoundOrMissing() throws IOException
	{
		// readEntry returns the bytes of a named entry in the pack and throws IOException for a
		// name it does not find.
		byte[] level = GameCanvas.readEntry(Resources.open("/levels_bounce.bin"), "005.txt");
		assertTrue(new String(level).endsWith("\n\n"));
		try
		{
			GameCanvas.readEntry(Resources.open("/levels_bounce.bin"), "999.txt");
			fail("a missing entry is an error");
		}
		catch (IOException expected)
		{
		}
	}

	@Test
	public void windowsDrawInDepthOrder()
	{
		ThemeMenu canvas = Phone.start();
		canvas.showMainMenu();
		// Both filters cover the same 8 by 8 square. under gets the larger depth, and the red
		// pixel shows that over is drawn on top of it.
		Group over = new Group(), under = new Group();
		ColorFilter red = new ColorFilter(0, 0, 8, 8), blue = new ColorFilter(0, 0, 8, 8);
		red.setColor(new int[] { 255, 0, 0 });
		blue.setColor(new int[] { 0, 0, 255 });
		over.add(new Sprite(new SpriteAnimation(red)));
		under.add(new Sprite(new SpriteAnimation(blue)));
		under.depth = Integer.MAX_VALUE - 1;
		canvas.addWindow(over);
		canvas.addWindow(under);

		Image image = Image.createImage(GraphicsUtil.screenWidth, GraphicsUtil.screenHeight);
		canvas.paint(image.getGraphics());
		int[] pixel = new int[1];
		// Reads the single pixel at (2, 2), which lies inside both squares.
		image.getRGB(pixel, 0, 1, 2, 2, 1, 1);
		assertEquals(0xff0000, pixel[0] & 0xffffff);

		// The windows are removed so later tests on the shared canvas do not draw them.
		canvas.removeWindow(over);
		canvas.removeWindow(under);
	}
}
