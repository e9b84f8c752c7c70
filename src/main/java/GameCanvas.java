import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * The program: the main menu, the games it starts, the high scores with
 * their name entry, strings, fonts, records, saved games and sounds. The
 * theme (ThemeMenu) fills in the hooks.
 */
public abstract class GameCanvas extends GraphicsUtil implements SpriteListener
{
	/** The grid unit, chosen from the display size, under the names its readers use. */
	public static int		screenScale, gridSize, scale, unit, speedUnit;

	/** The game area, under the names its readers use; the HUD sits above it. */
	public static int		screenWidth, screenHeight, gameWidth, gameHeight, width, height, wrapWidth,
			fieldWidth, fieldHeight;

	public static int		hudSize;

	/** The menu item a game chooses as it starts; -1 for none. */
	public static int		initialSelection	= -1;

	/** Soft key labels start with the key to press. */
	public static boolean	showSoftkeyHints;

	public static boolean	soundOn;

	/** The theme's colours. */
	public static int[]		colorSet			= new int[] { 81, 74, 52 };

	// settings the theme makes
	public int				screenMode, tickDelay = 100, menuStyle, gridOffset, gridPadding, gridGap, itemSpacingX,
			itemSpacingY, variant;
	public boolean			showHud, vibrate, debugMode;
	public String			splashImage;

	/** Menu row height and width, set by the theme. */
	public int				baseScore, targetScore;

	public SpriteAnimation[]	arrowSprites;
	public SpriteAnimation	menuIcon;
	public Fonts			defaultFont;

	/** The game chosen (0 Slice, 1 Jump, 2 Bounce) and its screen. */
	public int				themeMode;
	public Screen			sharedScene;

	/** The screen that takes the keys besides a game: the name entry. */
	public Group			currentScreen;

	private static final int	GAMES			= 3;

	private static final Vector	sounds			= new Vector();

	private final Hashtable	strings				= new Hashtable();
	private HighScoreScreen	highScores;
	private Group			menu;
	private Group			table;
	private int				tableRow;
	private int				selected;
	private Sprite[]		items;
	private Sprite			leftArrow, rightArrow;
	private byte			pendingState;

	/** The quit dialog holds the game until "no" or "yes". */
	private boolean			quitting;

	public GameCanvas(Display display, int gameAreaWidth, int gameAreaHeight)
	{
		controller = this;

		int size = GraphicsUtil.screenHeight;
		// The unit comes from display height: 176 gives 8, 240 gives 12, 320 gives 18, 640 gives
		// 36.
		screenScale = size < 220 ? 8 : size < 320 ? 12 : size < 480 ? 18 : size < 640 ? 24 : size < 960 ? 36
				: size < 1280 ? 48 : 72;
		gridSize = scale = unit = speedUnit = screenScale;
		hudSize = screenScale * 3 / 2;

		// A negative size takes the display's. The height then leaves room for the HUD above.
		screenWidth = gameWidth = width = wrapWidth = fieldWidth = gameAreaWidth < 0 ? GraphicsUtil.screenWidth
				: gameAreaWidth;
		screenHeight = gameHeight = height = fieldHeight = gameAreaHeight < 0 ? GraphicsUtil.screenHeight - hudSize
				: gameAreaHeight;

		loadStrings();
	}

	// scaled: a fixed-point quantity made for the 18-pixel grid, at this grid
	public static int scaled(int value)
	{
		// The multiply goes through long so large fixed-point values don't overflow. For example,
		// 36 at unit 12 gives 24.
		return (int) ((long) value * screenScale / 18);
	}

	public static int[] getStyle()
	{
		return colorSet;
	}

	public static int[] panelFillColor()
	{
		return colorSet;
	}

	public static int[] panelBorderColor()
	{
		return Label.defaultColor;
	}

	// ---- the theme's hooks
	public abstract Screen createScene(int mode);

	public abstract String themeName(int mode);

	public abstract void buildMenuBackground(Group menuGroup);

	public abstract Fonts getFont();

	public abstract Bounds createBar(int x, int y, int width, int height);

	public abstract void loadArrowImages();

	public abstract void loadLevelFont();

	public abstract void releaseSplash();

	public abstract int getScoreForLevel(int level);

	public abstract int getTimeForLevel(int level);

	protected abstract void setupLevelSpeed();

	protected abstract void computeLevelWidth();

	protected void onResumeTheme()
	{
	}

	public Sprite createNode(String nodeName)
	{
		return null;
	}

	public void handleNodeEvent(Sprite caller, int event)
	{
	}

	// releaseSprites: the last game's screen is let go
	public void releaseSprites()
	{
		sharedScene = null;
	}

	public void prepareScene()
	{
		releaseSprites();
	}

	// initLayout: the main menu's items, one row each, the chosen one between arrows
	public void initLayout()
	{
		// A row is the larger of baseScore and the font height with itemSpacingY above and below.
		int rowHeight = Math.max(baseScore, getFont().height + (itemSpacingY << 1));
		// This centres GAMES + 1 rows. A display 320 high with rows of 30 starts at 160 - 60 =
		// 100.
		int top = GraphicsUtil.screenHeight / 2 - rowHeight * (GAMES + 1) / 2;

		if (menuIcon != null)
		{
			Sprite icon = new Sprite(GraphicsUtil.screenWidth / 2, 0, menuIcon);
			icon.setBottom(top - itemSpacingY);
			menu.add(icon);
		}

		items = new Sprite[GAMES + 1];
		for (int i = 0; i <= GAMES; i++)
		{
			// Item ids 0 to GAMES - 1 are the games, and GAMES is the high scores.
			items[i] = addLabel(menu, i < GAMES ? themeName(i) : getText("G_HIGHSCORES"), (short) i, 0);
			items[i].setTop(top + rowHeight * i);
		}

		// loadArrowImages must have filled at least four arrow sprites by now.
		leftArrow = new Sprite(arrowSprites[1]);
		rightArrow = new Sprite(arrowSprites[3]);
		menu.add(leftArrow);
		menu.add(rightArrow);
		select(selected);
	}

	// select: the menu item chosen
	public final void select(int index)
	{
		// This wraps both ways over GAMES + 1 items: -1 gives 3, and 4 gives 0.
		selected = (index + GAMES + 1) % (GAMES + 1);

		// Before initLayout only the index is kept. initLayout then selects it again.
		if (items == null)
			return;

		int[] bounds = items[selected].getBounds();
		// The arrows sit on the item's middle, one pixel beyond itemSpacingX on each side.
		leftArrow.position[1] = rightArrow.position[1] = bounds[1] + bounds[3] / 2;
		leftArrow.setRight(bounds[0] - itemSpacingX - 1);
		rightArrow.setLeft(bounds[0] + bounds[2] + itemSpacingX + 1);
	}

	// ---- the screens
	protected void showNotify()
	{
		// The first showing loads the theme's assets in this order and builds the menu. Later
		// showings resume the game, unless the quit dialog is up.
		if (getScreen() == null)
		{
			loadArrowImages();
			setupLevelSpeed();
			computeLevelWidth();
			loadLevelFont();
			showMainMenu();
		}
		else if (!quitting)
			setActive(true);
	}

	protected void hideNotify()
	{
		setActive(false);
	}

	// setActive: a game goes on (true) or holds (false)
	public final void setActive(boolean active)
	{
		gameState = active ? 0 : 1;
		if (active)
			quitting = false;

		// Only the game screen is also marked busy.
		if (sharedScene != null && getScreen() == sharedScene)
			sharedScene.setBusy(!active);
	}

	// initScreen: a full-screen group over the menu background
	public final void initScreen(Group screen)
	{
		buildMenuBackground(screen);
		// Each screen resets the tick to tickDelay.
		timer.setInterval(tickDelay);
	}

	public final void showMainMenu()
	{
		// The menu is built fresh each time. Clearing table and currentScreen routes keys to it.
		menu = new Group(0, 0, GraphicsUtil.screenWidth, GraphicsUtil.screenHeight);
		table = null;
		currentScreen = null;
		// This keeps the menu animating even when a held game is left.
		gameState = 0;
		initScreen(menu);
		initLayout();
		setScreen(menu);
	}

	public final void startGame(int mode)
	{
		releaseSplash();
		themeMode = mode;
		// There is no menu while a game runs, so keyPressed skips the menu branch.
		menu = null;
		Screen game = createScene(mode);
		sharedScene = game;
		setScreen(game);
		game.onResume();
	}

	// endGame: the game is left; a high score is entered, then the menu shows
	public final void endGame()
	{
		Screen game = sharedScene;
		gameState = 0;
		quitting = false;
		// The score is read before onPause.
		int score = game.getScore();
		game.onPause();

		if (isHighScore(score))
			getHighScores().showEntry(themeMode, score);
		else
			showMainMenu();
	}

	public final void showHighScores(int row)
	{
		// This wraps over the GAMES tables: -1 gives 2, and 3 gives 0.
		tableRow = (row + GAMES) % GAMES;
		menu = null;
		table = getHighScores().buildHighScores(tableRow);
		setScreen(table);
	}

	public final HighScoreScreen getHighScores()
	{
		if (highScores == null)
			highScores = new HighScoreScreen(this, 0, 0);

		return highScores;
	}

	public final boolean isHighScore(int score)
	{
		return getHighScores().isNewHighScore(themeMode, score, false);
	}

	public final int baseScore(int row)
	{
		// Rows count from 0, levels from 1.
		return getScoreForLevel(row + 1);
	}

	public final int scoreStep(int row)
	{
		return getTimeForLevel(row + 1);
	}

	// closeScreen: the name entry is done
	public final void closeScreen()
	{
		currentScreen = null;
	}

	// nextScreen: the table with the new entry
	public final void nextScreen()
	{
		showHighScores(themeMode);
	}

	public final void changeState(byte state)
	{
		pendingState = state;
	}

	// applyState: 103 is the main menu
	public final void applyState()
	{
		if (pendingState == 103)
			showMainMenu();
	}

	protected void keyPressed(int keyCode)
	{
		int action = getGameAction(keyCode);

		// This is the same lock tick and paint take, so a screen switch never lands mid-update or
		// mid-draw.
		synchronized (rootGroup)
		{
			if (getScreen() == menu && menu != null)
			{
				if (action == UP || action == DOWN)
					select(selected + (action == UP ? -1 : 1));
				else if (action == FIRE || action == 17 || keyCode == KEY_NUM5)
				{
					if (selected < GAMES)
						startGame(selected);
					else
						showHighScores(0);
				}
				return;
			}

			if (getScreen() == table && table != null)
			{
				// LEFT and RIGHT page through the tables. Any other key returns to the menu.
				if (action == LEFT || action == RIGHT)
					showHighScores(tableRow + (action == LEFT ? -1 : 1));
				else
					showMainMenu();
				return;
			}

			if (currentScreen != null)
			{
				// The name entry gets the game action, or the raw key code when there is none.
				getHighScores().onTick(action != 0 ? action : keyCode);
				return;
			}

			// 15 is the left soft key. If handleBack leaves the scene not ready, the quit dialog
			// is up. The game then holds, and quitting keeps showNotify from resuming it.
			if (action == 15 && sharedScene != null && sharedScene.isReady())
			{
				sharedScene.handleBack();
				if (!sharedScene.isReady())
				{
					setActive(false);
					quitting = true;
				}
				return;
			}
		}

		// This is reached only in a game, outside the back branch. It records the key and passes
		// it to the screen.
		super.keyPressed(keyCode);
	}

	// ---- labels
	public final Sprite addLabel(Group group, String text, short id, int style)
	{
		return addLabel(group, text, id, style, null);
	}

	// addLabel: text centred in the group, wrapped to the display
	public final Sprite addLabel(Group group, String text, short id, int style, int[] padding)
	{
		PackedAttributes layout = new PackedAttributes(0, 2, 26, GraphicsUtil.screenWidth - unit);
		Sprite label = new Sprite(new SpriteAnimation(new TextSprite(getFont(), layout, text, padding)));
		int[] area = group.getBounds();
		label.position[0] = area[2] / 2;
		label.position[1] = area[3] / 2;
		// timers[2] carries the item id.
		label.timers[2] = id;
		group.add(label);
		return label;
	}

	public final Fonts getDefaultFont()
	{
		return defaultFont;
	}

	// ---- strings
	private void loadStrings()
	{
		try
		{
			InputStream in = Resources.open("/strings.txt");
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			int c;
			while ((c = in.read()) >= 0)
				bytes.write(c);
			in.close();

			// Lines are KEY=text in UTF-8, trimmed so "\r\n" endings work too. Lines without '=',
			// or starting with it, are skipped, and a later key replaces an earlier one. Spaces
			// beside '=' stay in the key and the text.
			String text = new String(bytes.toByteArray(), "UTF-8");
			int start = 0;
			while (start < text.length())
			{
				int end = text.indexOf('\n', start);
				if (end < 0)
					end = text.length();
				String line = text.substring(start, end).trim();
				int equals = line.indexOf('=');
				if (equals > 0)
					strings.put(line.substring(0, equals), line.substring(equals + 1));
				start = end + 1;
			}
		}
		catch (IOException e)
		{
			// A read error keeps the keys read so far. getText returns the rest as they are.
			e.printStackTrace();
		}
	}

	// getText: the text for a G_ key, or the key itself
	public final String getText(String key)
	{
		String text = (String) strings.get(key);
		// A missing key gives the key, never null.
		return text == null ? key : text;
	}

	// ---- records and saved games
	public static DataInputStream openRecord(String name) throws IOException
	{
		try
		{
			// The store is opened without creating it, so a missing store ends in IOException. The
			// data is always record 1.
			RecordStore store = RecordStore.openRecordStore(name, false);
			byte[] data = store.getRecord(1);
			store.closeRecordStore();
			return new DataInputStream(new java.io.ByteArrayInputStream(data));
		}
		catch (Exception e)
		{
			throw new IOException("no record " + name);
		}
	}

	public static void saveRecord(String name, byte[] data) throws IOException
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore(name, true);
			try
			{
				// There is one record per store. The first save adds it as record 1, and later
				// saves overwrite it.
				if (store.getNumRecords() == 0)
					store.addRecord(data, 0, data.length);
				else
					store.setRecord(1, data, 0, data.length);
			}
			finally
			{
				store.closeRecordStore();
			}
		}
		catch (Exception e)
		{
			throw new IOException("record " + name + " not saved");
		}
	}

	private String saveName()
	{
		// There is one store per game, named from themeName. Renaming a game leaves its old save
		// behind.
		return "save_" + themeName(themeMode);
	}

	public final DataInputStream openSaveStream() throws IOException
	{
		return openRecord(saveName());
	}

	public final void writeSave(byte[] data)
	{
		try
		{
			saveRecord(saveName(), data);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	public final void clearSave()
	{
		try
		{
			// Deleting a missing store throws, and that is ignored.
			RecordStore.deleteRecordStore(saveName());
		}
		catch (Exception e)
		{
			// no save to clear
		}
	}

	// readEntry: the bytes of a named entry in a pack of (UTF name, int length, bytes)
	public static byte[] readEntry(InputStream in, String name) throws IOException
	{
		DataInputStream data = new DataInputStream(in);

		try
		{
			// Entries are read in order until the name matches. No match runs into an EOFException
			// from readUTF, and the stream is closed either way.
			while (true)
			{
				String entry = data.readUTF();
				byte[] bytes = new byte[data.readInt()];
				data.readFully(bytes);
				if (entry.equals(name))
					return bytes;
			}
		}
		finally
		{
			data.close();
		}
	}

	// ---- sounds: "theme" is the music
	public final int loadSound(String name)
	{
		try
		{
			Player player = Manager.createPlayer(Resources.open("/" + name + ".wav"), "audio/x-wav");
			player.realize();
			sounds.addElement(player);
			// Ids are positions in the static list, which never shrinks, so an id stays valid.
			return sounds.size() - 1;
		}
		catch (Exception e)
		{
			// -1 makes playSound and stopSound do nothing.
			return -1;
		}
	}

	// playSound: loop 0 plays on and on (music), 1 once
	public static void playSound(int id, int loop)
	{
		// With sound off nothing starts, but stopSound still works.
		if (id < 0 || id >= sounds.size() || !soundOn)
			return;

		try
		{
			Player player = (Player) sounds.elementAt(id);
			// The player is stopped and rewound so a sound already playing starts over.
			player.stop();
			player.setMediaTime(0);
			// -1 loops without end.
			player.setLoopCount(loop == 0 ? -1 : 1);
			player.start();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public static void stopSound(int id)
	{
		if (id < 0 || id >= sounds.size())
			return;

		try
		{
			((Player) sounds.elementAt(id)).stop();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	// ---- SpriteListener: menu nodes
	public void onEvent(Sprite me, int id)
	{
		handleNodeEvent(me, id);
	}

	public void onDetach(Sprite me)
	{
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
		return true;
	}
}
