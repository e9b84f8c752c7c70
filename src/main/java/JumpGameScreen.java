/*
 * Runs a wall-jumping game in which a runner clings to the left or right wall of a central panel
 * while the level scrolls down the screen. A jump key sends the runner across to the other wall.
 * The spawn methods add hazards, floaters and pickups to activeSprites, and updateAnimation moves
 * every member of that list by the current scroll speed each tick. The class is the listener for
 * most of its sprites. canContinue handles overlaps, onBounds handles boundary crossings, onDetach
 * handles removals, and onEvent handles timers, whose codes chain the shield and rage phases.
 * State codes are 4 while rising in, 1 on a wall, 2 mid-jump and 3 falling; onStart or onLoad must
 * call initSprites before any spawn, because that is where activeSprites and the animations are
 * built.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class JumpGameScreen extends GameScreen {

	/**
	 * Raised only by addScore, on every scroll tick and every collection, and set back to 0 only
	 * by dismissDialog; it is compared with scoreGoal to place the one extra-life pickup.
	 */
	private int score;
	/**
	 * Handle returned by gameConfig.loadSound in initLayout; it stays -1 until then and is passed
	 * as is to GameCanvas.playSound by playTheme.
	 */
	private static int theme = -1;
	public static int originX;
	public static int originY;

	/**
	 * tileSize copies GameScreen.cellSize in every scale branch, while frameSize and spriteSize
	 * grow with the scale and set the cell sizes that initSprites cuts out of jump.png.
	 */
	public static int tileSize;
	public static int frameSize;
	public static int spriteSize;

	/**
	 * rowHeight is the height of the ground strip and also the offset from that strip down to the
	 * pit row on the sheet; edgeInset is how far ground, spikes and pits reach past the panel
	 * margin.
	 */
	private static int rowHeight;
	private static int edgeInset;
	/**
	 * boostSpeed is twice scrollSpeed in every scale branch, and updateAnimation uses it while
	 * boosted unless the runner has flag 32768.
	 */
	private static int boostSpeed;
	private static int scrollSpeed;

	/**
	 * sideMargin is the width left on each side once the panel is centred; for example, a
	 * 176-pixel screen at scale 12 gives (176 - 128) / 2 = 24.
	 */
	private static int panelWidth;
	private static int sideMargin;
	/**
	 * Set to toFixed(scrollSpeed), so dividing a toFixed pixel gap by it in spawnEnemy gives that
	 * gap as a count of normal scroll steps.
	 */
	private static int jumpHeight;

	/**
	 * Vertical speed given to each enemy's Slider; it is computed at class load, before the static
	 * block below, because it is declared earlier.
	 */
	private static int floaterSpeed = GameCanvas.scaled(GraphicsUtil.FIXED_ONE << 1);

	/**
	 * Animations are cut from jump.png in initSprites; sprites switch between the Left and Right
	 * versions with setStage according to the wall they sit on.
	 */
	public SpriteAnimation runnerLeftFrame;
	private SpriteAnimation runnerRightFrame;
	private SpriteAnimation leftFlyFrame;
	private SpriteAnimation rightFlyFrame;

	/**
	 * The display frame used while the runner jumps.
	 */
	public SpriteAnimation runnerJumpFrame;
	private SpriteAnimation landingFrame;
	private SpriteAnimation splashFrames;
	public SpriteAnimation pauseFrame;
	private SpriteAnimation powerupFrame;
	public SpriteAnimation enemyLeftFrame;
	private SpriteAnimation enemyRightFrame;
	public SpriteAnimation bombFrame;
	public SpriteAnimation balloonFrame;
	private SpriteAnimation hitFrame;
	public SpriteAnimation dropFrame;
	private SpriteAnimation chestFrame;
	private SpriteAnimation ropeFrame;
	private SpriteAnimation shieldIcon;
	private SpriteAnimation rageIcon;
	/**
	 * Four gem animations, indexed by the sprite kind minus 7 in canContinue and shown as the
	 * "gems" menu icon.
	 */
	private SpriteAnimation[] cornerFrames;
	private SpriteAnimation spikeLeftFrame;
	private SpriteAnimation spikeRightFrame;
	private SpriteAnimation leftPitFrame;
	private SpriteAnimation rightPitFrame;
	private SpriteAnimation groundFrame;

	/**
	 * Shows "x" plus jumpCharges; addCharge and useShield rewrite it whenever the count changes.
	 */
	private TextSprite comboLabel;

	/**
	 * Both borders are scrolled by the same speed as the sprites in updateAnimation, so the walls
	 * and the hazards stay in step.
	 */
	private ScrollingImage leftBorder;
	private ScrollingImage rightBorder;
	private Sprite backdrop;

	/**
	 * Carries kind 1 in timers[2], which is the case the listener callbacks use for the runner.
	 */
	private Sprite runnerSprite;
	/**
	 * targetSprite marks the take-off point and shadowSprite is the hidden chaser; onKey creates
	 * both at the start of a jump, and the landing in onBounds or startFall removes them.
	 */
	private Sprite targetSprite;
	private Sprite shadowSprite;
	/**
	 * Kept on the runner's position by updateFrame and sized spriteSize, so an overlap with it
	 * reaches past the runner's own frame; it also carries the shield and rage timers.
	 */
	private Sprite timerSprite;
	/**
	 * HUD panel from buildHud that holds the lives label; it is shown by addCharge and hidden by
	 * useShield when the last life is used.
	 */
	private Sprite scoreSprite;

	/**
	 * The wall the runner is on: 0 for the left wall, 1 for the right wall.
	 */
	private int facing = 0;

	/**
	 * The kind of floater chosen last.
	 */
	private int lastAction;

	/**
	 * The number of floaters and enemies in play.
	 */
	private int activeObjects = 0;

	/**
	 * The number of spikes and pits in play.
	 */
	private int pendingJumps = 0;

	/**
	 * How many gems of the same kind were collected in a row.
	 */
	private int comboStreak = 0;

	/**
	 * The hits the runner can still take before falling.
	 */
	private int jumpCharges = 1;

	/**
	 * The kind of the last gem collected, or -1.
	 */
	private int lastGemType = -1;

	/**
	 * The distance scrolled so far.
	 */
	private int distance = 0;

	/**
	 * <code>true</code> while the runner is shielded after being hit.
	 */
	private boolean shielded = false;

	/**
	 * <code>true</code> while rage mode is active.
	 */
	private boolean boosted = false;

	/**
	 * dashSpeed, fallSpeed, riseSpeed and bounceSpeed are scaled in initSprites on each start or
	 * load, because GameCanvas.scaled depends on the current scale.
	 */
	private static int dashSpeed;

	private static int fallSpeed;

	private static int riseSpeed;
	private static int bounceSpeed;

	/**
	 * The sprites that scroll with the level.
	 */
	private Vector activeSprites;

	/**
	 * Enemies destroyed towards the next rage mode.
	 */
	private int rageCounter = 0;

	/**
	 * The current level, raised every 320 steps of distance.
	 */
	private int level = 0;

	/**
	 * The value of <code>distance</code> the last time a hazard was spawned.
	 */
	private int lastSpawnDistance = 0;
	private int spawnTicks = 0;

	/**
	 * 1 if the last hazard was a pit, 0 if it was a spike.
	 */
	private int lastSpawnSide = 0;
	/**
	 * distance rises by 1 per tick, or by 2 while boosted, so a gap of 18 means at least 18 normal
	 * ticks, or 9 boosted ticks, between two hazards.
	 */
	private int spawnGap = 18;

	/**
	 * While above zero, a cooldown makes its spawner skip the random roll and retry every call,
	 * until a spawn goes through and the count is no longer raised.
	 */
	private int spikeCooldown = 0;
	private int floaterCooldown = 0;
	/**
	 * Enemies destroyed towards the next extra-life pickup.
	 */
	private int shieldCount = 0;
	/**
	 * Enemies destroyed during the current jump.
	 */
	private int chainCount = 0;

	/**
	 * The inverse chance per frame of trying to spawn a floater, decreased as
	 * the level goes up.
	 */
	private int floaterSpacing;
	/**
	 * The inverse chance per frame of trying to spawn a hazard, decreased as
	 * the level goes up.
	 */
	private int spikeSpacing;
	/**
	 * The maximum number of floaters, increased as the level goes up.
	 */
	private int maxFloaters;
	/**
	 * The maximum number of hazards, increased as the level goes up.
	 */
	private int maxSpikes;
	/**
	 * The score at which an extra-life pickup is spawned.
	 */
	private int scoreGoal;

	/**
	 * Sets the panel colours shared through GameScreen and picks every size and speed from
	 * GameCanvas.scale; any scale not listed falls back to the default branch.
	 */
	static
	{
	    GameScreen.panelColor = new int[] { 213, 190, 133 };
	    GameScreen.panelLightColor = new int[] { 232, 215, 165 };
	    GameScreen.panelDarkColor = new int[] { 129, 109, 76 };
	    GameScreen.textColor = new int[] { 59, 59, 59 };
	    switch (GameCanvas.scale)
	    {
	        default:
	        {
	            originX = 0;
	            originY = 0;
	            tileSize = GameScreen.cellSize;
	            frameSize = 24;
	            spriteSize = 32;
	            rowHeight = 8;
	            scrollSpeed = 5;
	            boostSpeed = 10;
	            // The speed and size values scale together, so the number of steps per pixel gap
	            // that spawnEnemy works out stays comparable across screen sizes.
	            jumpHeight = GraphicsUtil.toFixed(scrollSpeed);
	            panelWidth = 192;
	            sideMargin = (GameCanvas.width - panelWidth) / 2;
	            edgeInset = 4;
	            break;
	        }
	        case 12:
	        {
	            originX = 0;
	            originY = 0;
	            tileSize = GameScreen.cellSize;
	            frameSize = 16;
	            spriteSize = 21;
	            rowHeight = 6;
	            scrollSpeed = 3;
	            boostSpeed = 6;
	            jumpHeight = GraphicsUtil.toFixed(scrollSpeed);
	            panelWidth = 128;
	            sideMargin = (GameCanvas.width - panelWidth) / 2;
	            edgeInset = 2;
	            break;
	        }
	        case 24:
	        {
	            originX = 0;
	            originY = 0;
	            tileSize = GameScreen.cellSize;
	            frameSize = 32;
	            spriteSize = 42;
	            rowHeight = 12;
	            scrollSpeed = 6;
	            boostSpeed = 12;
	            jumpHeight = GraphicsUtil.toFixed(scrollSpeed);
	            panelWidth = 256;
	            sideMargin = (GameCanvas.width - panelWidth) / 2;
	            edgeInset = 4;
	            break;
	        }
	        case 36:
	        {
	            originX = 0;
	            originY = 0;
	            tileSize = GameScreen.cellSize;
	            frameSize = 48;
	            spriteSize = 64;
	            rowHeight = 16;
	            scrollSpeed = 10;
	            boostSpeed = 20;
	            jumpHeight = GraphicsUtil.toFixed(scrollSpeed);
	            panelWidth = 384;
	            sideMargin = (GameCanvas.width - panelWidth) / 2;
	            edgeInset = 8;
	            break;
	        }
	        case 48:
	        {
	            originX = 0;
	            originY = 0;
	            tileSize = GameScreen.cellSize;
	            frameSize = 64;
	            spriteSize = 84;
	            rowHeight = 24;
	            scrollSpeed = 12;
	            boostSpeed = 24;
	            jumpHeight = GraphicsUtil.toFixed(scrollSpeed);
	            panelWidth = 512;
	            sideMargin = (GameCanvas.width - panelWidth) / 2;
	            edgeInset = 8;
	            break;
	        }
	        case 72:
	        {
	            originX = 0;
	            originY = 0;
	            tileSize = GameScreen.cellSize;
	            frameSize = 96;
	            spriteSize = 128;
	            rowHeight = 32;
	            scrollSpeed = 20;
	            boostSpeed = 40;
	            jumpHeight = GraphicsUtil.toFixed(scrollSpeed);
	            panelWidth = 768;
	            sideMargin = (GameCanvas.width - panelWidth) / 2;
	            edgeInset = 16;
	            break;
	        }
	    }
	}


	/**
	 * Only passes gameUI to GameScreen; the sprites, animations and HUD are built later by
	 * initSprites.
	 */
	public JumpGameScreen(GameCanvas gameUI) {
		super(gameUI);
	}

	/**
	 * Builds the lives counter: a text label starting at "x1" with the powerup icon placed to its
	 * left, sharing the label's bottom edge, all wrapped in a panel widget.
	 */
	private final void buildHud() {
		final Group hudGroup = new Group();
		comboLabel = new TextSprite(gameConfig.getFont(), scroller, "x1",
				null);
		final Sprite label = new Sprite(new SpriteAnimation(comboLabel));
		hudGroup.add(label);

		final Sprite timerFace = new Sprite(powerupFrame);
		timerFace.setBottom(label.getBottom());
		timerFace.setRight(label.getBounds()[0]);
		hudGroup.add(timerFace);
		scoreSprite = createPanelWidget(17, hudGroup, -1,
				(short) 11);
		// The panel gets no listener, so none of this class's callbacks fire for it.
		scoreSprite.listener = null;
	}

	/**
	 * When busy mode ends, leftover dialogs are cleared and the theme is restarted through
	 * playTheme, which skips quitting games.
	 */
	public final void setBusy(boolean busy) {
		super.setBusy(busy);
		if (!busy) {
			clearDialogs();
			playTheme();
		}
	}

	/**
	 * Adds a life and shows the life counter.
	 */
	private final void addCharge() {
		jumpCharges++;
		comboLabel.setText("x" + jumpCharges);
		// The counter panel is shown again here, because useShield hides it when the count drops
		// to zero.
		scoreSprite.show();
	}

	/**
	 * Spends one life to start the shield phase; it does nothing without a life, while already
	 * shielded or while boosted, so a life can't be used up during protection.
	 */
	private final void useShield() {
		if ((jumpCharges <= 0) || shielded) {
			return;
		}
		if(boosted)
		{
			return;
		}
		jumpCharges--;
		comboLabel.setText("x" + jumpCharges);
		// At zero lives the counter panel is hidden, and the next unprotected hit in canContinue
		// leads to startFall.
		if (jumpCharges == 0) {
			scoreSprite.hide();
			clearDialogs();
		}
		timerSprite.show();
		shielded = true;
		// Code 2 is the case in onEvent that sets flag 32768 and blinks the sprite before the
		// shield is ended through code 3.
		timerSprite.startTimer(120, (byte) 2);
	}

	/**
	 * Hides the timer sprite, resets its timer with code 0 and clears flag 32768, so hazards and
	 * scroll speed act normally again.
	 */
	private final void endShield() {
		timerSprite.hide();
		timerSprite.startTimer(0, (byte) 0);
		runnerSprite.setFlag(32768, false);
		shielded = false;
	}

	/**
	 * Drops a short-lived sparkle at a random offset within the lead's bounds; a lead 24 wide gets
	 * an x offset of 12 minus random(24) around its centre, and likewise for y.
	 */
	private final Sprite spawnFollower(Sprite lead) {
		final Sprite newSprite = new Sprite(lead.position[0]
				+ (lead.getBounds()[2] / 2 - GraphicsUtil
						.random(lead.getBounds()[2])),
				lead.position[1]
						+ (lead.getBounds()[3] / 2 - GraphicsUtil
								.random(lead.getBounds()[3])),
				iconSheet.copy());
		// Each sparkle uses iconSheet limited to 6 frames at one tick per frame, with a Slider
		// whose property 3 is cellSize / 9; it is added outside activeSprites, so it does not
		// scroll.
		newSprite.stage.setTicksPerFrame(1);
		newSprite.stage.limitFrames(6);
		final Slider fade = new Slider(newSprite, 16);
		fade.setProperty(3, cellSize / 9);
		newSprite.setYEffect(fade);
		add(newSprite);
		return newSprite;
	}

	/**
	 * Places a keyPad sparkle on layer 59; canMove calls this every time the jump chaser moves,
	 * which leaves a trail behind it.
	 */
	private final Sprite spawnItem(int startX, int startY) {
		final Sprite newSprite = new Sprite(startX, startY, keyPad.copy());
		addToLayer(newSprite, 59);
		return newSprite;
	}

	/**
	 * Tries to place one spike or pit at the top edge, with per-level odds, a cap on how many may
	 * exist and a minimum gap since the last hazard.
	 */
	private final void spawnHazard() {
		// With no cooldown, the call goes ahead only when the random roll returns 0; at the
		// starting spikeSpacing of 88 that is one roll in 88, and one in 44 while boosted.
		if (spikeCooldown <= 0 && GraphicsUtil
				.random(boosted ? spikeSpacing / 2 : spikeSpacing) != 0) {
			return;
		}
		// While the runner has flag 32768, hazards are not placed and the call tries for a floater
		// instead.
		if(runnerSprite.hasFlag(32768))
		{
			spawnFloater();
			return;
		}
		// Each refusal below adds 1 after this subtract, so a blocked attempt keeps the cooldown
		// level and is retried on every later call until it succeeds.
		if (spikeCooldown > 0) {
			spikeCooldown--;
		}

		// Maximum hazards spawned.
		if (pendingJumps >= maxSpikes) {
			spikeCooldown++;
			return;
		}

		// Keep enough space between this hazard and the last one.
		if (distance - lastSpawnDistance < spawnGap) {
			spikeCooldown++;
			return;
		}

		int side;
		// A pit is chosen three times in four, but before level 7 it is only chosen if the last
		// hazard was a spike, so two pits never come in a row.
		if (GraphicsUtil.random(4) != 0 && (level > 6 || lastSpawnSide != 1)) {
			final Sprite prop = new Sprite(leftPitFrame);
			prop.setBottom(0);
			// Kind 19 marks a pit for canContinue, onDetach and the side check in spawnEnemy, and
			// getExtra(0) holds its wall, 0 for left and 1 for right.
			prop.timers[2] = 19;
			addToLayer(prop, 51);
			registerSprite(prop);
			pendingJumps++;
			// Below level 10, a hazard placed less than twice spawnGap after the last one always
			// goes on the left wall; with spawnGap 18, that covers gaps of 18 to 35.
			if((level < 10) && (distance - lastSpawnDistance) < (spawnGap<<1))
			{
				side = 0;
			}
			else if (GraphicsUtil.random(2) == 0)
			{
				side = 0;
				prop.setExtra(0, 0);
			}
			else
			{
				side = 1;
				prop.setExtra(0, 1);
			}

			if (side == 0) {
				prop.setStage(leftPitFrame);
				prop.setLeft(sideMargin - edgeInset);
			} else {
				prop.setStage(rightPitFrame);
				prop.setRight(GameCanvas.width - sideMargin + edgeInset);
			}
			// lastSpawnSide set to 1 here blocks another pit in spawnHazard until level 7.
			lastSpawnDistance = distance;
			lastSpawnSide = 1;
		}
		else
		{
			final Sprite prop = new Sprite(spikeLeftFrame);
			prop.setBottom(0);
			// Kind 12 marks a spike; unlike pits, spikes don't store their wall, so spawnEnemy's
			// check ignores them.
			prop.timers[2] = 12;
			addToLayer(prop, 51);
			registerSprite(prop);
			pendingJumps++;
			if((level < 10) && (distance - lastSpawnDistance) < (spawnGap<<1))
			{
				side = 0;
			}
			else if (GraphicsUtil.random(2) == 0)
			{
				side = 0;
			}
			else
			{
				side = 1;
			}
			if (side == 0) {
				prop.setStage(spikeLeftFrame);
				prop.setLeft(sideMargin - edgeInset);
			} else {
				prop.setStage(spikeRightFrame);
				prop.setRight(GameCanvas.width - sideMargin + edgeInset);
			}
			lastSpawnDistance = distance;
			lastSpawnSide = 0;
		}
	}

	/**
	 * Tries to place one floater using the same roll-and-cooldown scheme as spawnHazard, but
	 * capped by maxFloaters and counted in activeObjects.
	 */
	private final void spawnFloater() {
		if (floaterCooldown <= 0 && GraphicsUtil
				.random(boosted ? floaterSpacing / 2 : floaterSpacing) != 0) {
			return;
		}
		if (floaterCooldown > 0) {
			floaterCooldown--;
		}

		// Maximum floaters spawned.
		if (activeObjects >= maxFloaters) {
			floaterCooldown++;
			return;
		}

		int creationID;

		// Below level 5 the number of kinds on offer grows with the level; from level 5 onward all
		// five kinds are open.
		if (level < 5) {
			creationID = GraphicsUtil.random(level);
		}
		else
		{
			creationID = GraphicsUtil.random(5);
		}
		// While boosted, half of all rolls are turned into an enemy.
		if(boosted)
		{
			if(GraphicsUtil.random(2) == 0)
			{
				creationID = 1;
			}
		}
		switch(creationID)
		{
		case 0:
			if (distance - lastSpawnDistance < spawnGap)
			{
				// Too close to the last hazard for a balloon and its base.
				spawnEnemy();
			}
			else
			{
				// The balloon is placed above the top edge, by the ground strip's height plus one
				// cell, with kind 15 and this class as listener.
				final Sprite inflater = new Sprite(balloonFrame);

				inflater.setBottom(0 - groundFrame.getFrameBounds()[3] - cellSize);
				inflater.timers[2] = 15;
				registerSprite(inflater);
				addToLayer(inflater, 54);
				activeObjects++;
				// The centre is picked so the whole balloon fits inside the panel; with width 176,
				// margin 24 and balloon width 16, the result is random(120) plus 32.
				inflater.position[0] = GraphicsUtil.random(GameCanvas.width
						- ((sideMargin << 1) + inflater.getBounds()[2]));
				inflater.position[0] += sideMargin + (inflater.getBounds()[2]/2);
				final Effect drift = new Slider(inflater, 15);
				drift.setProperty(1, sideMargin + balloonFrame.getFrameBounds()[2]/2);
				drift.setProperty(0, GameCanvas.width - (sideMargin + (balloonFrame.getFrameBounds()[2]/2)));
				drift.setProperty(4, 8);
				drift.setProperty(10220222, 127);
				inflater.setXEffect(drift);
				inflater.listener = this;

				// The balloon drifts sideways at a third of dashSpeed in a random direction, and
				// its Slider is bounded by the two panel edges minus half its width.
				if(GraphicsUtil.random(2) ==0)
				{
					drift.setProperty(10220220, dashSpeed / 3);
				}
				else
				{
					drift.setProperty(10220220, 0 - dashSpeed / 3);
				}

				// The vertical Behavior is anchored just above the ground strip, with property
				// 21100213 set to the strip height plus half the balloon's height above y 0.
				final Effect bounce = new Behavior(inflater);
				bounce.setProperty(21100214, 127);
				bounce.setProperty(4, 10);
				bounce.setProperty(10220220, 0);
				bounce.setProperty(21100212, GraphicsUtil.FIXED_MAX);
				bounce.setProperty(21100210, GameCanvas.scaled(GraphicsUtil.FIXED_ONE + GraphicsUtil.FIXED_ONE));
				bounce.setProperty(21100213, GraphicsUtil.toFixed(0 - groundFrame.getFrameBounds()[3] - (inflater.getBounds()[3]/2)));
				inflater.setYEffect(bounce);
				inflater.setBottom(0 - groundFrame.getFrameBounds()[3] - cellSize);
				// The ground strip spans the panel at the top edge and scrolls with the level, but
				// it gets no kind and doesn't count in activeObjects.
				final Sprite base = new Sprite(groundFrame);
				base.setBottom(0);
				base.position[0] = GameCanvas.width / 2;
				registerSprite(base);
				addToLayer(base, 51);
				// Only the balloon path moves lastSpawnDistance, so its ground strip also holds
				// back the next hazard.
				lastSpawnDistance = distance;
			}
			break;
		case 1:
			spawnEnemy();
			break;
		case 2:
			spawnDrop();
			break;
		case 3:
			// A bomb never follows a bomb roll; the second roll of 3 in a row gives a drop
			// instead.
			if(lastAction == 3)
			{
				spawnDrop();
			}
			else
			{
				final Sprite bomb = new Sprite(bombFrame);
				bomb.setBottom(0);
				// Kind 13 marks a bomb; it starts against one wall, and configureBalloon then
				// sends it across towards the other.
				bomb.timers[2] = 13;
				registerSprite(bomb);
				addToLayer(bomb, 55);
				activeObjects++;
				if(GraphicsUtil.random(2) == 0)
				{
					bomb.setLeft(sideMargin);
				}
				else
				{
					bomb.setRight(GameCanvas.width - sideMargin);
				}
				configureBalloon(bomb);
			}
			break;
		case 4:
			spawnEnemy();
			break;
		}

		// Records the rolled kind, not the sprite actually placed, so a roll of 3 that turned into
		// a drop still blocks the next bomb.
		lastAction = creationID;
	}
	/**
	 * Places the extra-life pickup, kind 18, at the top edge a quarter tile inside either wall;
	 * onDetach calls this again if the pickup scrolls away uncollected.
	 */
	private final void spawnShield()
	{
		final Sprite item = new Sprite(powerupFrame);
		item.setBottom(0);
		item.timers[2] = 18;
		addToLayer(item, 60);
		registerSprite(item);
		if(GraphicsUtil.random(2) == 0)
		{
			item.setLeft(sideMargin + tileSize/4);
			return;
		}
		item.setRight(GameCanvas.width - sideMargin - tileSize/4);
	}

	/**
	 * Places an enemy, kind 3, at the top of a random wall, moving by floaterSpeed; when three or
	 * more hazards are in play, a drop is placed instead.
	 */
	private final void spawnEnemy()
	{
		if (pendingJumps >= 3) {
			spawnDrop();
			return;
		}
		final Sprite enemy = new Sprite(enemyLeftFrame);
		enemy.setBottom(0);
		enemy.timers[2] = 3;
		addToLayer(enemy, 58);
		registerSprite(enemy);
		activeObjects++;
		final Effect followEffect = new Slider(enemy, 16);
		followEffect.setProperty(4, 10);
		followEffect.setProperty(10220222, 0);
		followEffect.setProperty(10220220, floaterSpeed);
		enemy.setYEffect(followEffect);
		enemy.listener = this;
		if(GraphicsUtil.random(2) == 0)
		{
			placeLeft(enemy);
		}
		else
		{
			placeRight(enemy);
		}
		// Move the enemy to the other wall if it would reach the runner
		// together with a pit on the opposite wall.
		for(Enumeration e = activeSprites.elements();e.hasMoreElements();)
		{
			final Sprite currentSprite = (Sprite) e.nextElement();
			boolean collides = false;
			if(currentSprite.timers[2] == 19 && enemy.getExtra(0) != currentSprite.getExtra(0))
			{
				// Both gaps are measured to the runner's height in scroll steps; with the runner
				// at y 300, a pit at 240, the enemy at 250 and scrollSpeed 5, they come to 12 and
				// 10 steps.
				int runnerY = GraphicsUtil.toFixed(runnerSprite.position[1] - currentSprite.position[1]);
				int enemyY = GraphicsUtil.toFixed(runnerSprite.position[1] - enemy.position[1]);
				runnerY = GraphicsUtil.fixedDiv(runnerY, jumpHeight);
				enemyY = GraphicsUtil.fixedDiv(enemyY, jumpHeight);

				// Gaps within 12 steps of each other count as reaching the runner together; for 12
				// and 10 the enemy is moved to the pit's wall.
				final int runnerWidth = GraphicsUtil.toFixed(12);
				if(enemyY > runnerY - runnerWidth && enemyY < runnerY + runnerWidth)
				{
					System.out.println("Runner will intersect");
					collides = true;
				}
			}
			if(collides)
			{
				if(enemy.getExtra(0) == 1)
				{
					placeLeft(enemy);
				}
				else
				{
					placeRight(enemy);
				}
				// The enemy is moved at most once, on the first clash found, and the loop ends
				// there.
				return;
			}
		}
	}
	/**
	 * setExtra records the wall, 0 for left and 1 for right, which spawnEnemy's clash check
	 * compares against a pit's value.
	 */
	private final void placeLeft(Sprite enemy)
	{
		enemy.setStage(enemyLeftFrame);
		enemy.setLeft(sideMargin);
		enemy.setExtra(0, 0);
	}
	private final void placeRight(Sprite enemy)
	{
		enemy.setStage(enemyRightFrame);
		enemy.setRight(GameCanvas.width - sideMargin);
		enemy.setExtra(0, 1);
	}

	/**
	 * Places a drop, kind 14, at the bottom edge inside a band two margins in from each wall; it
	 * is not added to activeSprites, so it does not scroll.
	 */
	private final void spawnDrop() {
		final Sprite rock = new Sprite(dropFrame);
		rock.setTop(GameCanvas.height);
		rock.timers[2] = 14;
		addToLayer(rock,53);
		activeObjects++;
		// With width 176, margin 24 and drop width 16, the centre is random(64) plus 56, which
		// keeps it inside the inner band.
		rock.position[0] = GraphicsUtil.random(GameCanvas.width
				- ((sideMargin << 2) + rock.getBounds()[2]));
		rock.position[0] += (sideMargin<<1) + (rock.getBounds()[2]/2);
		final Effect fall = new Slider(rock, 16);
		fall.setProperty(4, 10);
		fall.setProperty(10220222, 0);
		fall.setProperty(10220220, 0 - GameCanvas.scaled(GraphicsUtil.FIXED_ONE << 1));
		rock.setYEffect(fall);

		rock.listener = this;
		// The upper limit is half the drop's height above y 0, so clamp 19 acts once it has
		// crossed most of the screen.
		rock.setLimits(Integer.MIN_VALUE, 0-rock.getBounds()[3]/2, Integer.MAX_VALUE, Integer.MAX_VALUE);
		rock.setClampY((byte) 19);
		// Timer code 1 reaches onEvent case 1, which turns the drop into a chest and releases a
		// rope.
		rock.startTimer(48, (byte) 1);
		System.out.println("Added Floater At " + rock.position[0] + "," + rock.position[1]);
	}

	/**
	 * Sets a sprite moving towards the opposite wall and bouncing from its
	 * current height.
	 */
	private final void configureBalloon(Sprite notifier) {
		// Sends a bomb towards the wall opposite the side of the screen it is on, and resets its
		// bounce around its current height.
		final Effect sidewaysMovement = new Slider(notifier, 15);
		sidewaysMovement.setProperty(1, sideMargin + (frameSize/2));
		sidewaysMovement.setProperty(0, GameCanvas.width
				- (sideMargin + (frameSize/2)));
		sidewaysMovement.setProperty(4, 9);
		sidewaysMovement.setProperty(10220222, 0);
		sidewaysMovement.setProperty(905071, 0 - fallSpeed);
		notifier.setXEffect(sidewaysMovement);
		notifier.listener = this;
		// On the left half it moves right at dashSpeed with a sparkle at its left edge; on the
		// right half it moves left with a sparkle at its right edge.
		if(notifier.position[0] < GameCanvas.width/2)
		{
			sidewaysMovement.setProperty(10220220, dashSpeed);
			spawnPickupAt(notifier.getBounds()[0],notifier.position[1]);
		}
		else
		{
			sidewaysMovement.setProperty(10220220, 0 - dashSpeed);
			spawnPickupAt(notifier.getRight(),notifier.position[1]);
		}

		// On the first call a new Behavior is made with the current y as origin; on later calls
		// from onBounds, the existing one only has its origin moved.
		if(notifier.yLimit == null)
		{
			final Effect sideMovement = new Behavior(notifier);
			sideMovement.setProperty(21100213, GraphicsUtil.toFixed(notifier.position[1]));
			sideMovement.setProperty(21100214, 0);
			sideMovement.setProperty(4, 10);
			sideMovement.setProperty(10220220, bounceSpeed);
			sideMovement.setProperty(21100210, riseSpeed);
			notifier.setYEffect(sideMovement);
			return;
		}
		((Behavior)notifier.yLimit).setOrigin(notifier.position[1]);
	}

	/**
	 * Adds a sprite to the scrolling list, sets flag 512 so collectSprite and onDetach know to
	 * take it out again, and makes this class its listener.
	 */
	private final void registerSprite(Sprite sprite) {
		// The only finite limit is half the sprite's height below the screen's bottom edge, so
		// clamp 19 acts just as the sprite scrolls fully out of view.
		sprite.setLimits(Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE, GameCanvas.height + (sprite.getBounds()[3]/2));
		sprite.setClampY((byte) 19);
		sprite.setFlag(512, true);
		sprite.listener = this;
		activeSprites.addElement(sprite);
	}

	/**
	 * Begins the fatal fall in state 3: the runner flies off sideways, drops below the screen and
	 * throws out debris and a splash.
	 */
	private final void startFall() {
	    state = 3;
		// targetSprite and shadowSprite are created together by a jump, so checking one of them
		// decides whether both are removed.
		if (targetSprite != null) {
			targetSprite.remove();
			shadowSprite.remove();
		}
		final Effect sidewaysMovement = new Slider(runnerSprite, 15);
		sidewaysMovement.setProperty(1, sideMargin + (frameSize/2));
		sidewaysMovement.setProperty(0, GameCanvas.width
				- (sideMargin + (frameSize/2)));
		sidewaysMovement.setProperty(4, 9);
		sidewaysMovement.setProperty(10220222, 0);
		sidewaysMovement.setProperty(905071, 0
				- GameCanvas.scaled(GraphicsUtil.FIXED_ONE/5));
		runnerSprite.setXEffect(sidewaysMovement);
		runnerSprite.listener = this;
		// The runner flies away from the wall it was on at two thirds of dashSpeed, for example 8
		// when dashSpeed is 12.
		if (facing == 0) {
			runnerSprite.setStage(leftFlyFrame);
			sidewaysMovement.setProperty(10220220, (dashSpeed << 1)/3);
		} else {
			runnerSprite.setStage(rightFlyFrame);
			sidewaysMovement.setProperty(10220220, 0 - (dashSpeed << 1)/3);
		}
		final Effect sideMovement = new Behavior(runnerSprite);
		sideMovement.setProperty(21100214, 0);
		sideMovement.setProperty(4, 10);
		sideMovement.setProperty(10220220, bounceSpeed);
		sideMovement.setProperty(21100210, GameCanvas.scaled(GraphicsUtil.FIXED_ONE / 2));
		runnerSprite.setYEffect(sideMovement);
		// The lower limit is one frame below the screen, so the runner leaves once it is out of
		// sight; onDetach then handles kind 1 and calls startAnimation(4, 24).
		runnerSprite.setLimits(Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE, GameCanvas.height + frameSize);
		runnerSprite.setClampY((byte) 19);
		int oldX = runnerSprite.position[0];
		int oldY = runnerSprite.getBounds()[1];
		// Nine debris copies of leftButton start at the runner's top; each gets a different
		// starting value for property 10220220 (0, or a negative third, quarter or sixth of
		// cellSize), and several get a Wobble sideways.
		SpriteAnimation anim = leftButton;
		// Debris thrown off when the runner falls.
		final Sprite wing1 = new Sprite(oldX,oldY, anim.copy());
		addToLayer(wing1, 59);
		final Effect wing1Behavior = new Behavior(wing1);
		wing1Behavior.setProperty(10220220, 0 - GraphicsUtil.fixedDiv(GraphicsUtil.toFixed(cellSize), GraphicsUtil.FIXED_ONE * 3));
		wing1Behavior.setProperty(21100210, GraphicsUtil.fixedMul(GraphicsUtil.toFixed(cellSize), GraphicsUtil.FIXED_ONE / 20));
		wing1Behavior.setProperty(21100212, GraphicsUtil.toFixed(cellSize) / 2);
		wing1.setYEffect(wing1Behavior);

		final Sprite wing2 = new Sprite(oldX,oldY, anim.copy());
		addToLayer(wing2, 59);
		final Effect wing2Behavior = new Behavior(wing2);
		wing2Behavior.setProperty(10220220, 0 - GraphicsUtil.fixedDiv(GraphicsUtil.toFixed(cellSize), GraphicsUtil.FIXED_ONE << 2));
		wing2Behavior.setProperty(21100210, GraphicsUtil.fixedMul(GraphicsUtil.toFixed(cellSize), GraphicsUtil.FIXED_ONE / 20));
		wing2Behavior.setProperty(21100212, GraphicsUtil.toFixed(cellSize) / 2);
		wing2.setYEffect(wing2Behavior);
		final Effect wing2BehaviorEx = new Wobble(wing2);
		wing2BehaviorEx.setProperty(10220220, 0 - GraphicsUtil.fixedDiv(GraphicsUtil.toFixed(cellSize), GraphicsUtil.FIXED_ONE * 6));
		wing2BehaviorEx.setProperty(21100211, GraphicsUtil.fixedMul(GraphicsUtil.toFixed(cellSize), GraphicsUtil.FIXED_ONE / 20));
		wing2.setXEffect(wing2BehaviorEx);

		final Sprite wing3 = new Sprite(oldX,oldY, anim.copy());
		addToLayer(wing3, 59);
		final Effect wing3Behavior = new Behavior(wing3);
		wing3Behavior.setProperty(10220220, 0 - GraphicsUtil.fixedDiv(GraphicsUtil.toFixed(cellSize), GraphicsUtil.FIXED_ONE << 2));
		wing3Behavior.setProperty(21100210, GraphicsUtil.fixedMul(GraphicsUtil.toFixed(cellSize), GraphicsUtil.FIXED_ONE / 20));
		wing3Behavior.setProperty(21100212, GraphicsUtil.toFixed(cellSize) / 2);
		wing3.setYEffect(wing3Behavior);
		final Effect wing3BehaviorEx = new Wobble(wing3);
		wing3BehaviorEx.setProperty(10220220, GraphicsUtil.fixedDiv(GraphicsUtil.toFixed(cellSize), GraphicsUtil.FIXED_ONE * 6));
		wing3BehaviorEx.setProperty(21100211, GraphicsUtil.fixedMul(GraphicsUtil.toFixed(cellSize), GraphicsUtil.FIXED_ONE / 20));
		wing3.setXEffect(wing3BehaviorEx);

		final Sprite wing4 = new Sprite(oldX,oldY, anim.copy());
		addToLayer(wing4, 59);
		final Effect wing4Behavior = new Behavior(wing4);
		wing4Behavior.setProperty(10220220, 0 - GraphicsUtil.fixedDiv(GraphicsUtil.toFixed(cellSize), GraphicsUtil.FIXED_ONE * 6));
		wing4Behavior.setProperty(21100210, GraphicsUtil.fixedMul(GraphicsUtil.toFixed(cellSize), GraphicsUtil.FIXED_ONE / 20));
		wing4Behavior.setProperty(21100212, GraphicsUtil.toFixed(cellSize) / 2);
		wing4.setYEffect(wing4Behavior);
		final Effect wing4BehaviorEx = new Wobble(wing4);
		wing4BehaviorEx.setProperty(10220220, 0 - GraphicsUtil.fixedDiv(GraphicsUtil.toFixed(cellSize), GraphicsUtil.FIXED_ONE * 6));
		wing4BehaviorEx.setProperty(21100211, GraphicsUtil.fixedMul(GraphicsUtil.toFixed(cellSize), GraphicsUtil.FIXED_ONE / 20));
		wing4.setXEffect(wing4BehaviorEx);

		final Sprite wing5 = new Sprite(oldX,oldY, anim.copy());
		addToLayer(wing5, 59);
		final Effect wing5Behavior = new Behavior(wing5);
		wing5Behavior.setProperty(10220220, 0 - GraphicsUtil.fixedDiv(GraphicsUtil.toFixed(cellSize), GraphicsUtil.FIXED_ONE * 6));
		wing5Behavior.setProperty(21100210, GraphicsUtil.fixedMul(GraphicsUtil.toFixed(cellSize), GraphicsUtil.FIXED_ONE / 20));
		wing5Behavior.setProperty(21100212, GraphicsUtil.toFixed(cellSize) / 2);
		wing5.setYEffect(wing5Behavior);
		final Effect wing5BehaviorEx = new Wobble(wing5);
		wing5BehaviorEx.setProperty(10220220, GraphicsUtil.fixedDiv(GraphicsUtil.toFixed(cellSize), GraphicsUtil.FIXED_ONE * 6));
		wing5BehaviorEx.setProperty(21100211, GraphicsUtil.fixedMul(GraphicsUtil.toFixed(cellSize), GraphicsUtil.FIXED_ONE / 20));
		wing5.setXEffect(wing5BehaviorEx);

		final Sprite wing6 = new Sprite(oldX,oldY, anim.copy());
		addToLayer(wing6, 59);
		final Effect wing6Behavior = new Behavior(wing6);
		wing6Behavior.setProperty(10220220, 0 - GraphicsUtil.fixedDiv(GraphicsUtil.toFixed(cellSize), GraphicsUtil.FIXED_ONE * 6));
		wing6Behavior.setProperty(21100210, GraphicsUtil.fixedMul(GraphicsUtil.toFixed(cellSize), GraphicsUtil.FIXED_ONE / 20));
		wing6Behavior.setProperty(21100212, GraphicsUtil.toFixed(cellSize) / 2);
		wing6.setYEffect(wing6Behavior);

		final Sprite wing7 = new Sprite(oldX,oldY, anim.copy());
		addToLayer(wing7, 59);
		final Effect wing7Behavior = new Behavior(wing7);
		wing7Behavior.setProperty(10220220, 0);
		wing7Behavior.setProperty(21100210, GraphicsUtil.fixedMul(GraphicsUtil.toFixed(cellSize), GraphicsUtil.FIXED_ONE / 20));
		wing7Behavior.setProperty(21100212, GraphicsUtil.toFixed(cellSize) / 2);
		wing7.setYEffect(wing7Behavior);
		final Effect wing7BehaviorEx = new Wobble(wing7);
		wing7BehaviorEx.setProperty(10220220, 0 - GraphicsUtil.fixedDiv(GraphicsUtil.toFixed(cellSize), GraphicsUtil.FIXED_ONE * 6));
		wing7BehaviorEx.setProperty(21100211, GraphicsUtil.fixedMul(GraphicsUtil.toFixed(cellSize), GraphicsUtil.FIXED_ONE / 20));
		wing7.setXEffect(wing7BehaviorEx);

		final Sprite wing8 = new Sprite(oldX,oldY, anim.copy());
		addToLayer(wing8, 59);
		final Effect wing8Behavior = new Behavior(wing8);
		wing8Behavior.setProperty(10220220, 0);
		wing8Behavior.setProperty(21100210, GraphicsUtil.fixedMul(GraphicsUtil.toFixed(cellSize), GraphicsUtil.FIXED_ONE / 20));
		wing8Behavior.setProperty(21100212, GraphicsUtil.toFixed(cellSize) / 2);
		wing8.setYEffect(wing8Behavior);
		final Effect wing8BehaviorEx = new Wobble(wing8);
		wing8BehaviorEx.setProperty(10220220, GraphicsUtil.fixedDiv(GraphicsUtil.toFixed(cellSize), GraphicsUtil.FIXED_ONE * 6));
		wing8BehaviorEx.setProperty(21100211, GraphicsUtil.fixedMul(GraphicsUtil.toFixed(cellSize), GraphicsUtil.FIXED_ONE / 20));
		wing8.setXEffect(wing8BehaviorEx);

		final Sprite wing9 = new Sprite(oldX,oldY, anim.copy());
		addToLayer(wing9, 59);
		final Effect wing9Behavior = new Behavior(wing9);
		wing9Behavior.setProperty(10220220, 0);
		wing9Behavior.setProperty(21100210, GraphicsUtil.fixedMul(GraphicsUtil.toFixed(cellSize), GraphicsUtil.FIXED_ONE / 20));
		wing9Behavior.setProperty(21100212, GraphicsUtil.toFixed(cellSize) / 2);
		wing9.setYEffect(wing9Behavior);

		// The splash follows the runner's sideways path at the full dashSpeed, with double the
		// bounceSpeed, and stays inside the panel edges.
		final Sprite rainbow = new Sprite(runnerSprite.position[0], runnerSprite.position[1], splashFrames);
		addToLayer(rainbow, 60);
		final Effect rainbowFade = new Slider(rainbow, 15);
		rainbowFade.setProperty(1, sideMargin + cellSize/3/2);
		rainbowFade.setProperty(0, GameCanvas.width - (sideMargin + cellSize/3/2));
		rainbowFade.setProperty(4, 9);
		rainbowFade.setProperty(10220222, 127);
		rainbowFade.setProperty(905071, 0
				- GameCanvas.scaled(GraphicsUtil.FIXED_ONE / 8));
		rainbow.setXEffect(rainbowFade);
		rainbow.listener = this;
		if (facing == 0) {
			rainbowFade.setProperty(10220220, dashSpeed);
		} else {
			rainbowFade.setProperty(10220220, 0 - dashSpeed);
		}

		final Effect rainbowMovement = new Behavior(rainbow);
		rainbowMovement.setProperty(21100214, 0);
		rainbowMovement.setProperty(4, 10);
		rainbowMovement.setProperty(10220220, bounceSpeed << 1);
		rainbowMovement.setProperty(21100210, GameCanvas.scaled(GraphicsUtil.FIXED_ONE));
		rainbow.setYEffect(rainbowMovement);
	}

	/**
	 * Shows a pickup sparkle at the given position.
	 */
	private final void spawnPickupAt(int xPos, int yPos) {
		addToLayer(new Sprite(xPos, yPos, rightButton.copy()), 59);
	}

	/**
	 * Removes a floater or rope the runner has hit or destroyed, shows a splash and score popup,
	 * and updates the rage and shield counts.
	 */
	private final void collectSprite(Sprite unit) {
		SpriteAnimation oldSplash = new SpriteAnimation();
		unit.listener = null;
		unit.remove();
		if(unit.hasFlag(512))
		{
			activeSprites.removeElement(unit);
		}
		// Kinds 3, 13, 14 and 15 count towards rage, extra life and the jump chain, but only
		// mid-jump in state 2; kind 16 counts towards rage and the chain only; other kinds get an
		// empty splash.
		switch(unit.timers[2])
		{
			case 3:
			case 13:
			case 14:
			case 15:
				if(state == 2)
				{
					rageCounter++;
					shieldCount++;
					chainCount++;
				}
				// activeObjects drops for every floater kind, whatever the state, which keeps the
				// cap in spawnFloater in step with what is in play.
				activeObjects--;
				oldSplash = slider.copy();
				break;
			case 16:
				if(state == 2)
				{
					rageCounter++;
					chainCount++;
				}
				oldSplash = panelSprite.copy();
				break;
		}
		addToLayer(new Sprite(
				unit.position[0],
				unit.position[1],
				oldSplash), 56);
		// Base points are 100 for an enemy, 75 for a drop, 50 for a bomb or balloon and 10 for a
		// rope.
		int add = 0;
		switch(unit.timers[2])
		{
			case 3:
				add = 100;
				break;
			case 13:
				add = 50;
				break;
			case 14:
				add = 75;
				break;
			case 15:
				add = 50;
				break;
			case 16:
				add = 10;
				break;
		}
		// During a jump, the points are multiplied by the chain count; a third enemy in one jump
		// scores 100 times 3 = 300 and shows "100x3".
		if(state == 2 && chainCount > 1)
		{
			addScore(add * chainCount);
			createTextWidget(add + "x" + chainCount, unit.position[0],
					unit.position[1], 52);
		}
		else
		{
			addScore(add);
			createTextWidget("" + add, unit.position[0],
					unit.position[1], 52);
		}
		// Rage starts on exactly the fifth destroy; if already boosted, the counter still resets
		// to 0 but the current boost is not extended.
		if(rageCounter == 5)
		{
			rageCounter = 0;
			if(!boosted)
			{
				// An active shield is ended first, because useShield refuses to start while
				// boosted and both phases share the timer sprite and flag 32768.
				if (shielded) {
					endShield();
				}

				boosted = true;
				spawnFollower(runnerSprite);
				// Code 4 reaches onEvent case 4, which in turn sets up code 5 to end the boost.
				timerSprite.startTimer(120, (byte) 4);
			}
		}
		setMenuItemValue("rage", rageCounter);
		setMenuItemValue("shield", shieldCount);
	}

	/**
	 * Handles timer codes: 1 turns a drop into a chest and releases a rope; 2 and 3 are the second
	 * and last shield phases; 4 and 5 are the second and last rage phases.
	 */
	public final void onEvent(final Sprite source, final int eventType) {
		switch (eventType) {
		case 1:
		{
			source.setStage(chestFrame.copy());
			final Sprite rope = new Sprite(ropeFrame);
			rope.position[0] = source.position[0];
			rope.setBottom(source.getBottom() - cellSize / 6);
			rope.depth = 59;
			// The rope, kind 16, is added straight to depth 59 rather than registered, so it does
			// not scroll but can still be collected through canContinue.
			rope.timers[2] = 16;
			add(rope);
			final Effect swing = new Slider(rope, 15);
			swing.setProperty(1, sideMargin + ropeFrame.getFrameBounds()[2] / 2);
			swing.setProperty(0, GameCanvas.width - (sideMargin + ropeFrame.getFrameBounds()[2] / 2));
			swing.setProperty(4, 8);
			swing.setProperty(10220222, 127);
			swing.setProperty(905071, 0 - GameCanvas.scaled(GraphicsUtil.FIXED_ONE / 5));
			rope.setXEffect(swing);
			rope.listener = this;
			if (GraphicsUtil.random(2) == 0) {
				swing.setProperty(10220220, (dashSpeed << 1) / 3);
			} else {
				swing.setProperty(10220220, 0 - (dashSpeed << 1) / 3);
			}
			final Effect drop = new Behavior(rope);
			drop.setProperty(21100214, 0);
			drop.setProperty(4, 10);
			drop.setProperty(10220220, bounceSpeed);
			drop.setProperty(21100210, GameCanvas.scaled(GraphicsUtil.FIXED_ONE / 2));
			drop.setProperty(21100212, GraphicsUtil.toFixed(cellSize) / 4 * 3);
			rope.setYEffect(drop);
			rope.setLimits(Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE, GameCanvas.height + frameSize);
			rope.setClampY((byte) 19);
			// Restarting the same timer fires this case again after 48, so a chest keeps releasing
			// ropes for as long as it stays in play.
			source.startTimer(48, (byte) 1);
			break;
		}
		// In the blink phase the runner keeps flag 32768, so hazards don't spawn and the scroll
		// stays at normal speed until code 3 ends the shield.
		case 2:
			runnerSprite.setFlag(32768, true);
			source.setBlink(1);
			source.startTimer(72, (byte) 3);
			break;
		case 3:
			runnerSprite.setFlag(32768, false);
			endShield();
			break;
		case 4:
			runnerSprite.setFlag(32768, true);
			source.startTimer(72, (byte) 5);
			break;
		// Clearing boosted here ends the double distance, double score and follower trail in
		// updateAnimation and updateFrame.
		case 5:
			runnerSprite.setFlag(32768, false);
			timerSprite.startTimer(0, (byte) 0);
			boosted = false;
			break;
		}
	}

	/**
	 * Runs when a sprite leaves the scene, whether destroyed or scrolled away; it keeps
	 * activeSprites and the counters in step and drives the game-over dialogs.
	 */
	public final void onDetach(final Sprite source) {
		if(source.hasFlag(512))
		{
			activeSprites.removeElement(source);
		}
		switch (source.timers[2]) {
		case 1:
			startAnimation(4, 24);
			break;
		// A floater that leaves uncollected lowers shieldCount by one, never below 0, and wipes
		// the rage progress.
		case 3:
		case 13:
		case 14:
		case 15:
			activeObjects--;
			shieldCount--;
			if(shieldCount < 0)
			{
				shieldCount = 0;
			}
			rageCounter = 0;
			setMenuItemValue("rage", rageCounter);
			setMenuItemValue("shield", shieldCount);
			break;
		// Kinds 4, 5 and 6 come from the end-game dialog chain: game over leads to 5, where a high
		// score shows a dialog leading to 6 and any other score ends the game at once.
		case 4:
			createDialogWidget(gameConfig.getText("G_GAME_OVER"),
					(short) 5, 128);
			break;
		case 5:
			if (gameConfig.isHighScore(score)) {
				createDialogWidget(gameConfig.getText("G_NEW_HIGH_SCORE"), (short) 6,
						128);
				break;
			}
			gameConfig.endGame();
			break;
		case 6:
			gameConfig.endGame();
			break;
		// Each spike or pit that leaves frees one slot under maxSpikes and under the limit of 3
		// checked in spawnEnemy.
		case 12:
		case 19:
			pendingJumps--;
			break;
		case 18:
			spawnShield();
			break;
		}
	}

	/**
	 * Returns false in the handled cases, after this class has moved or restarted the sprite
	 * itself, and true otherwise.
	 */
	public final boolean onBounds(final Sprite sprite, final int newBounds,
			final int oldBounds) {
		switch (sprite.timers[2]) {
		case 1:
			if (oldBounds == 9 && newBounds == 15
					&& (state == 2)) {
				// The runner reached the other wall.
				switch (facing) {
				case 0:
					facing = 1;
					// Landing puts the runner in state 1 against the new wall with the matching
					// run animation, and frame 3 or 4 of pauseFrame is picked to match that side.
					state = 1;
					runnerSprite.listener = null;
					runnerSprite.setStage(runnerRightFrame);
					runnerSprite
							.setRight(GameCanvas.width - sideMargin);
					pauseFrame.setFrameIndex(4);
					break;
				case 1:
					facing = 0;
					state = 1;
					runnerSprite.listener = null;
					runnerSprite.setStage(runnerLeftFrame);
					runnerSprite
							.setLeft(sideMargin);
					pauseFrame.setFrameIndex(3);
					break;
				}
				// Removing the x effect stops sideways motion, and the jump's markers are removed
				// because the jump is over.
				runnerSprite.setXEffect(null);
				targetSprite.remove();
				shadowSprite.remove();
				return false;
			}
			// The intro rise from onStart ends here, which hands control to the player in state 1.
			if (oldBounds == 9 && newBounds == 16
					&& state == 4) {
				state = 1;
			}
			break;
		// A bomb that reaches the far side gets a fresh Slider and is sent back the other way by
		// configureBalloon.
		case 13:
			if (oldBounds == 9 && newBounds == 15)
			{
				((Slider)sprite.xLimit).reset();
				configureBalloon(sprite);
				return false;
			}
			break;
		// A balloon reaching this bound switches to the one-shot hitFrame.
		case 15:
			if (oldBounds == 8 && newBounds == 16)
			{
				sprite.setStage(hitFrame.copy());
			}
			break;
		}
		return true;
	}

	/**
	 * Called as a sprite moves; it steers the jump chaser and eases bombs past the midline, and it
	 * never blocks the move.
	 */
	public final boolean canMove(final Sprite sprite) {
		switch (sprite.timers[2]) {
		// The chaser's two Oscillators are retargeted on the runner's current position, a trail
		// sparkle is left, and the chaser is then snapped onto the runner.
		case 2:
			sprite.xLimit.setProperty(1022023,
					GraphicsUtil.toFixed(runnerSprite.position[0]));
			sprite.yLimit.setProperty(1022023,
					GraphicsUtil.toFixed(runnerSprite.position[1]));
			spawnItem(sprite.position[0], sprite.position[1]);
			shadowSprite.position[0] = runnerSprite.position[0];
			shadowSprite.position[1] = runnerSprite.position[1];
			break;
		// Changes property 905071 to positive fallSpeed once a bomb is past the midline while
		// moving away from it, that is, on the right half with positive property 3 or on the left
		// half with negative property 3.
		case 13:
			if (sprite.position[0] <= GameCanvas.width / 2
					|| sprite.xLimit.getProperty(3) <= 0) {
				if(sprite.position[0] >= GameCanvas.width / 2
						|| sprite.xLimit.getProperty(3) >= 0)
				{
					break;
				}
			}
			sprite.xLimit.setProperty(905071, fallSpeed);
			break;
		}
		return true;
	}

	/**
	 * Checks each tick for overlaps with the runner and applies hits, destroys and pickups; it
	 * always returns true, so no sprite is stopped here.
	 */
	public final boolean canContinue(final Sprite source) {
		switch (source.timers[2]) {
		case 3:
		case 13:
		case 14:
		case 15:
		case 16:
			// Protection means shielded or boosted: then anything overlapping the runner or the
			// larger timer sprite is destroyed; unprotected, only the runner's own overlap counts.
			if((!shielded && !boosted) || (!source.overlaps(timerSprite) && !source.overlaps(runnerSprite)))
			{
				if(source.overlaps(runnerSprite) && state != 3)
				{
					// On a wall, a hit with no lives left starts the fall; otherwise it uses a
					// life and destroys the floater. Mid-jump, the floater is destroyed for free;
					// during the intro, nothing happens.
					switch(state)
					{
					case 1:
						if(jumpCharges <= 0)
						{
							startFall();
							return true;
						}
						useShield();
						break;
					case 2:
						break;
					default:
						return true;
					}
					collectSprite(source);
				}
				break;
			}
			collectSprite(source);
			break;
		case 7:
		case 8:
		case 9:
		case 10:
			if(source.overlaps(runnerSprite) && (state == 1 || state == 2))
			{
				// Kinds 7 to 10 map to gem indexes 0 to 3; picking the same index again adds to
				// the streak, and any other index starts a new streak at 1.
				final int gemType = source.timers[2] - 7;
				if(gemType == lastGemType)
				{
					comboStreak++;
				}
				else
				{
					comboStreak = 1;
				}
				lastGemType = gemType;
				setMenuItemIcon("gems", cornerFrames[gemType]);
				spawnPickupAt(source.position[0], source.position[1]);
				source.remove();
				createTextWidget("x" + comboStreak, source.position[0],
						source.position[1], 52);
				// Five of the same gem in a row give one life, and the streak starts again from 0.
				if(comboStreak == 5)
				{
					addCharge();
					comboStreak = 0;
					createTextWidget("+1", scoreSprite.getBounds()[0] + scoreSprite.getBounds()[2] / 2,
							scoreSprite.getBounds()[1] + scoreSprite.getBounds()[3] / 2,
							52);
				}
				setMenuItemValue("gems", comboStreak);
			}
			break;
		// Spikes and pits stay in play after a hit; they only take a life or start the fall, and
		// neither happens while protected or already falling.
		case 12:
		case 19:
			if(source.overlaps(runnerSprite) && state != 3 && !shielded && !boosted)
			{
				if(jumpCharges <= 0)
				{
					startFall();
					break;
				}
				useShield();
			}
			break;
		// The pickup is removed from activeSprites directly, which means onDetach will not place a
		// replacement.
		case 18:
			if (runnerSprite.overlaps(source)
					&& state != 3) {
				spawnPickupAt(source.position[0], source.position[1]);
				source.listener = null;
				source.remove();
				activeSprites.removeElement(source);
				createTextWidget("+1", source.position[0],
						source.position[1],
						52);
				addCharge();
			}
			break;
		}
		return true;
	}

	public final void onPause() {
		scoreSprite.remove();
	}

	/**
	 * Only closes the stream; no game state is read from it.
	 */
	public final void readState(DataInputStream dataIn) throws IOException {
		dataIn.close();
	}

	/**
	 * Starts a new game unless showNewGameDialog reports that it has taken over.
	 */
	public final void onResume() {
		if (showNewGameDialog()) {
			return;
		}
		onStart();
	}

	/**
	 * Builds the scene and resets the run counters; the runner rises in from below the screen in
	 * state 4 until onBounds hands over to state 1.
	 */
	public final void onStart() {
		initSprites();

		rageCounter = 0;
		distance = 0;
		level = 0;
		// Setting zero and then calling addCharge gives one life and also refreshes the label and
		// shows the counter panel.
		jumpCharges = 0;
		addCharge();
		floaterSpacing = 88;
		spikeSpacing = 88;
		maxFloaters = 1;
		maxSpikes = 1;
		scoreGoal = 10000;
		this.runnerSprite = new Sprite(runnerLeftFrame);
		runnerSprite.timers[2] = 1;
		runnerSprite.setLeft(sideMargin);
		runnerSprite.setTop(GameCanvas.height);
		runnerSprite.listener = this;
		addToLayer(runnerSprite, 60);
		// The runner's Slider moves it by minus scrollSpeed per step and stops it at three
		// quarters of the screen height.
		final Effect creationMovement = new Slider(
				runnerSprite, 16);
		creationMovement.setProperty(3, 0 - scrollSpeed);
		creationMovement.setProperty(10220222, 0);
		creationMovement.setProperty(4, 9);
		creationMovement.setProperty(1, GameCanvas.height / 4 * 3);
		runnerSprite.setYEffect(creationMovement);
		facing = 0;
		state = 4;
	}

	/**
	 * Opens the save stream only to close it again, then builds the scene without the resets that
	 * onStart applies.
	 */
	public final void onLoad() throws IOException {
		DataInputStream dataIn = gameConfig.openSaveStream();
		dataIn.close();
		initSprites();
	}

	/**
	 * Builds every animation, border, backdrop, the timer sprite, the HUD and the menu items, and
	 * creates a new activeSprites list; onStart and onLoad call it before anything else.
	 */
	private final void initSprites() {
		setBusy(GraphicsUtil.startBusy);

	    // The speeds are scaled from fixed values here, because they depend on GameCanvas.scale.
	    dashSpeed = GameCanvas.scaled(GraphicsUtil.toFixed(12));
	    fallSpeed = GameCanvas.scaled(GraphicsUtil.parseFixed("0.25"));
	    riseSpeed = GameCanvas.scaled(GraphicsUtil.parseFixed("0.65"));
	    bounceSpeed = GameCanvas.scaled(0 - GraphicsUtil.parseFixed("5"));
		loadSprites();
	    panelSprite.setMaxLoops(1);
	    panelSprite.setTicksPerFrame(2);
	    keyPad.setMaxLoops(1);

		// If jump.png fails to load, the image is null and the frames below are still built from
		// it.
		Image image;
		try {
			image = GraphicsUtil.loadImage("jump.png");
		} catch (Exception e) {
			e.printStackTrace();
			image = null;
		}

		// Sheet layout: run and enemy rows sit at y 0 and y frameSize, with jump, landing and
		// flight cells starting at x tileSize * 6; below them come the gem, pause, bomb and drop
		// rows, then the balloons, the ground strip and the pits.
		runnerLeftFrame = new SpriteAnimation(
				image, 0, 0, tileSize, frameSize, 3);
		runnerLeftFrame.setTicksPerFrame(2);
		runnerLeftFrame.setPlayMode(1);
		runnerRightFrame = new SpriteAnimation(
				image, 0 + tileSize * 3, 0,
				tileSize, frameSize, 3);
		runnerRightFrame.setTicksPerFrame(2);
		runnerRightFrame.setPlayMode(1);
		runnerJumpFrame = new SpriteAnimation(
				image, 0 + tileSize * 6, 0 + frameSize,
				frameSize, tileSize, 4);
		landingFrame = new SpriteAnimation(
				image, 0 + tileSize * 6, 0,
				frameSize, frameSize, 4);
		leftFlyFrame = new SpriteAnimation(
				image, 0 + tileSize * 6, 0 + frameSize + tileSize,
				frameSize, tileSize, 1);
		rightFlyFrame = new SpriteAnimation(
				image, 0 + tileSize * 6 + frameSize, 0 + frameSize + tileSize,
				frameSize, tileSize, 1);
		// The splash animation joins two vertical trail frames and two horizontal ones into a
		// single four-frame animation.
		splashFrames = new SpriteAnimation(false);
		SpriteAnimation trail = new SpriteAnimation(
				image, 0 + tileSize * 6 + (frameSize << 1), 0 + frameSize + tileSize,
				cellSize / 3, tileSize, 2);
		splashFrames.addFrame(trail.getFrame(0));
		splashFrames.addFrame(trail.getFrame(1));
		trail = new SpriteAnimation(
				image, 0 + tileSize * 6 + (frameSize << 1) + (cellSize / 3 << 1), 0 + frameSize + tileSize,
				tileSize, cellSize / 3, 2, SpriteAnimation.down, SpriteAnimation.frameLoop);
		splashFrames.addFrame(trail.getFrame(0));
		splashFrames.addFrame(trail.getFrame(1));
		enemyLeftFrame = new SpriteAnimation(
				image, 0, 0 + frameSize,
				tileSize, frameSize, 3);
		enemyLeftFrame.setTicksPerFrame(2);
		enemyLeftFrame.setPlayMode(1);
		enemyRightFrame = new SpriteAnimation(
				image, 0 + tileSize * 3, 0 + frameSize,
				tileSize, frameSize, 3);
		enemyRightFrame.setTicksPerFrame(2);
		enemyRightFrame.setPlayMode(1);
		spikeLeftFrame = new SpriteAnimation(
				image, tileSize * 6 + (frameSize << 2), 0,
				cellSize << 1, cellSize, 1);
		spikeRightFrame = new SpriteAnimation(
				image, tileSize * 6 + (frameSize << 2), cellSize,
				cellSize << 1, cellSize, 1);
		// Frame bounds for the spikes are given in pixels relative to the sprite's centre.
		spikeLeftFrame.setFrameBounds(new int [] {0 - cellSize, 0 - cellSize/2 + cellSize/9, (cellSize << 1) - (cellSize/9 << 1), cellSize - (cellSize/9 << 1) });
		spikeRightFrame.setFrameBounds(new int [] {0 - cellSize + (cellSize/9 << 1), 0 - cellSize/2 + cellSize/9, (cellSize << 1) - (cellSize/9 << 1), cellSize - (cellSize/9 << 1) });
		cornerFrames = new SpriteAnimation[4];
		// Gems are half-frame cells, three frames each, set out two by two below the enemy row.
		int halfFrame = frameSize / 2;
		cornerFrames[0] = new SpriteAnimation(
				image, 0, (frameSize<<1),
				halfFrame, halfFrame, 3);
		cornerFrames[1] = new SpriteAnimation(
				image, (halfFrame*3), (frameSize<<1),
				halfFrame, halfFrame, 3);
		cornerFrames[2] = new SpriteAnimation(
				image, 0, (frameSize<<1)+halfFrame,
				halfFrame, halfFrame, 3);
		cornerFrames[3] = new SpriteAnimation(
				image, (halfFrame*3), (frameSize<<1)+halfFrame,
				halfFrame, halfFrame, 3);
		for (int c = 0; c < 4; c++) {
			cornerFrames[c].setPlayMode(1);
			cornerFrames[c].setTicksPerFrame(2);
		}

		pauseFrame = new SpriteAnimation(
				image, 0, (frameSize<<1)+(halfFrame<<1),
				spriteSize, spriteSize, 4);
		pauseFrame.setTicksPerFrame(2);
		powerupFrame = new SpriteAnimation(image, (halfFrame*6), (frameSize<<1), cellSize, cellSize, 1);
		bombFrame = new SpriteAnimation(
				image, (spriteSize << 2), frameSize+(tileSize<<1),
				frameSize, frameSize, 4);
		bombFrame.setTicksPerFrame(2);
		dropFrame = new SpriteAnimation(
				image, (spriteSize << 2), (frameSize<<1)+(tileSize<<1),
				frameSize, cellSize << 1, 3);
		dropFrame.setTicksPerFrame(4);
		// The drop plays its three frames in the order 1, 0, 2, 0, repeating.
		dropFrame.setSequence(new int [] {1,0,2,0 });
		dropFrame.setPlayMode(1);
		chestFrame = new SpriteAnimation(
				image, (spriteSize << 2)+(frameSize*3), (frameSize<<1)+(tileSize<<1),
				frameSize, cellSize << 1, 1);
		chestFrame.setTicksPerFrame(6);
		chestFrame.setMaxLoops(1);
		// chestFrame and hitFrame play once with a parent animation set.
		chestFrame.setParent(dropFrame);
		ropeFrame = new SpriteAnimation(
				image,
				(halfFrame*6)+cellSize, frameSize<<1,
				halfFrame, halfFrame, 2, SpriteAnimation.down, SpriteAnimation.frameLoop);
		shieldIcon = new SpriteAnimation(
				image,
				(halfFrame*7)+cellSize, (frameSize<<1)+halfFrame,
				halfFrame, halfFrame, 1);
		rageIcon = new SpriteAnimation(
				image,
				(halfFrame<<3)+cellSize, (frameSize<<1)+halfFrame,
				halfFrame, halfFrame, 1);
		balloonFrame = new SpriteAnimation(
				image, 0, (frameSize<<1)+(halfFrame<<1)+spriteSize,
				frameSize, frameSize, 3);
		balloonFrame.setTicksPerFrame(2);
		balloonFrame.setPlayMode(1);
		hitFrame = new SpriteAnimation(
				image, frameSize*3, (frameSize<<1)+(halfFrame<<1)+spriteSize,
				frameSize, frameSize, 1);
		hitFrame.setTicksPerFrame(3);
		hitFrame.setMaxLoops(1);
		hitFrame.setParent(balloonFrame);
		// The ground strip spans the panel plus one edgeInset on each side; with width 176, margin
		// 24 and inset 2, that is 132 wide.
		groundFrame = new SpriteAnimation(
				image, 0, frameSize*3+(halfFrame<<1)+spriteSize,
				GameCanvas.width - (sideMargin<<1) + (edgeInset << 1), rowHeight, 1);
		leftPitFrame = new SpriteAnimation(
				image, 0, (frameSize * 3)+ (halfFrame<<1) + spriteSize + rowHeight,
				cellSize << 2, cellSize << 1, 1);
		rightPitFrame = new SpriteAnimation(
				image, cellSize << 2, (frameSize * 3)+ (halfFrame<<1) + spriteSize + rowHeight,
				cellSize << 2, cellSize << 1, 1);
		// The bounds set here replace the earlier ones; with cellSize 24 (cellSize/9 = 2), the box
		// is 40 by 16 and starts 8 above centre, and the right spike's box starts 8 further right.
		spikeLeftFrame.setFrameBounds(new int [] {0 - cellSize, 0 - cellSize/2 + (cellSize/9 << 1), (cellSize << 1) - (cellSize/9 << 2), cellSize - (cellSize/9 << 2)});
		spikeRightFrame.setFrameBounds(new int [] {0 - cellSize + (cellSize/9 << 2), 0 - cellSize/2 + (cellSize/9 << 1), (cellSize << 1) - (cellSize/9 << 2), cellSize - (cellSize/9 << 2)});

		// A new list on every call, so sprites from an earlier run no longer scroll or block
		// spawns.
		this.activeSprites = new Vector();
		try {
			leftBorder = new ScrollingImage(GraphicsUtil.loadImage("jump_border_left.png"));
	        rightBorder =  new ScrollingImage(GraphicsUtil.loadImage("jump_border_right.png"));
	        backdrop = new Sprite(new SpriteAnimation(GraphicsUtil.loadImage("jump_bg.png")));
		} catch (Exception e) {
			e.printStackTrace();
		}
        // The borders fill the margins, ending flush with the panel on each side, and the backdrop
        // sits bottom-centred on layer 0.
        leftBorder.setRight(sideMargin);
        leftBorder.setTop(0);
        addToLayer(leftBorder, 50);
        rightBorder.setLeft(GameCanvas.width - sideMargin);
        rightBorder.setTop(0);
        addToLayer(rightBorder, 50);
        backdrop.position[0] = GameCanvas.width/2;
        backdrop.setBottom(GameCanvas.height);
        addToLayer(backdrop, 0);
		// Kind 17 with this class as listener, hidden until useShield shows it.
		timerSprite = new Sprite(pauseFrame);
		timerSprite.listener = this;
		timerSprite.timers[2] = 17;
		addToLayer(timerSprite, 60);

		buildHud();

		shielded = false;
		timerSprite.hide();
        scoreSprite.hide();
		// The score item is keyed by its localized text, the same key addScore passes to
		// setMenuItemValue.
		addMenuItem(gameConfig.getText("G_SCORE"), 7);
		addIconMenuItem("shield", shieldIcon, "x", 1);
        addIconMenuItem("rage", rageIcon, "x", 1);

		playTheme();
	}

	/**
	 * Only in states 1 and 2 does it spawn, scroll and advance distance, score and level; the
	 * intro and the fall only run GameScreen's own update.
	 */
	public final boolean updateAnimation() {
	    switch(state)
	    {
	    case 1:
	    case 2:
		 // The two spawners are called in random order, so neither one always gets first claim on
		 // the shared gap and counters.
		 if(GraphicsUtil.random(2) == 0)
		 {
			 spawnFloater();
			 spawnHazard();
		 }
		 else
		 {
			 spawnHazard();
			 spawnFloater();
		 }
		// With nothing in play, a cooldown is raised so one spawner skips its random roll and
		// places something this tick, unless a cap or gap blocks it.
		if (activeObjects == 0
				&& pendingJumps == 0) {
			if(GraphicsUtil.random(2) == 0)
			{
				spikeCooldown++;
				spawnHazard();
			}
			else
			{
				floaterCooldown++;
				spawnFloater();
			}
		}
		// Ten floater destroys during jumps, less one for each that escaped, earn an extra-life
		// pickup.
		if(shieldCount >= 10)
		{
			shieldCount = 0;
			spawnShield();
		}
		int newSpeed = boosted && !runnerSprite.hasFlag(32768) ? boostSpeed : scrollSpeed;
	    leftBorder.scroll(newSpeed);
	    rightBorder.scroll(newSpeed);

		// Every registered sprite scrolls down by the chosen speed; bombs and balloons also have
		// their effect origins moved so their motion follows the scroll.
		for (Enumeration e = activeSprites.elements();e.hasMoreElements();)
		{
			final Sprite current = (Sprite) e.nextElement();
			current.position[1] += newSpeed;
			switch(current.timers[2])
			{
			case 13:
			{
				// Bombs scroll at half speed.
				current.position[1] -= newSpeed/2;
				final Behavior bounce = (Behavior) current.yLimit;
				bounce.setProperty(21100213, bounce.getProperty(21100213) + GraphicsUtil.toFixed(newSpeed/2));
				break;
			}
			case 15:
				((Behavior) current.yLimit).shift(newSpeed);
				break;
			}
		}
		// Distance and score rise 2 per tick while boosted and 1 otherwise.
		distance += boosted ? 2 : 1;
		addScore(boosted ? 2 : 1);
		// Testing the remainder against the step size stops a boosted step of 2 from jumping past
		// a multiple of 320; for example, 319 to 321 gives 321 % 320 = 1, which is below 2.
		if(distance % 320 < (boosted ? 2 : 1))
		{
			level++;
			System.out.println("LEVEL UP " + level);
			 // Hazard odds reach their floor of 16 after 36 levels, and floater odds reach 32 at
			 // level 7; maxFloaters grows on even levels up to 10, and maxSpikes on every fifth
			 // level up to 4.
			 spikeSpacing -= 2;
			 if(spikeSpacing < 16)
			 {
				 spikeSpacing = 16;
			 }
			 floaterSpacing -= 8;
			 if(floaterSpacing < 32)
			 {
				 floaterSpacing = 32;
			 }
	         if((level % 2 == 0) && (maxFloaters < 10))
	         {
	             maxFloaters ++;
	         }
	         if((level % 5 == 0) && (maxSpikes < 4))
	         {
	             maxSpikes ++;
	         }
		}
		break;
	    }
		return super.updateAnimation();
	}

	/**
	 * Keeps the timer sprite on the runner, leaves a follower trail while boosted, and during a
	 * jump changes the runner's property 905071 from minus fallSpeed to fallSpeed once it crosses
	 * the midline.
	 */
	public final boolean updateFrame() {
		timerSprite.position[0] = runnerSprite.position[0];
		timerSprite.position[1] = runnerSprite.position[1];

		// Leave a trail behind the runner whilst boosted.
		if(boosted)
		{
			Sprite chaser = spawnFollower(runnerSprite);
			if(runnerSprite.hasFlag(32768))
			{
				chaser.setBlink(1);
			}
		}
		switch (state) {

		case 2:

			switch (facing) {
			case 0:
				if (runnerSprite.position[0] > GameCanvas.width / 2) {
					runnerSprite.xLimit.setProperty(905071, fallSpeed);
				}
				return true;
			case 1:
				if (runnerSprite.position[0] < GameCanvas.width / 2) {
					runnerSprite.xLimit.setProperty(905071, fallSpeed);
				}
				return true;
			default:
				return true;
			}
		}
		return true;
	}

	/**
	 * Crossing scoreGoal places the extra-life pickup; for example, 9990 plus 20 triggers it, but
	 * later adds don't, because score is then no longer below the goal.
	 */
	private final void addScore(int points) {
		if(score < scoreGoal)
		{
			if(score + points >= scoreGoal)
			{
				spawnShield();
			}
		}
		score += points;
		setMenuItemValue(gameConfig.getText("G_SCORE"), score);
	}

	/**
	 * Keys act only in state 1: actions 6 and 17 spend a life on the shield, and action 8 starts a
	 * jump.
	 */
	public final void onKey(int key) {
		int gameAction = gameConfig
				.getGameAction(key);

		switch (state) {
		case 1:
			switch (gameAction) {
			case 6:
			case 17:
				useShield();
				return;
			case 8:
			{
				// Reset the chain on jump
				chainCount = 0;
				// The jump Slider carries the runner across the panel, stopping half a frame
				// inside each edge, and it is pointed away from the current wall at dashSpeed.
				final Effect motion = new Slider(
						runnerSprite, 15);
				motion.setProperty(1, sideMargin + (frameSize/2));
				motion.setProperty(0, GameCanvas.width
						- (sideMargin + (frameSize/2)));
				motion.setProperty(4, 9);
				motion.setProperty(10220222, 0);
				motion.setProperty(905071, 0 - fallSpeed);
				runnerSprite.setXEffect(motion);
				runnerSprite.listener = this;
				runnerSprite.setStage(runnerJumpFrame);
				state = 2;
				if (facing == 0) {
					motion.setProperty(10220220, dashSpeed);
				} else {
					motion.setProperty(10220220, 0 - dashSpeed);
				}
				final Effect jumpDynamic = new Behavior(
						runnerSprite);
				// The vertical Behavior is anchored at the take-off height, with bounceSpeed as
				// property 10220220 and riseSpeed as property 21100210.
				jumpDynamic.setProperty(21100213,
						GraphicsUtil.toFixed(runnerSprite.position[1]));
				jumpDynamic.setProperty(21100214, 0);
				jumpDynamic.setProperty(4, 9);
				jumpDynamic.setProperty(10220220, bounceSpeed);
				jumpDynamic.setProperty(21100210, riseSpeed);
				runnerSprite.setYEffect(jumpDynamic);

				// An invisible sprite that chases the runner during the jump.
				final Sprite chaser = new Sprite(keyPad.copy());
				chaser.stage.reset();
				chaser.position[0] = runnerSprite.position[0];
				chaser.position[1] = runnerSprite.position[1];
				chaser.listener = this;
				chaser.timers[2] = 2;
				chaser.hide();
				final Effect chaseX = new Oscillator(chaser, 15);
				chaseX.setProperty(1022022, GraphicsUtil.toFixed(tileSize / 2));
				chaseX.setProperty(10220220, GraphicsUtil.toFixed(24));
				chaseX.setProperty(1022023, GraphicsUtil.toFixed(runnerSprite.position[0]));
				chaser.setXEffect(chaseX);
				final Effect chaseY = new Oscillator(chaser, 16);
				chaseY.setProperty(1022022, GraphicsUtil.toFixed(tileSize / 2));
				chaseY.setProperty(10220220, GraphicsUtil.toFixed(24));
				chaseY.setProperty(1022023, GraphicsUtil.toFixed(runnerSprite.position[1]));
				chaser.setYEffect(chaseY);
				addToLayer(chaser, 59);
				shadowSprite = chaser;
				spawnItem(chaser.position[0], chaser.position[1]);

				// Marks the take-off point; onBounds or startFall removes it together with the
				// chaser.
				targetSprite = new Sprite(landingFrame);
				targetSprite.position[0] = runnerSprite.position[0];
				targetSprite.position[1] = runnerSprite.position[1];
				addToLayer(targetSprite, 58);
				return;
			}
			default:
				return;
			}
		default:
			break;
		}
	}

	public final void onTimer(int key) {
	}

	/**
	 * Loads the theme once; playTheme replays the stored handle.
	 */
	public final void initLayout() {
		theme = gameConfig.loadSound("theme");
	}

	/**
	 * Skipped once the state is GAME_QUIT.
	 */
	public final void playTheme() {
	    if(state == GAME_QUIT)
	    {
	      return;
	    }
		GameCanvas.playSound(theme, 0);
	}

	public final int getScore() {
		return score;
	}

	/**
	 * Opens the quit dialog and returns false.
	 */
	public final boolean handleBack() {
		showQuitDialog();
		return false;
	}

	/**
	 * The score is cleared before GameScreen closes the dialog.
	 */
	public final void dismissDialog() {
		score = 0;
		super.dismissDialog();
	}

	/**
	 * The stage bounds start hudHeight above this screen's top and are hudHeight taller than the
	 * canvas, which makes room for the HUD above the play area.
	 */
	public final Bounds createStage() {
		return new DigitSet(getBounds()[0], getBounds()[1] - GameScreen.hudHeight,
				GameCanvas.width,
				GameCanvas.height + GameScreen.hudHeight);
	}
}
