/*
 * Frames a game's play area on the device screen and gives it shared chrome: a sprite sheet cut
 * into buttons and icons, a HUD bar of named menu items, modal new-game and quit dialogs, and
 * timed message panels. The static initializer fixes the sheet rectangles from the grid size. The
 * constructor centres the play area, adds a backdrop when there is spare room and calls
 * initLayout, and loadSprites then cuts the sheet. onKeyDown handles keys itself in the dialog
 * states and passes all others to onKey. updateAnimation runs the dialog pulse in MAIN_SCREEN
 * state and calls the subclass updateFrame in every other state.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class GameScreen  extends Screen implements SpriteListener{
	
	/**
	 * The owning canvas, used for text lookup, fonts, windows, key mapping and the save stream.
	 */
	public GameCanvas gameConfig;
	/**
	 * Height of the HUD bar in pixels; -1 until a constructor copies GameCanvas.hudSize.
	 */
	public static int hudHeight = -1;
	
	static private int counter = 0;
	public static int gridSize = GameCanvas.gridSize;
	/** The grid unit under the names the games read it by. */
	public static int cellSize = gridSize, unitSize = gridSize, local = gridSize, spacing = gridSize;
	/**
	 * Left offset that centres the game width on the screen; it is also the left edge of the menu
	 * bar.
	 */
	public static int offsetX;
	private static int topPad;
	private static int bottomPad;
	
	private static int leftPad;
	private static int rightPad;
	/**
	 * Label padding in left, top, right, bottom order, handed to each dialog Label.
	 */
	private static int[] paddings;
	
	/**
	 * Gap in pixels between a dialog's image and its frames.
	 */
	private static int borderWidth;
	/**
	 * Pixels the pulse rectangle moves per tick; its width and height change by twice this.
	 */
	private static int pulseStep;
	
	/**
	 * Values set here: MAIN_SCREEN while a dialog pulse or wait runs, GAME_QUIT or NEW_GAME while
	 * those dialogs are open, PULSE_NONACTIVE after a pulse ends, 0 after a new-game choice and -1
	 * after quitting.
	 */
	public int state;
	/**
	 * State to go back to when the quit dialog is answered with the star key.
	 */
	private int previousState;
	/**
	 * Step of the pulse animation, read only while state is MAIN_SCREEN.
	 */
	private int subState;
	
	/**
	 * Full-screen group of the open new-game or quit dialog; dismissDialogs sets it back to null.
	 */
	private Group menuWindow;
	private int menuIndex = 0;
	
	
	/**
	 * Set by the constructor when the play area is smaller than the screen in either direction.
	 */
	private static boolean needsBackdrop;
	/**
	 * Static, so it holds the backdrop of the most recent screen that built one, and
	 * dismissDialog, setBusy and remove act on that group whichever instance calls them.
	 */
	public static Group backdropWindow;
	
	/**
	 * HUD image; it stays null when hudHeight is not positive or hud.png fails to load, and
	 * paintHud then draws the striped fallback.
	 */
	private SpriteAnimation hudSprite;
	/**
	 * Cleared in the static initializer and again when the player confirms quitting.
	 */
	private static long lastTime ;
		
	/**
	 * Shared text layout used by dialog labels and text widgets, built from the menu font with the
	 * play width less one grid unit.
	 */
	public PackedAttributes scroller;
	
	private SpriteAnimation exitButton;
	public SpriteAnimation leftButton;
	public SpriteAnimation rightButton;	
	public SpriteAnimation iconSheet;
	
	private SpriteAnimation cursorSprite;
	private SpriteAnimation upArrow;
	private SpriteAnimation downArrow;
	
	private SpriteAnimation scrollBar;
	public SpriteAnimation slider;
	public SpriteAnimation keyPad;
	public SpriteAnimation panelSprite;
	
	/**
	 * Source rectangles (x, y, width, height) in exp.png for each sprite, set once by the static
	 * initializer.
	 */
	private static int exitX, exitY, exitW, exitH;
	private static int leftX, leftY, leftW, leftH;
	private static int rightX, rightY, rightW, rightH;
	private static int pauseX, pauseY, pauseW, pauseH;
	private static int chestX, chestY, chestW, chestH;
	public static int gemX, gemY, gemW, gemH;
	
	private static int iconX, iconY, iconW, iconH;
	private static int keyX, keyY, keyW, keyH;
	private static int sliderX, sliderY, sliderW, sliderH;
	private static int panelX, panelY, panelW, panelH;
	private static int scrollX, scrollY, scrollW, scrollH;
	private static int barX, barY, barW, barH;
	private static int tileX, tileY, tileW, tileH;
	
	
	static {
		switch (GameCanvas.gridSize) {
		// Worked example for grid size 12: exit and left are 16 square at y 0 and 16, right is 12
		// square at y 32, pause and chest are 6 square at y 44 and 50, and the gem is 8 by 11 at y
		// 56. On the right, the slider starts at x 54, scroll at 54 + 4 * 6 = 78 and bar at 78 + 2
		// * 6 = 90.
		case 12:
			exitX = 0; exitY = 0; exitW = 16; exitH = 16;
			leftX = 0; leftY = exitH; leftW = exitW; leftH = exitH;
			rightX = 0; rightY = leftY + leftH; rightW = gridSize; rightH = gridSize;
			pauseX = 0; pauseY = rightY + rightH; pauseW = gridSize / 2; pauseH = gridSize / 2;
			chestX = 0; chestY = pauseY + pauseH; chestW = gridSize / 2; chestH = gridSize / 2;
			gemX = 0; gemY = chestY + chestH; gemW = 8; gemH = 11;
			
			iconX = exitW * 5; iconY = 0; iconW = exitW / 2; iconH = exitH / 2;
			keyX = exitW  * 5; keyY = leftY; keyW = exitW / 2; keyH = exitW / 2;
			sliderX = chestW * 9; sliderY = pauseY; sliderW = gridSize / 2; sliderH = gridSize / 2;
			panelX = chestW * 9; panelY = chestY; panelW = gridSize / 2; panelH = gridSize / 2;
			scrollX = sliderX + (sliderW << 2); scrollY = sliderY; scrollW = gridSize/ 2; scrollH = gridSize / 2;
			barX = scrollX + (scrollW << 1); barY = scrollY + scrollH; barW = gridSize / 2; barH = gridSize / 2;
			tileX = gemW * 9; tileY = gemY; tileW = 2; tileH = 2;
			break;
		case 24:
			exitX = 0; exitY = 0; exitW = 32; exitH = 32;
			leftX = 0; leftY = exitH; leftW = exitW; leftH = exitH;
			rightX = 0; rightY = leftY + leftH; rightW = gridSize; rightH = gridSize;
			pauseX = 0; pauseY = rightY + rightH; pauseW = gridSize / 2; pauseH = gridSize / 2;
			chestX = 0; chestY = pauseY + pauseH; chestW = gridSize / 2; chestH = gridSize / 2;
			gemX = 0; gemY = chestY + chestH; gemW = 16; gemH = 22;
			
			iconX = exitW * 5; iconY = 0; iconW = exitW / 2; iconH = exitH / 2;
			keyX = exitW  * 5; keyY = leftY; keyW = exitW / 2; keyH = exitW / 2;
			sliderX = chestW * 9; sliderY = pauseY; sliderW = gridSize / 2; sliderH = gridSize / 2;
			panelX = chestW * 9; panelY = chestY; panelW = gridSize / 2; panelH = gridSize / 2;
			scrollX = sliderX + (sliderW << 2); scrollY = sliderY; scrollW = gridSize/ 2; scrollH = gridSize / 2;
			barX = scrollX + (scrollW << 1); barY = scrollY + scrollH; barW = gridSize / 2; barH = gridSize / 2;
			tileX = gemW * 9; tileY = gemY; tileW = 4; tileH = 4;
			break;
		case 36:
			exitX = 0; exitY = 0; exitW = 48; exitH = 48;
			leftX = 0; leftY = exitH; leftW = exitW; leftH = exitH;
			rightX = 0; rightY = leftY + leftH; rightW = gridSize; rightH = gridSize;
			pauseX = 0; pauseY = rightY + rightH; pauseW = gridSize / 2; pauseH = gridSize / 2;
			chestX = 0; chestY = pauseY + pauseH; chestW = gridSize / 2; chestH = gridSize / 2;
			gemX = 0; gemY = chestY + chestH; gemW = 24; gemH = 32;
			
			iconX = exitW * 5; iconY = 0; iconW = exitW / 2; iconH = exitH / 2;
			keyX = exitW  * 5; keyY = leftY; keyW = exitW / 2; keyH = exitW / 2;
			sliderX = chestW * 9; sliderY = pauseY; sliderW = gridSize / 2; sliderH = gridSize / 2;
			panelX = chestW * 9; panelY = chestY; panelW = gridSize / 2; panelH = gridSize / 2;
			scrollX = sliderX + (sliderW << 2); scrollY = sliderY; scrollW = gridSize/ 2; scrollH = gridSize / 2;
			barX = scrollX + (scrollW << 1); barY = scrollY + scrollH; barW = gridSize / 2; barH = gridSize / 2;
			tileX = gemW * 9; tileY = gemY; tileW = 8; tileH = 8;
			break;	
		case 48:
			exitX = 0; exitY = 0; exitW = 64; exitH = 64;
			leftX = 0; leftY = exitH; leftW = exitW; leftH = exitH;
			rightX = 0; rightY = leftY + leftH; rightW = gridSize; rightH = gridSize;
			pauseX = 0; pauseY = rightY + rightH; pauseW = gridSize / 2; pauseH = gridSize / 2;
			chestX = 0; chestY = pauseY + pauseH; chestW = gridSize / 2; chestH = gridSize / 2;
			gemX = 0; gemY = chestY + chestH; gemW = 32; gemH = 44;
			
			iconX = exitW * 5; iconY = 0; iconW = exitW / 2; iconH = exitH / 2;
			keyX = exitW  * 5; keyY = leftY; keyW = exitW / 2; keyH = exitW / 2;
			sliderX = chestW * 9; sliderY = pauseY; sliderW = gridSize / 2; sliderH = gridSize / 2;
			panelX = chestW * 9; panelY = chestY; panelW = gridSize / 2; panelH = gridSize / 2;
			scrollX = sliderX + (sliderW << 2); scrollY = sliderY; scrollW = gridSize/ 2; scrollH = gridSize / 2;
			barX = scrollX + (scrollW << 1); barY = scrollY + scrollH; barW = gridSize / 2; barH = gridSize / 2;
			tileX = gemW * 9; tileY = gemY; tileW = 8; tileH = 8;
			break;
		case 72:
			exitX = 0; exitY = 0; exitW = 96; exitH = 96;
			leftX = 0; leftY = exitH; leftW = exitW; leftH = exitH;
			rightX = 0; rightY = leftY + leftH; rightW = gridSize; rightH = gridSize;
			pauseX = 0; pauseY = rightY + rightH; pauseW = gridSize / 2; pauseH = gridSize / 2;
			chestX = 0; chestY = pauseY + pauseH; chestW = gridSize / 2; chestH = gridSize / 2;
			gemX = 0; gemY = chestY + chestH; gemW = 48; gemH = 64;
			
			iconX = exitW * 5; iconY = 0; iconW = exitW / 2; iconH = exitH / 2;
			keyX = exitW  * 5; keyY = leftY; keyW = exitW / 2; keyH = exitW / 2;
			sliderX = chestW * 9; sliderY = pauseY; sliderW = gridSize / 2; sliderH = gridSize / 2;
			panelX = chestW * 9; panelY = chestY; panelW = gridSize / 2; panelH = gridSize / 2;
			scrollX = sliderX + (sliderW << 2); scrollY = sliderY; scrollW = gridSize/ 2; scrollH = gridSize / 2;
			barX = scrollX + (scrollW << 1); barY = scrollY + scrollH; barW = gridSize / 2; barH = gridSize / 2;
			tileX = gemW * 9; tileY = gemY; tileW = 16; tileH = 16;
			break;
		// Any grid size not listed gets 24 pixel buttons and 12 by 16 gems.
		default:
			exitX = 0; exitY = 0; exitW = 24; exitH = 24;
			leftX = 0; leftY = exitH; leftW = exitW; leftH = exitH;
			rightX = 0; rightY = leftY + leftH; rightW = gridSize; rightH = gridSize;
			pauseX = 0; pauseY = rightY + rightH; pauseW = gridSize / 2; pauseH = gridSize / 2;
			chestX = 0; chestY = pauseY + pauseH; chestW = gridSize / 2; chestH = gridSize / 2;
			gemX = 0; gemY = chestY + chestH; gemW = 12; gemH = 16;
			
			iconX = exitW * 5; iconY = 0; iconW = exitW / 2; iconH = exitH / 2;
			keyX = exitW  * 5; keyY = leftY; keyW = exitW / 2; keyH = exitW / 2;
			sliderX = chestW * 9; sliderY = pauseY; sliderW = gridSize / 2; sliderH = gridSize / 2;
			panelX = chestW * 9; panelY = chestY; panelW = gridSize / 2; panelH = gridSize / 2;
			scrollX = sliderX + (sliderW << 2); scrollY = sliderY; scrollW = gridSize/ 2; scrollH = gridSize / 2;
			barX = scrollX + (scrollW << 1); barY = scrollY + scrollH; barW = gridSize / 2; barH = gridSize / 2;
			tileX = gemW * 9; tileY = gemY; tileW = 4; tileH = 4;
			break;
		}
		lastTime = 0;
	}
	
	/**
	 * Cuts every shared sprite from exp.png. The rectangles come from the static initializer,
	 * which runs before any instance exists. If loading fails, the trace is printed and the
	 * sprites are still built, from a null sheet.
	 */
	public final void loadSprites() {
	    Image sheet = null;
	    try {
	        sheet = GraphicsUtil.loadImage("exp.png");
	    } catch (Exception e) {
	        e.printStackTrace();
	    }

	    this.exitButton = new SpriteAnimation(sheet, exitX, exitY, exitW, exitH, 5);
	    this.exitButton.setMaxLoops(1);
	    this.exitButton.setParent(null);
	    this.exitButton.setTicksPerFrame(2);

	    this.leftButton = new SpriteAnimation(sheet, leftX, leftY, leftW, leftH, 5);
	    this.leftButton.setMaxLoops(1);
	    this.leftButton.setParent(null);
	    this.leftButton.setTicksPerFrame(2);

	    this.rightButton = new SpriteAnimation(sheet, rightX, rightY, rightW, rightH, 8);
	    this.rightButton.setMaxLoops(1);
	    this.rightButton.setParent(null);
	    this.rightButton.setTicksPerFrame(2);

	    this.iconSheet = new SpriteAnimation(sheet, gemX, gemY, gemW, gemH, 9);
	    this.iconSheet.setMaxLoops(1);
	    this.iconSheet.setParent(null);
	    this.iconSheet.setTicksPerFrame(2);

	    // Build cursor sprite using the first 4 frames of iconSheet
	    this.cursorSprite = new SpriteAnimation(false);
	    for (int i = 0; i < 4; i++) {
	        this.cursorSprite.addFrame(iconSheet.findFrame(i));
	    }
	    this.cursorSprite.setTicksPerFrame(2);

	    // UI icons
	    this.upArrow = new SpriteAnimation(sheet, iconX, 0, iconW, iconH, 4, SpriteAnimation.across, 2);
	    this.upArrow.setTicksPerFrame(2);

	    this.downArrow = new SpriteAnimation(sheet, keyX, keyY, keyW, keyH, 4, SpriteAnimation.across, 2);
	    this.downArrow.setTicksPerFrame(2);

	    this.scrollBar = new SpriteAnimation(sheet, sliderX, sliderY, sliderW, sliderH, 4);
	    this.scrollBar.setTicksPerFrame(2);

	    this.slider = new SpriteAnimation(sheet, panelX, panelY, panelW, panelH, 4);
	    this.slider.setTicksPerFrame(2);

	    this.keyPad = new SpriteAnimation(sheet, scrollX, scrollY, scrollW, scrollH, 5, SpriteAnimation.across, 3);
	    this.keyPad.setTicksPerFrame(3);

	    // panelSprite takes 4 more frames from the strip below the tile icons
	    this.panelSprite = new SpriteAnimation(sheet, barX, barY, barW, barH, 1);

	    // holder only supplies frames. Its source starts two tile heights below tileY, and each
	    // frame is bar-sized; for grid size 12 that is y 56 + 4 = 60 with 6 by 6 frames.
	    SpriteAnimation holder = new SpriteAnimation(sheet, tileX, (tileY + (tileH << 1)), barW, barH, 4);
	    for (int i = 0; i < 4; i++) {
	        this.panelSprite.addFrame(holder.findFrame(i));
	    }
	    this.panelSprite.setParent(null);
	    this.panelSprite.setMaxLoops(0);
	}
	
	/**
	 * Copies the grid and HUD sizes from the canvas, sets the layout constants and runs the
	 * subclass initLayout, then places the screen inside the device screen. initLayout runs before
	 * setTop and setLeft and before the scroller exists, so the scroller is still null there.
	 */
	public GameScreen(GameCanvas gameLibrary)
	{
		super(GameCanvas.gameWidth, GameCanvas.gameHeight);
		gridSize = GameCanvas.gridSize;
		hudHeight = GameCanvas.hudSize;
		
		System.out.println("Init ArcadeGame Constants With Grid Size:" + gridSize + " and HUD Size: " + hudHeight);
		
		// Integer halving: a 240 wide game on a 320 wide screen gives 40.
		offsetX = (GraphicsUtil.screenWidth - GameCanvas.gameWidth) / 2;
		
		topPad = 7 * 2;
		bottomPad = 9 * 2;
		
		leftPad = 9;
		rightPad = 9;
		
		borderWidth = 2;
		pulseStep = 3 * 2;
		
		paddings = new int[]{leftPad, topPad, rightPad, bottomPad};
		this.gameConfig = gameLibrary;
		
		initLayout();
		
		// The controller selection is made only when a non-negative initial selection is
		// configured.
		if(GameCanvas.initialSelection >= 0)
			GraphicsUtil.controller.select(GameCanvas.initialSelection);
		
		setTop(hudHeight);
		needsBackdrop = false;
		// The spare height is split so a third of it sits above the HUD: with screen 320, game 240
		// and HUD 24, the top is (320 - 264) / 3 + 24 = 42.
		if(GameCanvas.gameHeight + hudHeight < GraphicsUtil.screenHeight)
		{
			setTop((GraphicsUtil.screenHeight - (GameCanvas.gameHeight + hudHeight)) / 3 + hudHeight);
			needsBackdrop = true;
		}
		
		if(GameCanvas.gameWidth < GraphicsUtil.screenWidth)
		{
			setLeft((GraphicsUtil.screenWidth - GameCanvas.gameWidth) / 2);
			needsBackdrop = true;
		}
		
		// The backdrop group has depth 0 and shows the bounds that the subclass createStage
		// returns.
		if(needsBackdrop)
		{			
			Sprite background = new Sprite(new SpriteAnimation(createStage()));
			backdropWindow = new Group();
			backdropWindow.depth = 0;
			backdropWindow.status = Group.STATUS_ACTIVE;
			backdropWindow.add(background);
			gameConfig.addWindow(backdropWindow);
		}
		
		// Load failures are swallowed, leaving hudSprite null.
		try
		{
			if(hudHeight > 0)
				hudSprite = new SpriteAnimation(GraphicsUtil.loadImage("hud.png"));
		}
		catch(Exception e){}
		
		Fonts menuFont = gameLibrary.getFont();
		// Built last, from the canvas font metrics.
		scroller = new PackedAttributes(menuFont.metrics, 3, 26, GameCanvas.gameWidth - gridSize);
	}
	
	/**
	 * Reactivates the menu bar and restores its background; it does nothing before the first menu
	 * item creates the bar.
	 */
	public final void clearDialogs()
	{
		if(menuBar != null)
		{
			menuBar.status = Group.STATUS_ACTIVE;
			menuBar.setBackground(menuBackground);
		}
		
	}
	
	/**
	 * Only the backdrop is reactivated; the caller removes the dialog group separately.
	 */
	public void dismissDialog()
	{
		if(backdropWindow != null)
			backdropWindow.status = Group.STATUS_ACTIVE;
	}
	
	/**
	 * Reads the save through the subclass readState first. Any exception returns false, with no
	 * dialog shown and state untouched. On success it opens the full-screen erase warning, and
	 * onKeyDown in NEW_GAME state acts on the answer.
	 */
	public final boolean showNewGameDialog()
	{
		try
		{
			readState(gameConfig.openSaveStream());
		}
		catch(Exception e)
		{return false;}
		
		state = NEW_GAME;
		
		menuWindow = new Group(0, 0, GraphicsUtil.screenWidth, GraphicsUtil.screenHeight);
		
		gameConfig.addLabel(menuWindow, gameConfig.getText("G_ERASE_WARNING"), (short)0, 0);
	
		Sprite leftSoftkey, rightSoftkey;
		
		// The '#' start label sits at the bottom right and the '*' saved-game label at the bottom
		// left; the key hints are shown only when showSoftkeyHints is set.
		leftSoftkey = gameConfig.addLabel(menuWindow, GameCanvas.showSoftkeyHints ? "#" + gameConfig.getText("G_START_NEW") : gameConfig.getText("G_START_NEW"), (short) 0x2802, 0);
		leftSoftkey.setBottom(GraphicsUtil.screenHeight - 1);
		leftSoftkey.setRight(GraphicsUtil.screenWidth - 1);
		leftSoftkey.listener = this;		
		
		rightSoftkey = gameConfig.addLabel(menuWindow, GameCanvas.showSoftkeyHints ? "*" + gameConfig.getText("G_USE_SAVED") : gameConfig.getText("G_USE_SAVED"), (short) 0x2803, 0);
		rightSoftkey.setBottom(GraphicsUtil.screenHeight - 1);
		rightSoftkey.setLeft(0);
		rightSoftkey.listener = this;		
		
		gameConfig.addWindow(menuWindow);
		return true;
	}
	
	/**
	 * Opens the quit confirmation, remembering the current state so that answering no resumes in
	 * it.
	 */
	public final void showQuitDialog()
	{
	
		previousState = state;
		state = GAME_QUIT;
		
		menuWindow = new Group(0, 0, GraphicsUtil.screenWidth, GraphicsUtil.screenHeight);
		
		gameConfig.addLabel(menuWindow, gameConfig.getText("G_INGAME_QUIT"), (short)0, 0);
	
		Sprite leftSoftkey, rightSoftkey;
		
		leftSoftkey = gameConfig.addLabel(menuWindow, GameCanvas.showSoftkeyHints ? "# " + gameConfig.getText("G_YES") : gameConfig.getText("G_YES"), (short) 0x2800, 0);
		leftSoftkey.setBottom(GraphicsUtil.screenHeight - 1);
		leftSoftkey.setRight(GraphicsUtil.screenWidth - 1);
		leftSoftkey.listener = this;
		
		rightSoftkey = gameConfig.addLabel(menuWindow, GameCanvas.showSoftkeyHints ? "* " + gameConfig.getText("G_NO") : gameConfig.getText("G_NO"), (short) 0x2801, 0);
		rightSoftkey.setBottom(GraphicsUtil.screenHeight - 1);
		rightSoftkey.setLeft(0);
		rightSoftkey.listener = this;		
		
		gameConfig.addWindow(menuWindow);
	}
	
	/**
	 * Precondition: menuWindow is set, as it is after showQuitDialog; on null the call throws
	 * NullPointerException. The group is removed from both the display tree and the canvas window
	 * list.
	 */
	public void dismissDialogs()
	{
		menuWindow.remove();
		gameConfig.removeWindow(menuWindow);
		menuWindow = null;
	}
	
	private Group menuBar;
	private int rowY;
	private int rowX ;
	/**
	 * Instance initialisers run before the constructor body, so this uses whatever gridSize holds
	 * when the instance is created.
	 */
	private int rowGap = gridSize / 2;
	private int rowStartX = rowGap;
	private int rowStartY = rowGap;
	
	/**
	 * Maps each item name to its MenuItem; it is replaced with a fresh table when the bar is first
	 * built.
	 */
	private Hashtable menuItems = new Hashtable();
	
	public final void addMenuItem(String itemName, int stringID)
	{
		insertMenuItem(itemName, new MenuItem(itemName, stringID), 1);
	}
	 
	public final void addIconMenuItem(String name, SpriteAnimation icon, String itemName, int stringID)
	{
		insertMenuItem(name, new MenuItem(icon, itemName, 1, 0), 1);
	}
	
	/**
	 * Builds the HUD menu bar on the first call, then places each new item to the left of the
	 * previous one. Example with game width 240 and rowGap 12: the first item's right edge is at
	 * 228, and a 40 wide item moves rowX to 228 - 52 = 176 for the next. A duplicate name replaces
	 * the table entry, but the earlier item stays on the bar and keeps its slot.
	 */
	private void insertMenuItem(String name, MenuItem newItem, int style)
	{
		if(menuBar == null)
		{
			Sprite coverSprite = new Sprite(new SpriteAnimation(new BackgroundLayer(this)));

			menuBar = new Group(0, 0, GameCanvas.gameWidth, hudHeight);
			menuItems = new Hashtable();
			rowX = GameCanvas.gameWidth - rowStartX;
			rowY = rowStartY;
			menuBar.depth = 0;
			gameConfig.addWindow(menuBar);
			menuBar.setBackground(menuBackground);
			menuBar.add(coverSprite);
			menuBar.status = Group.STATUS_ACTIVE;
			// The bar's bottom goes at the screen's top bound, so it sits just above the play
			// area, and its left edge goes at offsetX.
			menuBar.setBottom(getBounds()[1]);
			menuBar.setLeft(offsetX);
		}

		System.out.println("Name is " + name + " Item is " + newItem);
		menuItems.put(name, newItem);
		// Items are laid out from right to left
		newItem.setRight(rowX);
		rowX -= (newItem.getBounds()[2] + rowGap);
		
		// Sets the item's position to half the HUD height; if that leaves its top above 0, the
		// item is moved down so its top is at 0.
		newItem.position[1] = hudHeight / 2;
		if(newItem.getBounds()[1] < 0)
		{
			newItem.setTop(0);
		}

		menuBar.add(newItem);
}


	
	/**
	 * The name must already have been added; otherwise get returns null and the call throws
	 * NullPointerException. The bar is set active again after the change, as in setMenuItemIcon.
	 */
	public final void setMenuItemValue(String name, int value)
	{
		((MenuItem)menuItems.get(name)).setValue(value);
		menuBar.status = Group.STATUS_ACTIVE;
	}
	
	public final void setMenuItemIcon(String name, SpriteAnimation iconSprite)
	{
		((MenuItem)menuItems.get(name)).setIcon(iconSprite);
		menuBar.status = Group.STATUS_ACTIVE;
	}
	
	/**
	 * Draws the HUD at the given offset and always returns true. Without hud.png it draws a
	 * striped panel: panelColor lines on rows 1, 3, 5 and so on, then an outer frame and a second
	 * frame inset by one pixel.
	 */
	public final boolean paintHud(Graphics subject, int offsetX0, int offsetY0)
	{
		if(hudSprite == null)
		{
			
			int y;
		    
		    subject.setColor(panelColor[0], panelColor[1], panelColor[2]);
		    for( y = 1; y < hudHeight; y = y + 2 )
		            subject.drawLine(offsetX0, offsetY0 + y, offsetX0 + GameCanvas.gameWidth - 1, offsetY0 + y);
		    
		    subject.setColor(frameColor[0], frameColor[1], frameColor[2]);
		    subject.drawRect(offsetX0, offsetY0, GameCanvas.gameWidth - 1, hudHeight - 1);
		    subject.setColor(innerFrameColor[0], innerFrameColor[1], innerFrameColor[2]);
		    subject.drawRect(offsetX0 + 1, offsetY0 + 1, GameCanvas.gameWidth - 3, hudHeight - 3);
		    
		}
		else
		{
			// The image is placed horizontally at position[0] plus half the game width and
			// vertically at half the HUD height below the offset.
			hudSprite.draw(subject, position[0] + GameCanvas.gameWidth / 2, hudHeight / 2 + offsetY0);
		}
		
		return true;
	}
	
	/**
	 * Returns false while the quit or new-game dialog is open, and while
	 * System.currentTimeMillis() is below 2500.
	 */
	public final boolean isReady()
	{
		if(state == GAME_QUIT ||
		   state == NEW_GAME || System.currentTimeMillis() < 2500)
			return false;
		else
			return true;
	}
	
	public final int getState()
	{
		return state;
	}
	
	/**
	 * SpriteListener callbacks: the void ones do nothing and every query returns true, so each
	 * check is allowed.
	 */
	public void onDetach(Sprite child)
	{
	}
	public boolean canMove(Sprite child)
	{ return true;}
	public boolean canContinue(Sprite child)
	{ return true;}
	public boolean onBounds(Sprite child, int fx, int fy)
	{ return true;}
	public void onEvent(Sprite child, int fx)
	{}
	
	// Sub-states of the dialog animation while state is MAIN_SCREEN
	private static final int PULSE_WAIT = 23010800, PULSE_EXPAND = 23010801,
	PULSE_HOLD = 23010802, PULSE_SHRINK = 23010803, PULSE_NONACTIVE = 23010804, PULSE_START = 23010807;
	
	/**
	 * Pulse rectangle (x, y, width, height) changed by updateAnimation; initialFlasher holds the
	 * width baseline that ends the expand step. Both start as zeros.
	 */
	private int[] flasher = new int[4], 
				  initialFlasher = new int[4];
	
	/**
	 * Sprite of the active dialog or wait. createDialogWidget and startAnimation replace it, and
	 * resetAnimation clears it.
	 */
	private Sprite currentDialog;
	
	/**
	 * Ticks spent in PULSE_HOLD, counted against waitPeriod; createDialogWidget resets both.
	 */
	private int wait;
	private int waitPeriod;
	
	/**
	 * Builds a centred message dialog. The prompt is laid out as a Label, drawn into an image over
	 * panelColor stripes, framed by a fill and an outline, and added to this screen as one group.
	 * Any previous dialog is detached and removed first. The group's lifetime is set only for
	 * positive ticks, and ticks also sets how long PULSE_HOLD lasts. The method returns the
	 * message sprite, whose userData is the group.
	 */
	public final Sprite createDialogWidget(String prompt, short type, int ticks)
	{
		if(currentDialog != null)
		{
			currentDialog.listener = null;
			currentDialog.remove();
		}
		
		Group pulseFrame = new Group();
		
		Label message = new Label(gameConfig.getFont(), scroller, prompt, paddings);
		message.setBackground(menuBackground);
		
		Image frameImage = message.toImage();

		// Fill with panelColor
		Graphics subject = frameImage.getGraphics();
		subject.setColor(panelColor[0], panelColor[1], panelColor[2]);
		
		// Stripes every second row from row 0, across the full game width.
		for(int i = 0; i < frameImage.getHeight(); i = i + 2)
		 {
			 subject.drawLine(0, i, GameCanvas.gameWidth, i);
		 }
		
		// With the background cleared, the label is rendered onto the striped image.
		message.setBackground(null);
		Sprite template = new Sprite(new SpriteAnimation(message));
		
		// Centred horizontally in the image, with its top edge at 0.
		template.position[0] = frameImage.getWidth() / 2;
		template.setTop(0);
		template.render(0, 0, subject);
		
		Sprite messageSprite = new Sprite(new SpriteAnimation(frameImage));
		int[] bounds = messageSprite.getBounds();
		
		// Filled border
		ColorFilter frame1 = new ColorFilter(
			bounds[0] - borderWidth,
			bounds[1] - borderWidth,
			bounds[2] + (borderWidth << 1),
			bounds[3] + (borderWidth << 1)
		);

		// Example with a 100 wide image and borderWidth 2: the fill starts 2 pixels to the left
		// and is 104 pixels wide.
		frame1.filled = true;
		frame1.setColor(innerFrameColor);
		pulseFrame.addToLayer(new Sprite(new SpriteAnimation(frame1)), 0);

		// Outline border
		ColorFilter frame0 = new ColorFilter(
			bounds[0] - borderWidth,
			bounds[1] - borderWidth,
			bounds[2] + (borderWidth << 1) - 1,
			bounds[3] + (borderWidth << 1) - 1
		);
		
		// The outline is one pixel smaller in each dimension than the fill, 103 wide in the same
		// example.
		frame0.filled = false;
		frame0.setColor(frameColor);
		pulseFrame.addToLayer(new Sprite(new SpriteAnimation(frame0)), 0);
		
		pulseFrame.addToLayer(messageSprite, 0xff);
		// Entering MAIN_SCREEN routes keys and ticks to the pulse handling in onKeyDown and
		// updateAnimation.
		state = MAIN_SCREEN;
		subState = PULSE_START;
		
		if (ticks > 0)
			pulseFrame.setLifetime((short)ticks);
		
		pulseFrame.position[0] = GameCanvas.gameWidth / 2;
		pulseFrame.position[1] = GameCanvas.gameHeight / 3;
		pulseFrame.timers[2] = type;
		wait = 0;
		waitPeriod = ticks;
		
		// Put the dialog in the display list
		add(pulseFrame);
		
		// Kept so that a later dialog or resetAnimation can remove it.
		currentDialog = pulseFrame;
		currentDialog.listener = this;
		messageSprite.userData = pulseFrame;
		
		return messageSprite;
	}
	
	/**
	 * From a zeroed flasher with pulseStep 6, one EXPAND tick makes the width 12, which is above 0
	 * + 2, so HOLD starts. After waitPeriod HOLD ticks, one SHRINK tick brings the width back to 0
	 * and resetAnimation removes the dialog. PULSE_WAIT and PULSE_NONACTIVE fall to the default
	 * case and stay as they are.
	 */
	@Override
	public boolean updateAnimation()
	{
		switch(this.state)
		{
			case MAIN_SCREEN:
				switch(subState)
				{
					case PULSE_START:
						subState = PULSE_EXPAND;
						break;
					case PULSE_EXPAND:
						flasher[0] -= pulseStep;
						flasher[1] -= pulseStep;
						flasher[2] += pulseStep << 1;
						flasher[3] += pulseStep << 1 ;
						if(flasher[2] > initialFlasher[2] + 2)
						{
							subState = PULSE_HOLD;
						}
						break;
					case PULSE_HOLD:
						wait++;
						if (wait == waitPeriod)
							subState = PULSE_SHRINK;
						break;
					case PULSE_SHRINK:
						flasher[0] += pulseStep ;
						flasher[1] += pulseStep;
						flasher[2] -= pulseStep << 1;
						flasher[3] -= pulseStep << 1;
						if(flasher[2] <= 0)
							{
							
							resetAnimation();
							
							}
						break;
					default:
						break;
				}
				return true;
		
			default:
				return updateFrame();
		}
	}
	
	/**
	 * Each released key code is passed to the subclass onTimer.
	 */
	@Override
	public final void onKeyReleased(int key)
	{
		onTimer(key);
	}
	
	/**
	 * Maps the key through the canvas, then acts by state. Key 42 is the MIDP star key and 35 the
	 * pound key; the mapped actions 15 and 17 are accepted alongside them. In NEW_GAME, star loads
	 * the save and pound starts a fresh game. In GAME_QUIT, star resumes and pound ends the game.
	 * In MAIN_SCREEN, keys only affect the pulse and never reach onKey.
	 */
	@Override
	public final void onKeyDown(int key)
	{
		int keyPressed = gameConfig.getGameAction(key);
		switch(state)
		{
			case NEW_GAME:
				if(key == 42 || keyPressed == 42 || keyPressed == 15)
				{
					state = 0;
					menuWindow.remove();
					dismissDialog();
					try{
						// If onLoad throws, the trace is printed and a fresh game starts instead.
						onLoad();
					}
					catch(Exception e){e.printStackTrace(); onStart();}
				}
				else if(key == 35 || keyPressed == 35 || keyPressed == 17)
				{
					state = 0;
					dismissDialog();
					menuWindow.remove();
					onStart();
				}
				break;
			case GAME_QUIT:
				if(key == 42 || keyPressed == 42 || keyPressed == 15)
				{
					dismissDialogs();
					state = previousState;
					gameConfig.setActive(true);
				}
				else if(key == 35 || keyPressed == 35 || keyPressed == 17)
				{
					// -1 leaves the dialog states, so after endGame ticks and keys go to the
					// subclass handlers.
					state = -1;
					dismissDialogs();
					gameConfig.endGame();
					lastTime = 0;
				}
				break;
		
			case MAIN_SCREEN:
				switch(subState)
				{
					// During WAIT or START the dialog is dropped at once; during EXPAND or HOLD it
					// starts shrinking; during SHRINK the key is ignored.
					case PULSE_WAIT:
					case PULSE_START:
						resetAnimation();
						break;
					case PULSE_EXPAND:
					case PULSE_HOLD:
						subState = PULSE_SHRINK;
						return;
				}
				
				return;
			default:
				onKey(key);
		}
		
	}
	
	/**
	 * Ends any dialog or wait: state leaves MAIN_SCREEN, so ticks go to updateFrame and keys to
	 * onKey again. The field is cleared before remove is called.
	 */
	public final void resetAnimation()
	{
		state = PULSE_NONACTIVE;
		subState = PULSE_NONACTIVE;
		Sprite temp = currentDialog;
		currentDialog = null;
		if(temp != null)
			temp.remove();
	}
	
	/**
	 * Starts a wait with no visible dialog: an empty sprite holding waitTicks in timers[2] and an
	 * optional lifetime. PULSE_WAIT has no step in updateAnimation, so the wait lasts until a key
	 * calls resetAnimation.
	 */
	public final void startAnimation(int waitTicks, int lifetime)
	{
		currentDialog = new Sprite();
		currentDialog.timers[2] = (short)waitTicks;
		if(lifetime > 0)
			currentDialog.setLifetime((short)lifetime);
		currentDialog.listener = this;
		state = MAIN_SCREEN;
		subState = PULSE_WAIT;
		add(currentDialog);
	}
	
	/**
	 * Detaches the screen along with the backdrop and menu bar; setting menuBar to null makes the
	 * next insertMenuItem build a new bar.
	 */
	public final void remove()
	{
		super.remove();
		if(backdropWindow != null)
			backdropWindow.remove();
		
		if(menuBar != null)
		{
			menuBar.remove();
			menuBar = null;
		}
	}
	
	/**
	 * Locking sets the status of both the backdrop and the menu bar to 804001; unlocking sets them
	 * back to STATUS_ACTIVE. Either group is skipped when null.
	 */
	public void setBusy(boolean modalLock)
	{
		if(modalLock)
		{
			if(backdropWindow != null)
				backdropWindow.status = 804001;
			
			if(menuBar != null)
			{
				menuBar.status = 804001;
				
			}
		}
		else
		{
			if(backdropWindow != null)
				backdropWindow.status = Group.STATUS_ACTIVE;
			
			if(menuBar != null)
			{
				menuBar.status = Group.STATUS_ACTIVE;
				
			}
		}
	}
	
	/**
	 * Subclass hooks: onStart begins a fresh game and onLoad a saved one, with onStart as the
	 * fallback when onLoad throws. showNewGameDialog passes the save stream to readState.
	 * updateFrame runs outside MAIN_SCREEN, onKey gets keys outside the dialog states and onTimer
	 * gets released keys. The constructor calls initLayout, and createStage supplies the backdrop.
	 */
	public abstract void onStart();
	public abstract void readState(DataInputStream savedData) throws IOException;
	public abstract void onLoad() throws IOException;
	public abstract boolean updateFrame();
	public abstract void onKey(int key);
	public abstract void onTimer(int index);
	public abstract void initLayout();
	public abstract Bounds createStage();

	/**
	 * Adds a text sprite at x, y with the given depth. Its top is set half a font height above y
	 * so the text is centred on y, and layoutWidget attaches the slide effect before the sprite is
	 * added.
	 */
	public final Sprite createTextWidget(String text, int x, int y, int priority)
	{
		TextSprite textAnim = new TextSprite(gameConfig.getDefaultFont(), scroller, text, null);
		Sprite textSprite = new Sprite(x, y, new SpriteAnimation(textAnim));
		textSprite.depth = priority;
		Fonts defaultFont = gameConfig.getDefaultFont();
		textSprite.setTop(y - defaultFont.height / 2);
		layoutWidget(textSprite);
		add(textSprite);
		return textSprite;
	}
	
	/**
	 * Gives a sprite a vertical Slider effect and movement limits: x from 0 to the screen width, y
	 * from minus one grid unit up to Short.MAX_VALUE. With grid size 24, property 3 is -6. The y
	 * read on entry is written back at the end, after the effect and limits are in place.
	 */
	public void layoutWidget(Sprite dialog)
	{
		int layoutY = dialog.position[1];
		Effect scrollAction = new Slider(dialog, 16);
	    
		scrollAction.setProperty(3, 0 - gridSize / 4);
	    scrollAction.setProperty(10220222, 0);
	    scrollAction.setProperty(4, 10);
	    dialog.setYEffect(scrollAction);
	    dialog.setLimits(0, 0 - gridSize, GraphicsUtil.screenWidth, Short.MAX_VALUE);
	    dialog.setClampY((byte)19);
	    
	    dialog.position[1] = layoutY;
	}
	
	/**
	 * Wraps a text sprite in a panel with two outlines and adds it as a canvas window at the
	 * bottom right of the screen, not to this screen. The inner box pads the text by gridSize / 3
	 * on each side: with grid size 24 and a 100 by 20 text, the box is 116 by 36, the panelColor
	 * outline is 4 larger and the border-colour outline 2 larger. The lifetime is set only when
	 * positive.
	 */
	public final Sprite createPanelWidget(int panelWidth, Sprite textSprite, int lifetime, short timerID)
	{
		
		Group panelGroup = new Group();	
		
		panelGroup.setBackground(GameCanvas.panelFillColor());
		panelGroup.add(textSprite);	

		int x0 = textSprite.getBounds()[0] - gridSize / 3;
		int y0 = textSprite.getBounds()[1] - gridSize / 3;

		int w0 = textSprite.getBounds()[2] + (gridSize / 3 << 1);
		int h0 = textSprite.getBounds()[3] + (gridSize / 3 << 1);

		ColorFilter row0 = new ColorFilter(x0 - 2, y0 - 2, w0 + 4, h0 + 4);
		row0.filled = false;
		row0.setColor(panelColor);
		panelGroup.add(new Sprite(new SpriteAnimation(row0)));

		ColorFilter row1 = new ColorFilter(x0 - 1, y0 - 1, w0 + 2, h0 + 2);
		row1.filled = false;
		row1.setColor(GameCanvas.panelBorderColor());
		panelGroup.add(new Sprite(new SpriteAnimation(row1)));
		
		panelGroup.timers[2] = timerID;
		panelGroup.listener = this;
		if (lifetime > 0)
			panelGroup.setLifetime((short) lifetime);
		
		panelGroup.setRight(GraphicsUtil.screenWidth - 1);
		panelGroup.setBottom(GraphicsUtil.screenHeight - 1);
		
		gameConfig.addWindow(panelGroup);

		return panelGroup;
	}
	
	// Values of state
	private static final int MAIN_SCREEN = 23010800;
	protected static final int GAME_QUIT = 23010805;
	private static final int NEW_GAME = 23010806;
	
	/**
	 * RGB triples passed to Graphics.setColor(r, g, b).
	 */
	public static int[] panelColor = new int[]{8, 39, 3};
	/** The games' panel shades and text colour. */
	public static int[] panelLightColor, panelDarkColor, textColor;
	public static int[] menuBackground = new int[]{1, 13, 1};
	public static int[] frameColor = new int[]{1, 13, 1};
	public static int[] innerFrameColor = new int[]{1, 13, 1};
	private static int[] focusColor = new int[]{105, 255, 92};
	private static int[] selectColor = new int[]{200, 255, 92};
}
