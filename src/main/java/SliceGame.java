/*
 * Runs a slicing arcade mode on top of GameScreen. Targets are placed at spawnHeight, moved
 * vertically by an Oscillator and horizontally by a Slider, and any sprite tagged 2 that overlaps
 * them cuts them into halves, a top piece and debris. updateFrame paces spawning through spawnWave
 * and spawnSprite on a tick counter. The GameScreen callbacks branch on each sprite's timers[2]
 * tag: 1 for targets, 2 for slicers, 6 to 8 for the end-of-game steps and 10 for the easy-mode
 * digit legend. Score, lives, combo and the difficulty counters are instance state changed by
 * canContinue and onDetach and shown through updateHud. initLevel must run before any spawn
 * because it creates the vectors, frames and hosts.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class SliceGame extends GameScreen {
    /**
     * RGB triple set in the static block alongside the inherited panel colours.
     */
    public static int[] colorPalette;
    /**
     * Selects the easier rules: three lives instead of two, the numbered cell grid and start
     * legend, fewer live hazard targets, and a smaller score gap between extra lives. laneLimit
     * and levelStep read it when they are initialised, so they keep the value it has at class
     * load.
     */
    private static boolean easyMode = true;
    /**
     * When set, spawnSprite may swap in larger oscillator values, based on spawnHeight minus a
     * third or two thirds of the screen height.
     */
    private static boolean sparkEnabled = true;
    /**
     * Sound id from initLayout, -1 until then; playTheme passes it to GameCanvas.playSound.
     */
    private static int themeId = -1;

    private int score;
    private Sprite background;
    private Group menuLayer;
    /**
     * Cells indexed [column][row], filled by buildGrid only in easy mode and chosen by the digit
     * keys in onKey.
     */
    private GridCell[][] cellGrid = new GridCell[3][3];

    /**
     * One entry per target type 0 to 5, cut by loadFrames from slice0.png to slice5.png: whole
     * target, left and right halves, top piece and a six-frame debris strip.
     */
    private SpriteAnimation[] fullSlices;
    private SpriteAnimation[] leftSlices;
    private SpriteAnimation[] rightSlices;
    private SpriteAnimation[] topSlices;
    private SpriteAnimation[] bottomSlices;
    /**
     * Single frame from slice.png, shown as the splash when a life is lost or gained.
     */
    private SpriteAnimation hitEffectFrame;
    /**
     * Eight-frame animation played once; canMove copies it into a slicer's group.
     */
    private SpriteAnimation bonusFrame;

    /**
     * Sprites already placed in the current wave, which spawnSprite avoids overlapping; emptied at
     * the end of each wave.
     */
    private Vector pendingSprites = new Vector();
    /**
     * Attached targets tagged 1. spawnSprite refuses new ones once it holds 8, onDetach removes
     * them, and canContinue scans it for hits.
     */
    private Vector activeSprites;
    /**
     * Sprites registered through addListener, removed together by clearListeners.
     */
    private Vector listeners;

    /**
     * Edge of a whole target, three units; the half-target strips are two units wide.
     */
    private static final int sliceSize;
    /**
     * Fixed-point horizontal speed for new targets, a quarter unit.
     */
    private static int horizontalStep;
    /**
     * Fixed-point fall acceleration chosen per unitSize; the cut halves fall at twice this.
     */
    private static int gravity;
    /**
     * Fixed-point slowdown, applied negated to target and half sliders.
     */
    private static int drag;
    public static int halfSize;
    /**
     * Fixed-point sideways speed of the two halves, applied in opposite directions.
     */
    private static int spinSpeed;
    /**
     * Top edge given to every new target, and the base of its vertical oscillator values; the
     * target's bottom limit is this plus half a target.
     */
    private static int spawnHeight;
    /**
     * Cap on missCount, the number of live hazard targets of type 4 or 5: 2 in easy mode, 3
     * otherwise.
     */
    private static int laneLimit = easyMode ? 2 : 3;
    /**
     * Points between extra lives; nextBonus starts here and advances by this after each bonus
     * life.
     */
    private static int levelStep = easyMode ? 1000 : 2500;
    /**
     * Ticks between waves; starts at 36 and drops by one every speedStep hits, down to 12.
     */
    private int spawnInterval;
    /**
     * Gates hazard spawns: one is rolled only while this is below 11, and random(spawnBudget) must
     * give 0. It drops on difficulty steps, down to 2.
     */
    private int spawnBudget;
    /**
     * Number of hits between spawnInterval reductions; grows as difficulty steps pass.
     */
    private int speedStep = 2;
    /**
     * Divisor of hitCount that triggers the next difficulty step; grows by one per step.
     */
    private int levelPeriod = 5;
    private int hitCount;
    /**
     * Running multiplier: each normal slice raises it and earns 25 times its new value.
     */
    public int comboCount;
    private int tickCount;
    /**
     * Consecutive hazard spawns; a normal spawn resets it, and it must stay below 2 (easy) or 3
     * for another hazard.
     */
    private int streak;
    /**
     * Score threshold that grants the next extra life.
     */
    private int nextBonus;
    /**
     * Hazard targets spawned and not yet gone: raised on spawn, lowered when a hazard is sliced or
     * leaves unsliced.
     */
    private int missCount;
    /**
     * Remaining lives; play ends only when a loss takes this below zero, so 0 is still playable.
     */
    private int lives;
    /**
     * Two figures at the screen bottom; after each slice one of them, picked at random, animates.
     */
    private Host hostLeft;
    private Host hostRight;

    static {
        GameScreen.panelColor = new int[]{213, 190, 133};
        GameScreen.panelLightColor = new int[]{232, 215, 165};
        GameScreen.panelDarkColor = new int[]{129, 109, 76};
        GameScreen.textColor = new int[]{59, 59, 59};
        colorPalette = new int[]{189, 128, 152};
        // Sizes scale with the inherited unitSize; for unitSize 8, sliceSize is 24 and the three
        // fixed values are built from 2, 4 and 2.
        sliceSize = unitSize * 3;
        horizontalStep = GraphicsUtil.toFixed(unitSize / 4);
        halfSize = GraphicsUtil.toFixed(unitSize / 2);
        spinSpeed = GraphicsUtil.toFixed(unitSize / 4);

        // Gravity, drag and spawnHeight come from a table keyed on unitSize; any size not listed,
        // such as 16, gets the default row.
        switch (unitSize) {
            case 8: {
                gravity = GraphicsUtil.parseFixed("0.2");
                drag = GraphicsUtil.parseFixed("0.03");
                spawnHeight = 160;

                break;
            }

            case 12: {
                spawnHeight = 220;
                gravity = GraphicsUtil.parseFixed("0.12");
                drag = GraphicsUtil.parseFixed("0.02");

                break;
            }

            case 24: {
                gravity = GraphicsUtil.parseFixed("0.24");
                drag = GraphicsUtil.parseFixed("0.04");
                spawnHeight = 480;

                break;
            }

            case 36: {
                gravity = GraphicsUtil.parseFixed("0.36");
                drag = GraphicsUtil.parseFixed("0.06");
                spawnHeight = 640;

                break;
            }

            case 48: {
                gravity = GraphicsUtil.parseFixed("0.48");
                drag = GraphicsUtil.parseFixed("0.08");
                spawnHeight = 960;

                break;
            }

            case 72: {
                gravity = GraphicsUtil.parseFixed("0.72");
                drag = GraphicsUtil.parseFixed("0.12");
                spawnHeight = 1280;

                break;
            }

            default: {
                gravity = GraphicsUtil.parseFixed("0.18");
                drag = GraphicsUtil.parseFixed("0.03");
                spawnHeight = 320;

                break;
            }
        }
    }

    public SliceGame(final GameCanvas canvas) {
        super(canvas);
    }

    /**
     * Removes each registered sprite from its parent, then empties the vector so later calls find
     * nothing left over.
     */
    public final void clearListeners() {
        for (final Enumeration enumeration = listeners.elements();
                enumeration.hasMoreElements();) {
            final Sprite sprite = (Sprite)enumeration.nextElement();
            sprite.remove();
        }

        listeners.removeAllElements();
    }

    /**
     * Duplicates are kept, so a sprite added twice gets remove called twice.
     */
    public final void addListener(final Sprite sprite) {
        listeners.addElement(sprite);
    }

    /**
     * Cuts each slice image into five animations. For unitSize 8 (sliceSize 24): whole at x 0,
     * 24x24; left half at x 24, 16 wide; right half at x 40; top at x 56, 24 by 20; debris at x
     * 56, y 20, six 4x4 frames. A failed image prints its stack trace and leaves that type's slots
     * null.
     */
    private final void loadFrames() {
        fullSlices = new SpriteAnimation[6];
        leftSlices = new SpriteAnimation[6];
        rightSlices = new SpriteAnimation[6];
        topSlices = new SpriteAnimation[6];
        bottomSlices = new SpriteAnimation[6];

        for (int i = 0; i < 6; ++i) {
            try {
                final Image image = GraphicsUtil.loadImage("slice" + i + ".png");
                fullSlices[i] = new SpriteAnimation(image, 0, 0, sliceSize, sliceSize, 1);
                leftSlices[i] = new SpriteAnimation(image, sliceSize, 0, unitSize << 1, sliceSize, 1);
                rightSlices[i] = new SpriteAnimation(image, sliceSize + (unitSize << 1), 0, unitSize << 1, sliceSize, 1);
                topSlices[i] = new SpriteAnimation(image, sliceSize + (unitSize << 2), 0, sliceSize, (unitSize << 1) + unitSize / 2, 1);
                bottomSlices[i] = new SpriteAnimation(image, sliceSize + (unitSize << 2), (unitSize << 1) + unitSize / 2, unitSize / 2, unitSize / 2, 6);
            } catch (Exception error) {
                error.printStackTrace();
            }
        }

        // slice.png holds the eight-frame bonus strip at the origin and the one-unit splash at x 2
        // units; a failure here leaves both unset and prints nothing.
        try {
            final Image image = GraphicsUtil.loadImage("slice.png");
            bonusFrame = new SpriteAnimation(image, 0, 0, unitSize / 2, unitSize / 2, 8, SpriteAnimation.across, 4);
            bonusFrame.setTicksPerFrame(1);
            bonusFrame.setMaxLoops(1);
            hitEffectFrame = new SpriteAnimation(image, unitSize << 1, 0, unitSize, unitSize, 1);
        } catch (Exception ex) {}
    }

    /**
     * Lives show as 0 once negative, which happens only on the step that ends the game.
     */
    private final void updateHud() {
        setMenuItemValue(gameConfig.getText("G_SCORE"), score);
        setMenuItemValue(gameConfig.getText("G_LIVES"), Math.max(lives, 0));
    }

    /**
     * Splits the screen into three columns and three rows, each cell inset by one pixel and three
     * pixels smaller. On a 240x320 screen, cell [1][2] sits at 81,213 and measures 77x103.
     */
    private final void buildGrid() {
        final int width = GameCanvas.screenWidth / 3;
        final int height = GameCanvas.screenHeight / 3;
        int startX = 0;
        int startY = 0;

        for (int x = 0; x < 3; ++x) {
            for (int y = 0; y < 3; ++y) {
                cellGrid[x][y] = new GridCell(this, startX + 1, startY + 1, width - 3, height - 3);
                startY += height;
            }

            startX += width;
            startY = 0;
        }
    }

    /**
     * Chooses the wave size from the score band and a roll out of 500, then spawns that many
     * targets in turn. At score 6000 a roll of 450 gives 3, while a roll of 200 keeps the default
     * 1.
     */
    private final void spawnWave() {
        int count = 1;
        final int roll = GraphicsUtil.random(500);

        if (score > 7500) {
            if (roll > 475) {
                count = 4;
            } else if (roll > 425) {
                count = 3;
            } else if (roll > 300) {
                count = 2;
            }
        } else if (score > 5000) {
            if (roll > 425) {
                count = 3;
            } else if (roll > 300) {
                count = 2;
            }
        } else if (score > 3750) {
            if (roll > 450) {
                count = 3;
            } else if (roll > 350) {
                count = 2;
            }
        } else if (score > 2500) {
            if (roll > 475) {
                count = 3;
            } else if (roll > 350) {
                count = 2;
            }
        } else if (score > 1250) {
            if (roll > 350) {
                count = 2;
            }
        } else if (score > 625 && roll > 400) {
            count = 2;
        }

        // Each placed sprite joins pendingSprites so the later ones in the wave avoid it; a null
        // returned on a full field is skipped.
        for (int i = 0; i < count; ++i) {
            final Sprite sprite;

            if ((sprite = spawnSprite(pendingSprites)) != null) {
                pendingSprites.addElement(sprite);
            }
        }

        // Emptied so that the next wave, and resumePlay, place targets without regard to this one.
        pendingSprites.removeAllElements();
    }

    /**
     * Builds one target tagged 1 and registers it, or returns null when 8 are already active.
     * vector holds the wave's earlier sprites for the overlap test.
     */
    private final Sprite spawnSprite(final Vector vector) {
        if (activeSprites.size() >= 8) {
            return null;
        }

        // Types below 4 cost a life if they leave unsliced; 4 and 5 cost a life when sliced.
        int type = GraphicsUtil.random(4);
        final int maxFake = easyMode ? 2 : 3;

        // Needs streak, missCount and spawnBudget all under their caps. spawnBudget starts at 12,
        // so no hazard appears until two difficulty steps have lowered it to 10.
        if (streak < maxFake && missCount < laneLimit && spawnBudget < 11 && GraphicsUtil.random(spawnBudget) == 0) {
            if (GraphicsUtil.random(2) == 0) {
                type = 4;
            } else {
                type = 5;
            }

            ++streak;
            ++missCount;
        } else {
            // Any normal spawn ends the run of consecutive hazards.
            streak = 0;
        }

        final Sprite sprite;
        (sprite = new WrapSprite(fullSlices[type])).setTop(spawnHeight);
        boolean placed = false;
        int attempts = 0;

        // Pick a horizontal position that does not overlap the sprites of the current wave.
        while (!placed) {
            // x is spread over twice the screen width, starting half a screen left of the edge, so
            // a target may begin off either side.
            sprite.position[0] = GraphicsUtil.random(GameCanvas.screenWidth << 1) - GameCanvas.screenWidth / 2;

            // With no earlier sprite in the wave, any x is accepted.
            if (vector.size() == 0) {
                placed = true;

                continue;
            }

            // After ten overlapping tries the last x is kept and the target is moved half a target
            // further down instead.
            if (attempts == 10) {
                sprite.setTop(spawnHeight + sliceSize / 2);
                placed = true;

                continue;
            }

            // Any overlap counts an attempt and forces a retry; placed stays true only if the loop
            // ends without finding one.
            for (final Enumeration enumeration = vector.elements(); enumeration.hasMoreElements();) {
                final Sprite other;

                if ((other = (Sprite)enumeration.nextElement()).overlaps(sprite)) {
                    ++attempts;
                    placed = false;

                    break;
                }

                placed = true;
            }
        }

        final Oscillator oscillator;
        (oscillator = new Oscillator(sprite, 16)).setProperty(1022021, 180);
        // Default vertical values are spawnHeight less one unit, in fixed point, and 1.75; the
        // spark branch below may replace both.
        oscillator.setProperty(1022022, GraphicsUtil.toFixed(spawnHeight - unitSize));
        oscillator.setProperty(10220220, GraphicsUtil.parseFixed("1.75"));

        final Slider slider;
        (slider = new Slider(sprite, 15)).setProperty(10220220, (sprite.position[0] <= sliceSize / 2) ? horizontalStep : ((sprite.position[0] >= GameCanvas.screenWidth - sliceSize / 2) ? (0 - horizontalStep) : ((GraphicsUtil.random(2) == 0) ? horizontalStep : (0 - horizontalStep))));
        // The starting speed set just above is plus or minus horizontalStep. It is rightward at or
        // left of half a target width, leftward at or past the right margin, and random in
        // between. Properties 1 and 0 receive those same two margins.
        slider.setProperty(905071, 0 - drag);
        slider.setProperty(10220222, 127);
        slider.setProperty(4, 7);
        slider.setProperty(1, 0 + sliceSize / 2);
        slider.setProperty(0, GameCanvas.screenWidth - sliceSize / 2);
        sprite.setXEffect(slider);

        // In easy mode only normal targets qualify, and the roll range is score/1000 + 1. Below
        // 1000 points the range is 1; at 2500 it is 3, where results 1 and 2 pick the larger
        // values.
        if (sparkEnabled && (!easyMode || type < 4)) {
            switch (GraphicsUtil.random(easyMode ? ((score / 1000) + 1) : 3)) {
                case 1: {
                    oscillator.setProperty(1022022, GraphicsUtil.toFixed(spawnHeight - (GameCanvas.screenHeight / 3)));
                    oscillator.setProperty(10220220, GraphicsUtil.parseFixed("2"));

                    break;
                }

                case 2: {
                    oscillator.setProperty(1022022, GraphicsUtil.toFixed(spawnHeight - ((GameCanvas.screenHeight / 3) << 1)));
                    oscillator.setProperty(10220220, GraphicsUtil.parseFixed("2.25"));

                    break;
                }
            }
        }

        // For a target at least partly on screen, the speed becomes a random amount up to
        // horizontalStep, aimed toward the centre. It is raised to baseUnit*unitSize/6 when the
        // roll is smaller and the target hangs past the left edge, and set to that value whenever
        // the target hangs past the right edge.
        if (sprite.getRight() > 0) {
            if (sprite.getBounds()[0] < GameCanvas.screenWidth && (!easyMode || type < 4)) {
                int delta;

                if ((delta = GraphicsUtil.random(horizontalStep)) < ((GraphicsUtil.baseUnit * unitSize) / 6) && sprite.getBounds()[0] < 0) {
                    delta = (GraphicsUtil.baseUnit * unitSize) / 6;
                } else if (sprite.getRight() > GameCanvas.screenWidth) {
                    delta = (GraphicsUtil.baseUnit * unitSize) / 6;
                }

                if (sprite.position[0] < GameCanvas.screenWidth / 2) {
                    slider.setProperty(10220220, delta);
                } else {
                    slider.setProperty(10220220, 0 - delta);
                }
            }
        }

        sprite.setYEffect(oscillator);
        // The bottom limit is spawnHeight plus half a target.
        sprite.setLimits(-2147483647, -2147483647, Integer.MAX_VALUE, spawnHeight + sliceSize / 2);
        sprite.setClampY((byte)19);
        // Tag 1 routes the sprite to the target branches of onDetach and canMove; extra 0 keeps
        // the type for frame lookup and penalties.
        sprite.timers[2] = 1;
        sprite.setExtra(0, type);
        sprite.listener = this;
        addToLayer(sprite, 300);
        activeSprites.addElement(sprite);

        return sprite;
    }

    /**
     * Shows the splash frame plus a -1 label one unit below the point where a life was lost.
     */
    private final void spawnSplash(final int x, final int y) {
        final Sprite sprite = new Sprite(x, y, hitEffectFrame);
        addToLayer(sprite, 225);
        layoutWidget(sprite);
        createTextWidget("-1", x, y + unitSize, 225);
    }

    /**
     * Enters play and launches one target at once instead of waiting spawnInterval ticks.
     */
    private final void resumePlay() {
        state = 2;
        spawnSprite(pendingSprites);
    }

    /**
     * Branches on the tag of the departing sprite. For a target, an unsliced hazard frees its
     * hazard slot, an unsliced normal target costs a life with a splash at the screen bottom, and
     * a sliced one removes its top piece. An empty field then triggers an immediate wave. Tags 6,
     * 7 and 8 step through the game-over text, the high-score check and endGame; tag 10, the
     * easy-mode legend, starts play.
     */
    @Override
    public final void onDetach(final Sprite sprite) {
        switch (sprite.timers[2]) {
            case 1: {
                activeSprites.removeElement(sprite);

                if (!sprite.hasFlag(512) && sprite.getExtra(0) >= 4 && state == 2) {
                    --missCount;
                } else if (!sprite.hasFlag(512) && sprite.getExtra(0) < 4 && state == 2) {
                    spawnSplash(sprite.position[0], GameCanvas.screenHeight);

                    // Once lives is below zero the game is over, so later misses are not counted.
                    if (lives >= 0) {
                        --lives;

                        // Falling below zero ends play: state 1 stops spawning, and the return
                        // skips both the HUD update and the refill wave.
                        if (lives < 0) {
                            state = 1;
                            startAnimation(6, 48);

                            return;
                        }

                        updateHud();
                    }
                } else if (sprite.userData != null) {
                    ((Sprite)sprite.userData).remove();
                }

                // Refilling an empty field keeps targets coming between timed waves.
                if (activeSprites.size() == 0 && state == 2) {
                    spawnWave();
                }

                break;
            }

            case 6: {
                createDialogWidget(gameConfig.getText("G_GAME_OVER"), (short)7, 128);

                break;
            }

            case 7: {
                // A qualifying score gets the high-score notice before endGame; otherwise the game
                // ends at once.
                if (gameConfig.isHighScore(score)) {
                    createDialogWidget(gameConfig.getText("G_NEW_HIGH_SCORE"), (short)8, 128);
                } else {
                    gameConfig.endGame();
                }

                break;
            }

            case 8: {
                gameConfig.endGame();

                break;
            }

            case 10: {
                resumePlay();

                break;
            }

            default: {
                super.onDetach(sprite);

                break;
            }
        }
    }

    /**
     * Targets are always allowed to move. A slicer tagged 2 also adds a bonusFrame copy at its
     * current position to the Group held in its userData each time this is asked, building a
     * trail.
     */
    @Override
    public final boolean canMove(final Sprite currentSprite) {
        switch (currentSprite.timers[2]) {
            case 1: {
                return true;
            }

            case 2: {
                final Group child;
                (child = (Group)currentSprite.userData).add(new Sprite(currentSprite.position[0], currentSprite.position[1], bonusFrame.copy()));

                return true;
            }

            default: {
                return super.canMove(currentSprite);
            }
        }
    }

    /**
     * A slicer tagged 2 is removed, and false returned, when n2 is 9; it continues for other
     * values, and other tags go to GameScreen.
     */
    @Override
    public final boolean onBounds(final Sprite sprite, final int n, final int n2) {
        switch (sprite.timers[2]) {
            case 2: {
                if (n2 == 9) {
                    sprite.remove();

                    return false;
                }

                return true;
            }

            default: {
                return super.onBounds(sprite, n, n2);
            }
        }
    }

    /**
     * Does nothing outside play. For a slicer tagged 2, every unsliced active target overlapping
     * it is cut: the target is hidden and flagged 512, and halves, a top piece and six debris
     * pieces take its place. Difficulty, lives, score and a host animation are then updated.
     * Always returns true.
     */
    @Override
    public final boolean canContinue(final Sprite slicedSprite) {
        if (state != 2) {
            return true;
        }

        switch (slicedSprite.timers[2]) {
            case 2: {
                Enumeration enumeration = activeSprites.elements();

                while (enumeration.hasMoreElements()) {
                    final Sprite host;
                    if (!(host = ((Sprite)enumeration.nextElement())).hasFlag(512) && host.overlaps(slicedSprite)) {
                        ++hitCount;
                        // The empty animation hides the target; flag 512 marks it as sliced, so
                        // later scans skip it and onDetach takes the sliced branch.
                        host.setStage(new SpriteAnimation());
                        host.setFlag(512, true);
                        host.setLimits(-2147483647, -2147483647, Integer.MAX_VALUE, GameCanvas.screenHeight + sliceSize / 2);

                        final int slotIndex = host.getExtra(0);
                        // Both halves start at the target's position, pushed apart at spinSpeed
                        // and pulled down at twice gravity; setRight and setLeft place the cut
                        // line at the target's x. They are tagged 3.
                        final Sprite leftFragment = new Sprite(host.position[0], host.position[1], leftSlices[slotIndex]);
                        final Slider leftSlider;
                        (leftSlider = new Slider(leftFragment, 15)).setProperty(10220220, 0 - spinSpeed);
                        leftSlider.setProperty(905071, 0 - drag);
                        leftSlider.setProperty(10220222, 0);
                        leftSlider.setProperty(4, 10);
                        leftSlider.setProperty(1, 0 + sliceSize / 2);
                        leftSlider.setProperty(0, GameCanvas.screenWidth - sliceSize / 2);
                        leftFragment.setXEffect(leftSlider);

                        final Behavior leftFall;
                        (leftFall = new Behavior(leftFragment)).setProperty(10220220, 0);
                        leftFall.setProperty(21100210, gravity << 1);
                        leftFall.setProperty(21100213, GraphicsUtil.toFixed(GameCanvas.screenHeight + sliceSize));
                        leftFall.setProperty(21100214, 0);
                        leftFall.setProperty(4, 10);
                        leftFragment.setYEffect(leftFall);
                        leftFragment.timers[2] = 3;
                        leftFragment.setLimits(-2147483647, -2147483647, Integer.MAX_VALUE, GameCanvas.screenHeight + sliceSize);
                        leftFragment.setClampY((byte)19);
                        leftFragment.setRight(host.position[0]);
                        addToLayer(leftFragment, 200);

                        final Sprite rightFragment = new Sprite(host.position[0], host.position[1], rightSlices[slotIndex]);
                        final Slider rightSlider;
                        (rightSlider = new Slider(rightFragment, 15)).setProperty(10220220, spinSpeed);
                        rightSlider.setProperty(905071, 0 - drag);
                        rightSlider.setProperty(10220222, 0);
                        rightSlider.setProperty(4, 10);
                        rightSlider.setProperty(1, 0 + sliceSize / 2);
                        rightSlider.setProperty(0, GameCanvas.screenWidth - sliceSize / 2);
                        rightFragment.setXEffect(rightSlider);

                        final Behavior rightFall;
                        (rightFall = new Behavior(rightFragment)).setProperty(10220220, 0);
                        rightFall.setProperty(21100210, gravity << 1);
                        rightFall.setProperty(21100213, GraphicsUtil.toFixed(GameCanvas.screenHeight + sliceSize));
                        rightFall.setProperty(21100214, 0);
                        rightFall.setProperty(4, 10);
                        rightFragment.setYEffect(rightFall);
                        rightFragment.timers[2] = 3;
                        rightFragment.setLimits(-2147483647, -2147483647, Integer.MAX_VALUE, GameCanvas.screenHeight + sliceSize);
                        rightFragment.setClampY((byte)19);
                        rightFragment.setLeft(host.position[0]);
                        addToLayer(rightFragment, 200);

                        // The top piece's y is at least two units; it is stored in the target's
                        // userData so onDetach removes it when the target leaves.
                        final Sprite topFragment = new Sprite(host.position[0], Math.max(host.position[1], unitSize << 1), topSlices[slotIndex]);
                        addToLayer(topFragment, 50);
                        topFragment.listener = this;
                        host.userData = topFragment;

                        // Scatter six debris pieces in an arc around the sliced sprite.
                        final SpriteAnimation bottomFrame = bottomSlices[slotIndex];
                        final int spawnX = host.position[0];
                        final int spawnY = host.position[1];

                        final int sx = GameCanvas.scaled(GraphicsUtil.baseUnit + GraphicsUtil.baseUnit / 2);
                        final int sy = GameCanvas.scaled(GraphicsUtil.baseUnit << 1);
                        final int jitterX = GameCanvas.scaled(GraphicsUtil.baseUnit / 2);
                        final int jitterY = GameCanvas.scaled(GraphicsUtil.baseUnit / 2);
                        final int fallJitter = GameCanvas.scaled(GraphicsUtil.baseUnit / 2);

                        // curX moves between -sx and sx in steps of incX (capped at toFixed(3))
                        // and reverses when it passes either end. curY shrinks as |curX| grows and
                        // flips sign after rightward steps. When incX is the full 2*sx, curX goes
                        // -sx, sx, -sx and so on, so the pieces fly alternately left and right.
                        int curX = 0 - Math.abs(sx);
                        int curY = 0;
                        int incX = GraphicsUtil.min(Math.abs(sx << 1), GraphicsUtil.toFixed(3));

                        for (int i = 0; i < 6; ++i) {
                            // Jitter of up to half of jitterX either way spreads apart pieces that
                            // share a direction.
                            final int velX = curX - jitterX / 2 + GraphicsUtil.random(jitterX);
                            final int velY = curY - jitterY / 2 + GraphicsUtil.random(jitterY);
                            final SpriteAnimation frame;
                            (frame = bottomFrame.copy()).setFrameIndex(GraphicsUtil.random(frame.getFrames().length));
                            // Each piece shows one random frame, paused, with a random ping-pong
                            // and play-mode setting.
                            frame.pause();

                            if (GraphicsUtil.random(2) == 0) {
                                frame.setPingPongState(4);
                            }

                            if (GraphicsUtil.random(2) == 0) {
                                frame.setPlayMode(1);
                            }

                            final Sprite debrisSprite = new Sprite(spawnX, spawnY, frame);
                            addToLayer(debrisSprite, 250);
                            debrisSprite.setLimits(Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE, GameCanvas.screenHeight);
                            debrisSprite.setClampY((byte)19);

                            final Behavior physics;
                            (physics = new Behavior(debrisSprite)).setProperty(10220220, velY);
                            // Fall acceleration is unitSize times baseUnit/18, in fixed point,
                            // varied by up to half of fallJitter either way.
                            physics.setProperty(21100210, GraphicsUtil.fixedMul(GraphicsUtil.toFixed(unitSize), GraphicsUtil.baseUnit / 18) - fallJitter / 2 + GraphicsUtil.random(fallJitter));
                            physics.setProperty(21100212, GraphicsUtil.toFixed(unitSize));
                            debrisSprite.setYEffect(physics);

                            final Slider mover;
                            (mover = new Slider(debrisSprite, 15)).setProperty(10220220, velX);
                            mover.setProperty(905071, 0 - GameCanvas.scaled(GraphicsUtil.baseUnit / 50));
                            mover.setProperty(10220222, 0);
                            mover.setProperty(4, 10);
                            debrisSprite.setXEffect(mover);
                            debrisSprite.position[0] = spawnX;
                            debrisSprite.position[1] = spawnY;

                            curX += incX;

                            if (curX < 0 - sx || curX > sx) {
                                incX = 0 - incX;
                                curX += incX << 1;
                            }

                            final int angle = GraphicsUtil.min(curX, sx);
                            curY = GraphicsUtil.fixedMul(sy, GraphicsUtil.baseUnit - Math.abs(angle));

                            if (incX > 0) {
                                curY = 0 - curY;
                            }
                        }

                        // spawnInterval shortens by one tick every speedStep hits and never drops
                        // below 12.
                        if (hitCount % speedStep == 0 && spawnInterval > 12) {
                            --spawnInterval;
                        }

                        // A difficulty step happens on every levelPeriod-th hit while spawnBudget
                        // is above 2. In hard mode, hit 5 lowers the budget to 11 and moves the
                        // period to 6; hit 6 lowers it to 10, raises speedStep to 3 and moves the
                        // period to 7. In easy mode, hit 5 only moves the period to 6, and hit 6
                        // lowers the budget to 11 and raises speedStep to 3.
                        if (hitCount % levelPeriod == 0 && spawnBudget > 2) {
                            if (easyMode && levelPeriod % 3 == 0) {
                                --spawnBudget;
                                ++speedStep;
                            }

                            if (!easyMode) {
                                --spawnBudget;
                            }

                            if (!easyMode && levelPeriod % 6 == 0) {
                                ++speedStep;
                            }

                            ++levelPeriod;
                        }

                        // Slicing a hazard frees its slot and costs a life. If that ends the game,
                        // continue moves on to the next target without the HUD update or host
                        // animation.
                        if (host.getExtra(0) >= 4) {
                            --missCount;
                            spawnSplash(host.position[0], host.position[1]);

                            if (lives >= 0) {
                                --lives;

                                if (lives < 0) {
                                    state = 1;
                                    startAnimation(6, 48);

                                    continue;
                                }

                                updateHud();
                            }
                        } else {
                            // A normal slice earns 25 times the running combo, so the third one
                            // gives 75. Crossing nextBonus with fewer than 9 lives adds a life: in
                            // easy mode, 75 points from 950 reach 1025, lives rises and nextBonus
                            // becomes 2000.
                            final int previousLives = lives;
                            ++comboCount;
                            final int delta = 25 * comboCount;

                            if (score < nextBonus && score + delta >= nextBonus && lives < 9) {
                                ++lives;
                                nextBonus += levelStep;
                            }

                            score += delta;
                            updateHud();

                            // The label is +1 with a flash for a bonus life, 25xN for a combo
                            // above one, and otherwise 25.
                            if (lives > previousLives) {
                                final int fx = host.position[0];
                                final int fy = host.position[1];
                                final Sprite flashSprite = new Sprite(fx, fy, hitEffectFrame);
                                addToLayer(flashSprite, 225);
                                layoutWidget(flashSprite);
                                createTextWidget("+1", fx, fy + unitSize, 225);
                            } else if (comboCount > 1) {
                                createTextWidget(new StringBuffer().append("25x").append(comboCount).toString(), host.position[0], host.position[1], 225);
                            } else {
                                createTextWidget(String.valueOf(25), host.position[0], host.position[1], 225);
                            }

                        }

                        if (GraphicsUtil.random(2) == 0) {
                            hostLeft.animate();
                        } else {
                            hostRight.animate();
                        }
                    }
                }

                break;
            }

            default: {
                break;
            }
        }

        return true;
    }

    /**
     * Event 1 gives the sprite a lifetime of 12; every other event is ignored.
     */
    @Override
    public final void onEvent(final Sprite sprite, final int n) {
        switch (n) {
            case 1: {
                sprite.setLifetime((short)12);
                return;
            }

            default: {
                return;
            }
        }
    }

    /**
     * When the busy state ends, open dialogs are cleared and the theme restarts.
     */
    @Override
    public final void setBusy(final boolean busy) {
        super.setBusy(busy);

        if (!busy) {
            clearDialogs();
            playTheme();
        }
    }

    @Override
    public final void onPause() {
    }

    /**
     * Nothing is restored; the stream is only closed.
     */
    @Override
    public final void readState(final DataInputStream dataInputStream) throws IOException {
        dataInputStream.close();
    }

    /**
     * Starts a fresh game unless a new-game dialog is shown instead.
     */
    @Override
    public final void onResume() {
        if (!showNewGameDialog()) {
            onStart();
        }
    }

    /**
     * Rebuilds the level, then resets lives, hit count, spawn timing and bonus threshold. Easy
     * mode enters state 3 and shows a digit legend, one digit near the centre of each grid cell,
     * numbered left to right then downward to match onKey. The legend carries tag 10 and lifetime
     * 128, and its departure starts play through onDetach. Hard mode starts play at once.
     */
    @Override
    public final void onStart() {
        initLevel();
        lives = (easyMode ? 3 : 2);
        state = 2;
        hitCount = 0;
        spawnInterval = 36;
        spawnBudget = 12;
        nextBonus = levelStep;
        updateHud();

        if (easyMode) {
            state = 3;
            menuLayer = new Group();

            int startX = GameCanvas.screenWidth / 6;
            int startY = GameCanvas.screenHeight / 6 + unitSize / 2;
            int number = 1;

            for (int x = 0; x < 3; ++x) {
                for (int y = 0; y < 3; ++y) {
                    final TextSprite digit;
                    (digit = new TextSprite(gameConfig.getFont(), scroller, String.valueOf(number), new int[]{unitSize / 4, unitSize / 4, unitSize / 4, unitSize / 4})).setBackground(panelColor);

                    final Sprite digitSprite = new Sprite(startX, startY, new SpriteAnimation(digit));
                    menuLayer.addToLayer(digitSprite, 1);
                    final ColorFilter filter;
                    (filter = new ColorFilter(digitSprite.getBounds())).filled = false;
                    filter.setColor(panelDarkColor);

                    // Each digit gets an unfilled outline in panelDarkColor, sized to the digit's
                    // bounds.
                    final Sprite filterSprite = new Sprite(0, 0, new SpriteAnimation(filter));
                    menuLayer.addToLayer(filterSprite, 2);
                    startX += GameCanvas.screenWidth / 3;
                    ++number;
                }

                startX = GameCanvas.screenWidth / 6;
                startY += GameCanvas.screenHeight / 3;
            }

            menuLayer.setLifetime((short)128);
            menuLayer.timers[2] = 10;
            menuLayer.listener = this;

            addToLayer(menuLayer, 1);
        } else {
            resumePlay();
        }
    }

    /**
     * Opens and closes the save stream without reading it, then builds the level.
     */
    @Override
    public final void onLoad() throws IOException {
        final DataInputStream openSaveStream;
        (openSaveStream = gameConfig.openSaveStream()).close();
        initLevel();
    }

    /**
     * Creates the shared vectors and frames, then the background, centred and resting on the
     * screen bottom. Next come two hosts one unit above the bottom: hostLeft against the right
     * edge and hostRight against the left, each half a unit past the edge. Easy mode also builds
     * the cell grid, and the HUD items and theme come last.
     */
    private final void initLevel() {
        setBackground(GraphicsUtil.backgroundColor);
        activeSprites = new Vector();
        listeners = new Vector();
        loadFrames();

        try {
            background = new Sprite(new SpriteAnimation(GraphicsUtil.loadImage("slice_bg.png")));
            background.position[0] = GameCanvas.screenWidth / 2;
            background.setBottom(GameCanvas.screenHeight);
            addToLayer(background, 0);
        } catch (Exception error) {
            error.printStackTrace();
        }

        try {
            final Image leftImage = GraphicsUtil.loadImage("host_1_left.png");
            hostLeft = new Host(leftImage);
            hostLeft.setBottom(GameCanvas.screenHeight - unitSize);
            hostLeft.setRight(GameCanvas.screenWidth + unitSize / 2);
            hostLeft.depth = 290;
            add(hostLeft);

            final Image rightImage = GraphicsUtil.loadImage("host_2_right.png");
            hostRight = new Host(rightImage);
            hostRight.setBottom(GameCanvas.screenHeight - unitSize);
            hostRight.setLeft(0 - unitSize / 2);
            hostRight.depth = 290;
            add(hostRight);
        } catch (Exception error) {
            error.printStackTrace();
        }

        if (easyMode) {
            buildGrid();
        }

        addMenuItem(gameConfig.getText("G_SCORE"), 7);
        addMenuItem(gameConfig.getText("G_LIVES"), 1);
        playTheme();
    }

    /**
     * During play a wave launches every spawnInterval calls, so every 36th call at the start;
     * other states only return true.
     */
    @Override
    public final boolean updateFrame() {
        switch (state) {
            case 2: {
                ++tickCount;

                if (tickCount >= spawnInterval) {
                    spawnWave();
                    tickCount = 0;
                }

                break;
            }
        }

        return true;
    }

    /**
     * In state 3 any key removes the digit legend. During play the keys 1 to 9 (codes 49 to 57)
     * relayout the matching cell, counted left to right then downward, so key 2 selects
     * cellGrid[1][0].
     */
    @Override
    public final void onKey(final int n) {
        if (state == 3) {
            menuLayer.remove();
        } else if (state == 2) {
            switch (n) {
                case 49: {
                    cellGrid[0][0].relayout();

                    break;
                }

                case 50: {
                    cellGrid[1][0].relayout();

                    break;
                }

                case 51: {
                    cellGrid[2][0].relayout();

                    break;
                }

                case 52: {
                    cellGrid[0][1].relayout();

                    break;
                }

                case 53: {
                    cellGrid[1][1].relayout();

                    break;
                }

                case 54: {
                    cellGrid[2][1].relayout();

                    break;
                }

                case 55: {
                    cellGrid[0][2].relayout();

                    break;
                }

                case 56: {
                    cellGrid[1][2].relayout();

                    break;
                }

                case 57: {
                    cellGrid[2][2].relayout();

                    break;
                }
            }
        }
    }

    @Override
    public final void onTimer(final int n) {
    }

    /**
     * Loads the theme and keeps its id for playTheme.
     */
    @Override
    public final void initLayout() {
        themeId = gameConfig.loadSound("theme");
    }

    @Override
    public final int getScore() {
        return score;
    }

    /**
     * Plays the theme unless state is GAME_QUIT.
     */
    public final void playTheme() {
        if (state == GAME_QUIT) {
            return;
        }

        GameCanvas.playSound(themeId, 0);
    }

    /**
     * Back opens the quit dialog and returns false.
     */
    @Override
    public final boolean handleBack() {
        showQuitDialog();

        return false;
    }

    /**
     * The score is cleared before the base dialog handling runs.
     */
    @Override
    public final void dismissDialog() {
        score = 0;
        super.dismissDialog();
    }

    /**
     * The stage starts hudHeight above this screen's top, is that much taller than the screen, and
     * spans its full width.
     */
    @Override
    public final Bounds createStage() {
        return new DigitSet(getBounds()[0], getBounds()[1] - hudHeight, GameCanvas.screenWidth, GameCanvas.screenHeight + hudHeight);
    }
}
