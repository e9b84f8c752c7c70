/*
 * Runs a brick-breaking game on a MIDP canvas. A static initializer picks sprite-sheet regions and
 * fixed-point tuning for the device tile size, initGameObjects and createAnimations build the
 * sprites, and loadLevel with parseLevel turns a text level into a staggered brick grid baked into
 * an off-screen buffer. Ball agents call back into onBallCollision, onPaddleHit and onBallLost,
 * and broken bricks may drop a ball or a falling pickup that canContinue resolves against the
 * first paddle. Sprites carry a type code in timers[2], and onDetach, canMove and canContinue
 * switch on it to chain dialogs, level changes and effects. Score, level and lives are saved as
 * three ints when a level starts, a life is lost or the game goes busy.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BounceGame extends GameScreen {
    /**
     * While this stays true, initLayout loads only the theme, so every other sound id below keeps
     * its initial -1.
     */
    private static boolean themeOnly = true;
    /**
     * Guards playTheme against restarting the theme; loadLevel and setBusy(true) clear it so that
     * the next playTheme call starts the music again.
     */
    private boolean musicPlaying = false;
    /**
     * Sound ids returned by gameConfig.loadSound and passed to GameCanvas.playSound; each is -1
     * until initLayout loads it.
     */
    private static int soundTheme = -1;
    private static int soundLostLife = -1;
    private static int soundLevelUp = -1;
    private static int soundBonus = -1;
    private static int soundInvader = -1;
    private static int soundBomb = -1;
    private static int soundGameOver = -1;
    private static int soundFall = -1;
    /**
     * Running score; addScore grants a life each time it crosses a multiple of 5000 and pushes the
     * new value to the HUD entry.
     */
    private int score;
    /**
     * Spare lives, shown in the HUD through setLives; onBallLost ends the game when the last ball
     * goes while this is 0 or below.
     */
    private int lives;
    /**
     * RGB triplets used as start, reference and target colours for SegmentChain outline effects
     * and for blendColors in canMove.
     */
    private static int[] colorWhite = {243, 249, 250};
    private static int[] colorSky = {183, 220, 250};
    private static int[] colorGreen = {128, 255, 61};
    private static int[] colorOrange = {250, 128, 0};
    private static int[] colorDarkOrange = {230, 109, 0};
    private static int[] colorSand = {206, 174, 90};
    private static int[] colorCream = {233, 222, 146};
    private static int[] colorOlive = {146, 169, 117};
    /**
     * Pixel origins and sizes of regions in bounce.png, filled in by the static initializer for
     * the device tile size so every animation can be cut from one sheet.
     */
    private static int paddleX;
    private static int paddleY;
    public static int paddleWidth;
    public static int paddleHeight;
    public static int brickX;
    public static int brickY;
    public static int brickWidth;
    public static int brickHeight;
    public static int bonusRowX;
    public static int bonusRowY;
    public static int bonusWidth;
    public static int bonusHeight;
    private static int smallBallWidth;
    private static int smallBallHeight;
    public static int bannerX;
    public static int bannerY;
    public static int bannerWidth;
    public static int bannerHeight;
    private static int explosionX;
    private static int explosionY;
    private static int explosionWidth;
    private static int explosionHeight;
    private static int brickBreakX;
    private static int brickBreakY;
    private static int brickBreakWidth;
    private static int brickBreakHeight;
    private static int debrisBaseY;
    public static int hardBrickWidth;
    public static int hardBrickHeight;
    private static int bannerBaseX;
    private static int bannerBaseY;
    private static int bannerUnit;
    private static int multiplierX;
    private static int multiplierY;
    private static int multiplierWidth;
    private static int multiplierHeight;
    private static int digitsX;
    private static int digitsY;
    private static int digitWidth;
    private static int digitHeight;
    private static int extraLifeX;
    private static int extraLifeY;
    private static int extraLifeWidth;
    private static int extraLifeHeight;
    private static int bonusBottom;
    private static int bonusSpacing;
    public static int scoreBonusX;
    public static int scoreBonusY;
    public static int scoreBonusSize;
    private static int scoreBonusHeight;
    public static int multiBallBonusX;
    public static int multiBallBonusY;
    public static int multiBallBonusSize;
    public static int wheelBonusX;
    public static int wheelBonusY;
    public static int wheelBonusSize;
    private static int spareBonusX;
    private static int spareBonusY;
    private static int spareBonusSize;
    public static int expandBonusX;
    public static int expandBonusY;
    public static int expandBonusSize;
    private static int expandBonusHeight;
    private static int shrinkBonusX;
    private static int shrinkBonusY;
    private static int shrinkBonusSize;
    private static int shrinkBonusHeight;
    private static int fragmentsX0;
    private static int fragmentsY0;
    private static int fragmentsX1;
    private static int fragmentsY1;
    private static int fragmentsX2;
    private static int fragmentsY2;
    /**
     * Grid layout in pixels: gridTop and gridLeft place cell (0,0), and cellGap is the horizontal
     * gap between bricks and also half of the odd-row shift.
     */
    private static int gridTop;
    private static int gridLeft;
    private static int cellGap;
    /**
     * Grid dimensions; brickGrid, rowColliders and every scan over cells are sized by these two
     * values.
     */
    private static int gridColumns;
    public static int gridRows;
    /**
     * Fixed-point factor applied to the radius of a type-12 circle on each canMove call.
     */
    private static long glowScale;
    /**
     * Public fixed-point tuning set per tile size; in this class only hardBrickBounce and the two
     * paddle-hit accelerations are read, the rest are left to other classes.
     */
    public static long speedLimit;
    public static long hardBrickBounce;
    public static long speedStep;
    public static long minSpeed;
    public static long maxSpeed;
    public static long paddleSpeed;
    public static long paddleHitAccelY;
    public static long paddleHitAccelX;
    /**
     * Integer paddle sizes derived from GameScreen.local; maxPaddleSize decides whether a brick
     * may still drop the paddle-growing pickup.
     */
    public static int paddleStep;
    public static int paddleMinStep;
    public static int maxPaddleSize;
    public static int paddleMargin;
    /**
     * Sprite sheet, loaded lazily by getBounceImage and dropped again in onPause.
     */
    private Image bounceImage;
    /**
     * Screen-sized off-screen image holding the background with every brick baked in;
     * bufferGraphics draws into it and bufferSprite puts it on screen.
     */
    private Image bufferImage;
    private Image backgroundImage;
    Image hostLeftImage;
    Image hostRightImage;
    private Graphics bufferGraphics;
    /**
     * Point lists for SegmentChain outline effects, written in units for a tile size of 18 and
     * rescaled in place by scalePaths.
     */
    private long[][] starShape;
    private long[][] barShape;
    private long[][] triangleShape;
    private long[][] ringShape;
    private long[][] heartShape;
    private long[][] diamondShape;
    public SpriteAnimation bannerAnimation;
    private SpriteAnimation backgroundAnimation;
    private SpriteAnimation paddleAnimation;
    public SpriteAnimation brickAnimation;
    /**
     * Three two-frame bursts; index 0, 1 and 2 play when a type-8, type-7 or type-6 brick is hit.
     */
    private SpriteAnimation[] explosionAnimations;
    private SpriteAnimation brickBreakAnimation;
    private SpriteAnimation bufferAnimation;
    private SpriteAnimation digitsAnimation;
    private SpriteAnimation multiplierAnimation;
    private SpriteAnimation ballAnimation;
    /**
     * Empty animations behind the two gap masks that drawCell renders between neighbouring bricks.
     */
    private SpriteAnimation blankHorizontal;
    private SpriteAnimation blankVertical;
    public SpriteAnimation scoreBonusAnimation;
    public SpriteAnimation multiBallBonusAnimation;
    public SpriteAnimation wheelBonusAnimation;
    public SpriteAnimation expandBonusAnimation;
    private SpriteAnimation spareBonusAnimation;
    private SpriteAnimation shrinkBonusAnimation;
    public SpriteAnimation hardBrickAnimation;
    private SpriteAnimation extraLifeAnimation;
    private SpriteAnimation smallBallAnimation;
    /**
     * Row k holds the left and right halves that spawnEffect flings apart for frame k;
     * fragmentColorAnimations holds the strip each half switches to when its timer fires.
     */
    private SpriteAnimation[][] fragmentAnimations;
    private SpriteAnimation[] fragmentColorAnimations;
    private Sprite bufferSprite;
    private Sprite horizontalMask;
    private Sprite verticalMask;
    /**
     * Moved onto empty cells so drawCell can take a cell's bounds even when no brick sits there.
     */
    private Sprite brickTemplate;
    /**
     * Both lists are only emptied, at each loadLevel.
     */
    private Vector pendingItems;
    /**
     * Paddles in play; element 0 is the paddle read by collisions, pickups, effects and completion
     * checks, and canContinue treats an empty list as having no paddle.
     */
    private Vector paddles;
    /**
     * Listed ball agents used for release, completion and drop decisions; ballCount is kept apart
     * because bonus balls made in canContinue are counted but not listed.
     */
    private Vector balls;
    private Vector pendingEffects;
    /**
     * One Vector per grid row holding the Collidables of that row's bricks; its index matches
     * brickGrid's second index and rowFromY.
     */
    private Vector rowColliders;
    /**
     * Outline effects on screen; spawnBurst and spawnShapeEffect remove the existing entry before
     * adding a new one.
     */
    private Vector flashEffects;
    /**
     * Indexed [column][row]; null marks an empty cell, and a breakable brick lives only here and
     * as buffer pixels.
     */
    private Sprite[][] brickGrid;
    /**
     * Breakable bricks left; hard 'X' bricks are never counted, so a level can complete while they
     * remain.
     */
    private int bricksLeft;
    private int ballCount;
    /**
     * Zero-based level counter, shown as level + 1, saved with score and lives, and replayed by
     * onLoad through updateDifficulty.
     */
    private int level;
    /**
     * Score pickups caught in a row; each catch scores 25 times the new count.
     */
    private int bonusCombo;
    /**
     * True from resetRound until the intro effect detaches; while set, closing the level title
     * does not show the press-fire prompt.
     */
    boolean introRunning;
    /**
     * Set when a brick drops type 17 so that the next drop, made with a normal ball in play, is
     * the type-15 pickup.
     */
    private boolean wheelQueued = false;
    /**
     * Pixel extents of all bricks from the last parseLevel, copied into the fixed-point bounds
     * fields below.
     */
    private int brickMinX;
    private int brickMaxX;
    private int brickMinY;
    private int brickMaxY;
    public long boundsLeft;
    public long boundsRight;
    public long boundsTop;
    public long boundsBottom;
    /**
     * Odds handed to GraphicsUtil.chance when a brick picks its drop; updateDifficulty moves each
     * of them one step per level.
     */
    private int scoreDropChance = 100;
    private int ballDropChance = 70;
    private int multiBallChance = 90;
    private int wheelChance = 90;
    private int expandChance = 50;
    private int lastDropChance = 50;
    /**
     * Last key or game action seen by onKey; getLeftBound and getRightBound still react to it
     * after the key is released.
     */
    protected int lastKey;
    /**
     * Scratch column and row pair reused by drawCell when checking neighbours.
     */
    private int[] neighbor = new int[2];
    /**
     * Rising widgets made by layoutWidget; at most three are kept, the oldest removed first.
     */
    private Vector floatingTexts = new Vector();

    static {
        int[][] defaultColors = {{226, 0, 44}, {255, 126, 25}, {68, 145, 31}};
        // Shared HUD panel palette read by the base screen.
        GameScreen.panelColor = new int[]{213, 190, 133};
        GameScreen.panelLightColor = new int[]{232, 215, 165};
        GameScreen.panelDarkColor = new int[]{129, 109, 76};
        GameScreen.textColor = new int[]{59, 59, 59};
        // Sprite sheet layout and tuning depend on the tile size of the device
        switch (GameScreen.local) {
            // Tile 8 packs the sheet top down: explosions, then bricks (brickY 11), then paddle,
            // digit and multiplier cells (paddleY 20), then the bonus row one pixel under the
            // digits (20 + 7 + 1 = 28).
            case 8:
                explosionX = 0;
                explosionY = 0;
                explosionWidth = 11;
                explosionHeight = 11;
                brickX = 0;
                brickY = explosionHeight;
                brickWidth = 9;
                brickHeight = 9;
                // Break frames follow the three brick frames: 9 * 3 = 27.
                brickBreakX = brickWidth * 3;
                brickBreakY = brickY;
                brickBreakWidth = brickWidth;
                brickBreakHeight = brickHeight;
                paddleX = 0;
                paddleY = brickY + brickHeight;
                paddleWidth = 4;
                paddleHeight = 4;
                // Digits start after four paddle frames (4 << 2 = 16); the multiplier follows ten
                // digits at 16 + 5 * 10 = 66 and the extra-life cell at 71.
                digitsX = paddleWidth << 2;
                digitsY = paddleY;
                digitWidth = 5;
                digitHeight = 7;
                multiplierX = digitsX + digitWidth * 10;
                multiplierY = digitsY;
                multiplierWidth = digitWidth;
                multiplierHeight = digitHeight;
                extraLifeX = multiplierX + multiplierWidth;
                extraLifeY = multiplierY;
                extraLifeWidth = 7;
                extraLifeHeight = multiplierHeight;
                bonusRowX = 0;
                bonusRowY = multiplierY + digitHeight + 1;
                bonusWidth = 6;
                bonusHeight = 6;
                scoreBonusX = bonusWidth << 1;
                scoreBonusY = bonusRowY;
                scoreBonusSize = bonusWidth;
                scoreBonusHeight = bonusHeight;
                // Each bonus strip is two frames wide, so the next strip starts two sizes later:
                // 12, 24, 36, 48 and 60 for tile 8.
                multiBallBonusX = scoreBonusX + (scoreBonusSize << 1);
                multiBallBonusY = bonusRowY;
                multiBallBonusSize = bonusWidth;
                wheelBonusX = multiBallBonusX + (multiBallBonusSize << 1);
                wheelBonusY = bonusRowY;
                wheelBonusSize = bonusWidth;
                spareBonusX = wheelBonusX + (wheelBonusSize << 1);
                spareBonusY = bonusRowY;
                spareBonusSize = bonusWidth;
                expandBonusX = spareBonusX + (spareBonusSize << 1);
                expandBonusY = bonusRowY;
                expandBonusSize = bonusWidth;
                expandBonusHeight = bonusHeight;
                // With tile 8 the bonus bottom is taken from the paddle row; the larger tiles use
                // the bonus row instead.
                bonusBottom = paddleY + paddleHeight;
                bonusSpacing = 1;
                shrinkBonusX = bonusWidth;
                shrinkBonusY = expandBonusY + expandBonusHeight;
                shrinkBonusSize = paddleWidth;
                shrinkBonusHeight = paddleHeight;
                debrisBaseY = shrinkBonusY + shrinkBonusHeight;
                hardBrickWidth = brickWidth;
                hardBrickHeight = brickHeight;
                // Banner cells start after four shrink frames: 6 + (4 << 2) = 22, and bannerX
                // skips two banner units to 22 + 22 = 44.
                bannerBaseX = shrinkBonusX + (shrinkBonusSize << 2);
                bannerBaseY = scoreBonusY + scoreBonusHeight;
                bannerUnit = explosionWidth;
                smallBallWidth = bonusWidth;
                smallBallHeight = bonusHeight;
                bannerX = bannerBaseX + (bannerUnit << 1);
                bannerWidth = bannerUnit << 1;
                bannerY = 47;
                bannerHeight = 8;
                gridTop = 2;
                gridLeft = 11;
                cellGap = 3;
                gridColumns = 9;
                gridRows = 9;
                // FixedMath.parse turns the decimal text into a fixed-point value, so every tuning
                // value here is in the same fixed-point unit.
                glowScale = FixedMath.parse("1.1");
                // Twice GameCanvas.speedUnit, converted to fixed point.
                speedLimit = FixedMath.fromInt(GameCanvas.speedUnit << 1);
                // Screens under 150 pixels high get 5.5 instead of 5.75.
                hardBrickBounce = GameCanvas.screenHeight >= 150 ? FixedMath.parse("5.75") : FixedMath.parse("5.5");
                speedStep = FixedMath.parse("1.6");
                minSpeed = FixedMath.parse("1");
                maxSpeed = FixedMath.parse("5");
                paddleSpeed = FixedMath.fromInt(4L);
                paddleHitAccelY = FixedMath.parse("0.11");
                paddleHitAccelX = FixedMath.parse("0.008");
                // For tile 8 this gives a step of 16, minimum step 8 / 2 = 4, maximum paddle size
                // 32 and margin 4.
                paddleStep = GameScreen.local << 1;
                paddleMinStep = GameScreen.local / 2;
                maxPaddleSize = GameScreen.local << 2;
                paddleMargin = GameScreen.local / 2;
                break;
            // Tile 12 keeps the tile-8 order, but the bonus row sits directly under the digits and
            // score pickups start four bonus widths in (8 << 2 = 32).
            case 12:
                explosionX = 0;
                explosionY = 0;
                explosionWidth = 16;
                explosionHeight = 16;
                brickX = 0;
                brickY = explosionHeight;
                brickWidth = 12;
                brickHeight = 12;
                brickBreakX = brickWidth * 3;
                brickBreakY = brickY;
                brickBreakWidth = brickWidth;
                brickBreakHeight = brickHeight;
                paddleX = 0;
                paddleY = brickY + brickHeight;
                paddleWidth = 6;
                paddleHeight = 6;
                digitsX = paddleWidth << 2;
                digitsY = paddleY;
                digitWidth = 6;
                digitHeight = 7;
                multiplierX = digitsX + digitWidth * 10;
                multiplierY = digitsY;
                multiplierWidth = digitWidth;
                multiplierHeight = digitHeight;
                extraLifeX = multiplierX + multiplierWidth;
                extraLifeY = multiplierY;
                extraLifeWidth = 7;
                extraLifeHeight = multiplierHeight;
                bonusRowX = 0;
                bonusRowY = multiplierY + digitHeight;
                bonusWidth = 8;
                bonusHeight = 8;
                scoreBonusX = bonusWidth << 2;
                scoreBonusY = bonusRowY;
                scoreBonusSize = bonusWidth;
                scoreBonusHeight = bonusHeight;
                multiBallBonusX = scoreBonusX + (scoreBonusSize << 1);
                multiBallBonusY = bonusRowY;
                multiBallBonusSize = bonusWidth;
                wheelBonusX = multiBallBonusX + (multiBallBonusSize << 1);
                wheelBonusY = bonusRowY;
                wheelBonusSize = bonusWidth;
                spareBonusX = wheelBonusX + (wheelBonusSize << 1);
                spareBonusY = bonusRowY;
                spareBonusSize = bonusWidth;
                expandBonusX = wheelBonusX + (wheelBonusSize << 1);
                expandBonusY = bonusRowY;
                expandBonusSize = bonusWidth;
                expandBonusHeight = bonusHeight;
                bonusBottom = bonusRowY + bonusHeight;
                bonusSpacing = 2;
                shrinkBonusX = bonusWidth;
                shrinkBonusY = expandBonusY + expandBonusHeight;
                shrinkBonusSize = paddleWidth;
                shrinkBonusHeight = paddleHeight;
                debrisBaseY = shrinkBonusY + shrinkBonusHeight;
                hardBrickWidth = brickWidth;
                hardBrickHeight = brickHeight;
                bannerBaseX = shrinkBonusX + (shrinkBonusSize << 2);
                bannerBaseY = scoreBonusY + scoreBonusHeight;
                bannerUnit = explosionWidth;
                smallBallWidth = bonusWidth;
                smallBallHeight = bonusHeight;
                bannerX = bannerBaseX + (bannerUnit << 1);
                bannerWidth = bannerUnit << 1;
                bannerY = 59;
                bannerHeight = 11;
                gridTop = 6;
                gridLeft = 18;
                cellGap = 4;
                gridColumns = 9;
                gridRows = 9;
                glowScale = FixedMath.parse("1.1");
                speedLimit = FixedMath.fromInt(GameCanvas.speedUnit << 1);
                hardBrickBounce = FixedMath.parse("8.5");
                speedStep = FixedMath.parse("2.6");
                minSpeed = FixedMath.parse("2");
                maxSpeed = FixedMath.parse("7");
                paddleSpeed = FixedMath.fromInt(7L);
                paddleHitAccelY = FixedMath.parse("0.17");
                paddleHitAccelX = FixedMath.parse("0.013");
                paddleStep = GameScreen.local << 1;
                // Larger tiles use a third instead of a half: 12 / 3 = 4.
                paddleMinStep = GameScreen.local / 3;
                maxPaddleSize = GameScreen.local << 2;
                paddleMargin = GameScreen.local / 2;
                break;
            // Tile 24 doubles the tile-12 sizes and switches to an 18-by-18 grid.
            case 24:
                explosionX = 0;
                explosionY = 0;
                explosionWidth = 32;
                explosionHeight = 32;
                brickX = 0;
                brickY = explosionHeight;
                brickWidth = 24;
                brickHeight = 24;
                brickBreakX = brickWidth * 3;
                brickBreakY = brickY;
                brickBreakWidth = brickWidth;
                brickBreakHeight = brickHeight;
                paddleX = 0;
                paddleY = brickY + brickHeight;
                paddleWidth = 12;
                paddleHeight = 12;
                digitsX = paddleWidth << 2;
                digitsY = paddleY;
                digitWidth = 12;
                digitHeight = 14;
                multiplierX = digitsX + digitWidth * 10;
                multiplierY = digitsY;
                multiplierWidth = digitWidth;
                multiplierHeight = digitHeight;
                extraLifeX = multiplierX + multiplierWidth;
                extraLifeY = multiplierY;
                extraLifeWidth = 14;
                extraLifeHeight = multiplierHeight;
                bonusRowX = 0;
                bonusRowY = multiplierY + digitHeight;
                bonusWidth = 16;
                bonusHeight = 16;
                scoreBonusX = bonusWidth << 2;
                scoreBonusY = bonusRowY;
                scoreBonusSize = bonusWidth;
                scoreBonusHeight = bonusHeight;
                multiBallBonusX = scoreBonusX + (scoreBonusSize << 1);
                multiBallBonusY = bonusRowY;
                multiBallBonusSize = bonusWidth;
                wheelBonusX = multiBallBonusX + (multiBallBonusSize << 1);
                wheelBonusY = bonusRowY;
                wheelBonusSize = bonusWidth;
                spareBonusX = wheelBonusX + (wheelBonusSize << 1);
                spareBonusY = bonusRowY;
                spareBonusSize = bonusWidth;
                expandBonusX = wheelBonusX + (wheelBonusSize << 1);
                expandBonusY = bonusRowY;
                expandBonusSize = bonusWidth;
                expandBonusHeight = bonusHeight;
                bonusBottom = bonusRowY + bonusHeight;
                bonusSpacing = 4;
                shrinkBonusX = bonusWidth;
                shrinkBonusY = expandBonusY + expandBonusHeight;
                shrinkBonusSize = paddleWidth;
                shrinkBonusHeight = paddleHeight;
                debrisBaseY = shrinkBonusY + shrinkBonusHeight;
                hardBrickWidth = brickWidth;
                hardBrickHeight = brickHeight;
                bannerBaseX = shrinkBonusX + (shrinkBonusSize << 2);
                bannerBaseY = scoreBonusY + scoreBonusHeight;
                bannerUnit = explosionWidth;
                smallBallWidth = bonusWidth;
                smallBallHeight = bonusHeight;
                bannerX = bannerBaseX + (bannerUnit << 1);
                bannerWidth = bannerUnit << 1;
                bannerY = 118;
                bannerHeight = 22;
                gridTop = 12;
                // Centres a 280-pixel span; a 480-pixel-wide screen gives (480 - 280) / 2 = 100,
                // and a screen narrower than 280 gives a negative offset.
                gridLeft = (GameCanvas.screenWidth - 280) / 2;
                cellGap = 8;
                gridColumns = 18;
                gridRows = 18;
                glowScale = FixedMath.parse("1.1");
                speedLimit = FixedMath.fromInt(GameCanvas.speedUnit << 1);
                // Screens up to 420 pixels high get 17, taller ones 19.5.
                hardBrickBounce = GameCanvas.screenHeight <= 420 ? FixedMath.parse("17") : FixedMath.parse("19.5");
                speedStep = FixedMath.parse("5.2");
                minSpeed = FixedMath.parse("4");
                maxSpeed = FixedMath.parse("14");
                paddleSpeed = FixedMath.fromInt(14L);
                paddleHitAccelY = FixedMath.parse("0.34");
                paddleHitAccelX = FixedMath.parse("0.026");
                paddleStep = GameScreen.local << 1;
                paddleMinStep = GameScreen.local / 3;
                maxPaddleSize = GameScreen.local << 2;
                paddleMargin = GameScreen.local / 2;
                break;
            // Tile 36 uses twice the default pixel sizes; its tuning is the default value shifted
            // left one bit, which doubles a fixed-point number, so fromInt(13) << 1 is 26.
            case 36:
                explosionX = 0;
                explosionY = 0;
                explosionWidth = 48;
                explosionHeight = 48;
                brickX = 0;
                brickY = explosionHeight;
                brickWidth = 36;
                brickHeight = 36;
                brickBreakX = brickWidth * 3;
                brickBreakY = brickY;
                brickBreakWidth = brickWidth;
                brickBreakHeight = brickHeight;
                paddleX = 0;
                paddleY = brickY + brickHeight;
                paddleWidth = 18;
                paddleHeight = 18;
                digitsX = paddleWidth << 2;
                digitsY = paddleY;
                digitWidth = 16;
                digitHeight = 20;
                multiplierX = digitsX + digitWidth * 10;
                multiplierY = digitsY;
                multiplierWidth = digitWidth;
                multiplierHeight = digitHeight;
                extraLifeX = multiplierX + multiplierWidth;
                extraLifeY = multiplierY;
                extraLifeWidth = 26;
                extraLifeHeight = multiplierHeight;
                bonusRowX = 0;
                bonusRowY = multiplierY + digitHeight;
                bonusWidth = 24;
                bonusHeight = 24;
                scoreBonusX = bonusWidth << 2;
                scoreBonusY = bonusRowY;
                scoreBonusSize = bonusWidth;
                scoreBonusHeight = bonusHeight;
                multiBallBonusX = scoreBonusX + (scoreBonusSize << 1);
                multiBallBonusY = bonusRowY;
                multiBallBonusSize = bonusWidth;
                wheelBonusX = multiBallBonusX + (multiBallBonusSize << 1);
                wheelBonusY = bonusRowY;
                wheelBonusSize = bonusWidth;
                spareBonusX = wheelBonusX + (wheelBonusSize << 1);
                spareBonusY = bonusRowY;
                spareBonusSize = bonusWidth;
                expandBonusX = wheelBonusX + (wheelBonusSize << 1);
                expandBonusY = bonusRowY;
                expandBonusSize = bonusWidth;
                expandBonusHeight = bonusHeight;
                bonusBottom = bonusRowY + bonusHeight;
                bonusSpacing = 4;
                shrinkBonusX = bonusWidth;
                shrinkBonusY = expandBonusY + expandBonusHeight;
                shrinkBonusSize = paddleWidth;
                shrinkBonusHeight = paddleHeight;
                debrisBaseY = shrinkBonusY + shrinkBonusHeight;
                hardBrickWidth = brickWidth;
                hardBrickHeight = brickHeight;
                bannerBaseX = shrinkBonusX + (shrinkBonusSize << 2);
                bannerBaseY = scoreBonusY + scoreBonusHeight;
                bannerUnit = explosionWidth;
                smallBallWidth = bonusWidth;
                smallBallHeight = bonusHeight;
                bannerX = bannerBaseX + (bannerUnit << 1);
                bannerWidth = bannerUnit << 1;
                bannerY = 176;
                bannerHeight = 32;
                gridTop = bonusHeight + 2;
                gridLeft = 30;
                cellGap = 12;
                gridColumns = 9;
                gridRows = 9;
                glowScale = FixedMath.parse("1.1");
                speedLimit = FixedMath.fromInt(GameCanvas.speedUnit << 1);
                hardBrickBounce = FixedMath.fromInt(13L) << 1;
                speedStep = FixedMath.parse("4") << 1;
                minSpeed = FixedMath.parse("3") << 1;
                maxSpeed = FixedMath.parse("14") << 1;
                paddleSpeed = FixedMath.fromInt(10L) << 1;
                paddleHitAccelY = FixedMath.parse("0.25") << 1;
                paddleHitAccelX = FixedMath.parse("0.02") << 1;
                paddleStep = GameScreen.local << 1;
                paddleMinStep = GameScreen.local / 3;
                maxPaddleSize = GameScreen.local << 2;
                paddleMargin = GameScreen.local / 2;
                break;
            // Tile 48 doubles the tile-24 sizes, and its tuning is the tile-24 value shifted left
            // one bit.
            case 48:
                explosionX = 0;
                explosionY = 0;
                explosionWidth = 64;
                explosionHeight = 64;
                brickX = 0;
                brickY = explosionHeight;
                brickWidth = 48;
                brickHeight = 48;
                brickBreakX = brickWidth * 3;
                brickBreakY = brickY;
                brickBreakWidth = brickWidth;
                brickBreakHeight = brickHeight;
                paddleX = 0;
                paddleY = brickY + brickHeight;
                paddleWidth = 24;
                paddleHeight = 24;
                digitsX = paddleWidth << 2;
                digitsY = paddleY;
                digitWidth = 24;
                digitHeight = 28;
                multiplierX = digitsX + digitWidth * 10;
                multiplierY = digitsY;
                multiplierWidth = digitWidth;
                multiplierHeight = digitHeight;
                extraLifeX = multiplierX + multiplierWidth;
                extraLifeY = multiplierY;
                extraLifeWidth = 28;
                extraLifeHeight = multiplierHeight;
                bonusRowX = 0;
                bonusRowY = multiplierY + digitHeight;
                bonusWidth = 32;
                bonusHeight = 32;
                scoreBonusX = bonusWidth << 2;
                scoreBonusY = bonusRowY;
                scoreBonusSize = bonusWidth;
                scoreBonusHeight = bonusHeight;
                multiBallBonusX = scoreBonusX + (scoreBonusSize << 1);
                multiBallBonusY = bonusRowY;
                multiBallBonusSize = bonusWidth;
                wheelBonusX = multiBallBonusX + (multiBallBonusSize << 1);
                wheelBonusY = bonusRowY;
                wheelBonusSize = bonusWidth;
                spareBonusX = wheelBonusX + (wheelBonusSize << 1);
                spareBonusY = bonusRowY;
                spareBonusSize = bonusWidth;
                expandBonusX = wheelBonusX + (wheelBonusSize << 1);
                expandBonusY = bonusRowY;
                expandBonusSize = bonusWidth;
                expandBonusHeight = bonusHeight;
                bonusBottom = bonusRowY + bonusHeight;
                bonusSpacing = 8;
                shrinkBonusX = bonusWidth;
                shrinkBonusY = expandBonusY + expandBonusHeight;
                shrinkBonusSize = paddleWidth;
                shrinkBonusHeight = paddleHeight;
                debrisBaseY = shrinkBonusY + shrinkBonusHeight;
                hardBrickWidth = brickWidth;
                hardBrickHeight = brickHeight;
                bannerBaseX = shrinkBonusX + (shrinkBonusSize << 2);
                bannerBaseY = scoreBonusY + scoreBonusHeight;
                bannerUnit = explosionWidth;
                smallBallWidth = bonusWidth;
                smallBallHeight = bonusHeight;
                bannerX = bannerBaseX + (bannerUnit << 1);
                bannerWidth = bannerUnit << 1;
                bannerY = 236;
                bannerHeight = 44;
                gridTop = 24;
                // Centres a 560-pixel span, twice the tile-24 width.
                gridLeft = (GameCanvas.screenWidth - 560) / 2;
                cellGap = 16;
                gridColumns = 18;
                gridRows = 18;
                glowScale = FixedMath.parse("1.1");
                speedLimit = FixedMath.fromInt(GameCanvas.speedUnit << 1);
                hardBrickBounce = GameCanvas.screenHeight <= 840 ? FixedMath.parse("34") : FixedMath.parse("39");
                speedStep = FixedMath.parse("5.2") << 1;
                minSpeed = FixedMath.parse("4") << 1;
                maxSpeed = FixedMath.parse("14") << 1;
                paddleSpeed = FixedMath.fromInt(14L) << 1;
                paddleHitAccelY = FixedMath.parse("0.34") << 1;
                paddleHitAccelX = FixedMath.parse("0.026") << 1;
                paddleStep = GameScreen.local << 1;
                paddleMinStep = GameScreen.local / 3;
                maxPaddleSize = GameScreen.local << 2;
                paddleMargin = GameScreen.local / 2;
                break;
            // Tile 72 uses four times the default sizes, and its tuning shifts the default values
            // left two bits, multiplying them by four.
            case 72:
                explosionX = 0;
                explosionY = 0;
                explosionWidth = 96;
                explosionHeight = 96;
                brickX = 0;
                brickY = explosionHeight;
                brickWidth = 72;
                brickHeight = 72;
                brickBreakX = brickWidth * 3;
                brickBreakY = brickY;
                brickBreakWidth = brickWidth;
                brickBreakHeight = brickHeight;
                paddleX = 0;
                paddleY = brickY + brickHeight;
                paddleWidth = 36;
                paddleHeight = 36;
                digitsX = paddleWidth << 2;
                digitsY = paddleY;
                digitWidth = 32;
                digitHeight = 40;
                multiplierX = digitsX + digitWidth * 10;
                multiplierY = digitsY;
                multiplierWidth = digitWidth;
                multiplierHeight = digitHeight;
                extraLifeX = multiplierX + multiplierWidth;
                extraLifeY = multiplierY;
                extraLifeWidth = 52;
                extraLifeHeight = multiplierHeight;
                bonusRowX = 0;
                bonusRowY = multiplierY + digitHeight;
                bonusWidth = 48;
                bonusHeight = 48;
                scoreBonusX = bonusWidth << 2;
                scoreBonusY = bonusRowY;
                scoreBonusSize = bonusWidth;
                scoreBonusHeight = bonusHeight;
                multiBallBonusX = scoreBonusX + (scoreBonusSize << 1);
                multiBallBonusY = bonusRowY;
                multiBallBonusSize = bonusWidth;
                wheelBonusX = multiBallBonusX + (multiBallBonusSize << 1);
                wheelBonusY = bonusRowY;
                wheelBonusSize = bonusWidth;
                spareBonusX = wheelBonusX + (wheelBonusSize << 1);
                spareBonusY = bonusRowY;
                spareBonusSize = bonusWidth;
                expandBonusX = wheelBonusX + (wheelBonusSize << 1);
                expandBonusY = bonusRowY;
                expandBonusSize = bonusWidth;
                expandBonusHeight = bonusHeight;
                bonusBottom = bonusRowY + bonusHeight;
                bonusSpacing = 8;
                shrinkBonusX = bonusWidth;
                shrinkBonusY = expandBonusY + expandBonusHeight;
                shrinkBonusSize = paddleWidth;
                shrinkBonusHeight = paddleHeight;
                debrisBaseY = shrinkBonusY + shrinkBonusHeight;
                hardBrickWidth = brickWidth;
                hardBrickHeight = brickHeight;
                bannerBaseX = shrinkBonusX + (shrinkBonusSize << 2);
                bannerBaseY = scoreBonusY + scoreBonusHeight;
                bannerUnit = explosionWidth;
                smallBallWidth = bonusWidth;
                smallBallHeight = bonusHeight;
                bannerX = bannerBaseX + (bannerUnit << 1);
                bannerWidth = bannerUnit << 1;
                bannerY = 352;
                bannerHeight = 64;
                gridTop = bonusHeight + 2;
                gridLeft = 60;
                cellGap = 24;
                gridColumns = 9;
                gridRows = 9;
                glowScale = FixedMath.parse("1.1");
                speedLimit = FixedMath.fromInt(GameCanvas.speedUnit << 1);
                hardBrickBounce = FixedMath.fromInt(13L) << 2;
                speedStep = FixedMath.parse("4") << 2;
                minSpeed = FixedMath.parse("3") << 2;
                maxSpeed = FixedMath.parse("14") << 2;
                paddleSpeed = FixedMath.fromInt(10L) << 2;
                paddleHitAccelY = FixedMath.parse("0.25") << 2;
                paddleHitAccelX = FixedMath.parse("0.02") << 2;
                paddleStep = GameScreen.local << 1;
                paddleMinStep = GameScreen.local / 3;
                maxPaddleSize = GameScreen.local << 2;
                paddleMargin = GameScreen.local / 2;
                break;
            // Any other tile size, including 18, which scalePaths treats as its reference, uses
            // this layout: for example multiplierX 36 + 8 * 10 = 116 and extraLifeX 124.
            default:
                explosionX = 0;
                explosionY = 0;
                explosionWidth = 24;
                explosionHeight = 24;
                brickX = 0;
                brickY = explosionHeight;
                brickWidth = 18;
                brickHeight = 18;
                brickBreakX = brickWidth * 3;
                brickBreakY = brickY;
                brickBreakWidth = brickWidth;
                brickBreakHeight = brickHeight;
                paddleX = 0;
                paddleY = brickY + brickHeight;
                paddleWidth = 9;
                paddleHeight = 9;
                digitsX = paddleWidth << 2;
                digitsY = paddleY;
                digitWidth = 8;
                digitHeight = 10;
                multiplierX = digitsX + digitWidth * 10;
                multiplierY = digitsY;
                multiplierWidth = digitWidth;
                multiplierHeight = digitHeight;
                extraLifeX = multiplierX + multiplierWidth;
                extraLifeY = multiplierY;
                extraLifeWidth = 13;
                extraLifeHeight = multiplierHeight;
                bonusRowX = 0;
                bonusRowY = multiplierY + digitHeight;
                bonusWidth = 12;
                bonusHeight = 12;
                scoreBonusX = bonusWidth << 2;
                scoreBonusY = bonusRowY;
                scoreBonusSize = bonusWidth;
                scoreBonusHeight = bonusHeight;
                multiBallBonusX = scoreBonusX + (scoreBonusSize << 1);
                multiBallBonusY = bonusRowY;
                multiBallBonusSize = bonusWidth;
                wheelBonusX = multiBallBonusX + (multiBallBonusSize << 1);
                wheelBonusY = bonusRowY;
                wheelBonusSize = bonusWidth;
                spareBonusX = wheelBonusX + (wheelBonusSize << 1);
                spareBonusY = bonusRowY;
                spareBonusSize = bonusWidth;
                expandBonusX = wheelBonusX + (wheelBonusSize << 1);
                expandBonusY = bonusRowY;
                expandBonusSize = bonusWidth;
                expandBonusHeight = bonusHeight;
                bonusBottom = bonusRowY + bonusHeight;
                bonusSpacing = 2;
                shrinkBonusX = bonusWidth;
                shrinkBonusY = expandBonusY + expandBonusHeight;
                shrinkBonusSize = paddleWidth;
                shrinkBonusHeight = paddleHeight;
                debrisBaseY = shrinkBonusY + shrinkBonusHeight;
                hardBrickWidth = brickWidth;
                hardBrickHeight = brickHeight;
                bannerBaseX = shrinkBonusX + (shrinkBonusSize << 2);
                bannerBaseY = scoreBonusY + scoreBonusHeight;
                bannerUnit = explosionWidth;
                smallBallWidth = bonusWidth;
                smallBallHeight = bonusHeight;
                bannerX = bannerBaseX + (bannerUnit << 1);
                bannerWidth = bannerUnit << 1;
                bannerY = 88;
                bannerHeight = 16;
                // The grid starts one pixel under a bonus-sized strip: 12 + 1 = 13.
                gridTop = bonusHeight + 1;
                gridLeft = 15;
                cellGap = 6;
                gridColumns = 9;
                gridRows = 9;
                glowScale = FixedMath.parse("1.1");
                speedLimit = FixedMath.fromInt(GameCanvas.speedUnit << 1);
                hardBrickBounce = FixedMath.fromInt(13L);
                speedStep = FixedMath.parse("4");
                minSpeed = FixedMath.parse("3");
                maxSpeed = FixedMath.parse("14");
                paddleSpeed = FixedMath.fromInt(10L);
                paddleHitAccelY = FixedMath.parse("0.25");
                paddleHitAccelX = FixedMath.parse("0.02");
                paddleStep = GameScreen.local << 1;
                paddleMinStep = GameScreen.local / 3;
                maxPaddleSize = GameScreen.local << 2;
                paddleMargin = GameScreen.local / 2;
                break;
        }
        // Fragment halves lie one hard-brick height below debrisBaseY; the second pair starts two
        // explosion widths in, and the third pair shares bannerX's column at bannerBaseY.
        fragmentsX0 = 0;
        fragmentsY0 = debrisBaseY + hardBrickHeight;
        fragmentsX1 = 0 + (explosionWidth << 1);
        fragmentsY1 = fragmentsY0;
        fragmentsX2 = bannerBaseX + (bannerUnit << 1);
        fragmentsY2 = bannerBaseY;
    }

    /**
     * Loads bounce.png on first use and caches it; on failure it prints the trace and returns
     * null, leaving the cache empty so a later call tries again.
     */
    private Image getBounceImage() {
        if (this.bounceImage == null) {
            try {
                this.bounceImage = GraphicsUtil.loadImage("bounce.png");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return this.bounceImage;
    }

    public BounceGame(GameCanvas canvas) {
        super(canvas);
    }

    /**
     * Builds what a game needs before its first level: fresh lists, all animations, the buffer
     * sprite, gap masks and outline shapes. onStart and onLoad call it before loadLevel, which
     * needs rowColliders and bufferGraphics to exist.
     */
    private void initGameObjects() {
        this.gameConfig.setTickRate(24);
        this.pendingItems = new Vector();
        this.paddles = new Vector();
        this.balls = new Vector();
        this.pendingEffects = new Vector();
        this.rowColliders = new Vector();
        this.flashEffects = new Vector();
        this.createAnimations();
        // The buffer image is screen-sized, so a top edge at 0 and a centre at half the width
        // cover the screen exactly; it goes on layer 0 with type 9.
        this.bufferSprite = new Sprite(this.bufferAnimation);
        this.addToLayer(this.bufferSprite, 0);
        this.bufferSprite.timers[2] = 9;
        this.bufferSprite.setTop(0);
        this.bufferSprite.position[0] = GameCanvas.screenWidth / 2;
        this.horizontalMask = new Sprite(this.blankHorizontal);
        this.verticalMask = new Sprite(this.blankVertical);
        this.brickTemplate = new Sprite(this.brickAnimation);
        // The foreground is optional: if bounce_bg_fg.png cannot be loaded, the exception is
        // dropped and play goes on without it. Otherwise it is bottom-aligned, centred and placed
        // at depth 67.
        try {
            final Sprite foreground = new Sprite(new SpriteAnimation(GraphicsUtil.loadImage("bounce_bg_fg.png")));
            foreground.setBottom(GameCanvas.screenHeight);
            foreground.position[0] = GameCanvas.screenWidth / 2;
            foreground.depth = 67;
            this.add(foreground);
        } catch (Exception ex) {
        }
        // Score and lives entries are created here; later updates go through setMenuItemValue with
        // the same text keys.
        this.addMenuItem(this.gameConfig.getText("G_SCORE"), 7);
        this.addMenuItem(this.gameConfig.getText("G_LIVES"), 1);
        // Star outline as consecutive points, with the first point repeated at the end to close
        // it.
        this.starShape = new long[][]{
                {FixedMath.fromInt(-20L), FixedMath.fromInt(-5L)},
                {FixedMath.fromInt(20L), FixedMath.fromInt(-5L)},
                {FixedMath.fromInt(-15L), FixedMath.fromInt(20L)},
                {FixedMath.fromInt(0L), FixedMath.fromInt(-20L)},
                {FixedMath.fromInt(15L), FixedMath.fromInt(20L)},
                {FixedMath.fromInt(-20L), FixedMath.fromInt(-5L)}};
        // Each shape array is built fresh on every call, so the in-place scaling runs once per
        // array even when initGameObjects runs again.
        scalePaths(this.starShape);
        this.barShape = new long[][]{
                {FixedMath.fromInt(-5L), FixedMath.fromInt(-15L)},
                {FixedMath.fromInt(5L), FixedMath.fromInt(-15L)},
                {FixedMath.fromInt(-5L), FixedMath.fromInt(15L)},
                {FixedMath.fromInt(5L), FixedMath.fromInt(15L)},
                {FixedMath.fromInt(-5L), FixedMath.fromInt(-15L)}};
        scalePaths(this.barShape);
        this.triangleShape = new long[][]{
                {FixedMath.fromInt(-5L), FixedMath.fromInt(-15L)},
                {FixedMath.fromInt(5L), FixedMath.fromInt(-15L)},
                {FixedMath.fromInt(0L), FixedMath.fromInt(-5L)},
                {FixedMath.fromInt(-5L), FixedMath.fromInt(-15L)}};
        scalePaths(this.triangleShape);
        // The ring is consumed through SegmentChain.fromEndpoints, unlike the other shapes, which
        // go through the SegmentChain constructor.
        this.ringShape = new long[][]{
                {FixedMath.fromInt(-15L), FixedMath.fromInt(-5L)},
                {FixedMath.fromInt(-5L), FixedMath.fromInt(-15L)},
                {FixedMath.fromInt(5L), FixedMath.fromInt(-15L)},
                {FixedMath.fromInt(15L), FixedMath.fromInt(-5L)},
                {FixedMath.fromInt(-15L), FixedMath.fromInt(5L)},
                {FixedMath.fromInt(-5L), FixedMath.fromInt(15L)},
                {FixedMath.fromInt(5L), FixedMath.fromInt(15L)},
                {FixedMath.fromInt(15L), FixedMath.fromInt(5L)},
                {FixedMath.fromInt(-10L), FixedMath.fromInt(5L)},
                {FixedMath.fromInt(-10L), FixedMath.fromInt(-5L)},
                {FixedMath.fromInt(10L), FixedMath.fromInt(5L)},
                {FixedMath.fromInt(10L), FixedMath.fromInt(-5L)},
                {FixedMath.fromInt(5L), FixedMath.fromInt(10L)},
                {FixedMath.fromInt(-5L), FixedMath.fromInt(10L)},
                {FixedMath.fromInt(5L), FixedMath.fromInt(-10L)},
                {FixedMath.fromInt(-5L), FixedMath.fromInt(-10L)}};
        scalePaths(this.ringShape);
        // Heart outline hanging above its origin (y from 0 up to -40), used for the extra-life
        // effect in addScore.
        this.heartShape = new long[][]{
                {FixedMath.fromInt(0L), FixedMath.fromInt(0L)},
                {FixedMath.fromInt(-10L), FixedMath.fromInt(-15L)},
                {FixedMath.fromInt(-20L), FixedMath.fromInt(-25L)},
                {FixedMath.fromInt(-20L), FixedMath.fromInt(-35L)},
                {FixedMath.fromInt(-10L), FixedMath.fromInt(-40L)},
                {FixedMath.fromInt(-5L), FixedMath.fromInt(-40L)},
                {FixedMath.fromInt(0L), FixedMath.fromInt(-30L)},
                {FixedMath.fromInt(5L), FixedMath.fromInt(-40L)},
                {FixedMath.fromInt(10L), FixedMath.fromInt(-40L)},
                {FixedMath.fromInt(20L), FixedMath.fromInt(-35L)},
                {FixedMath.fromInt(20L), FixedMath.fromInt(-25L)},
                {FixedMath.fromInt(10L), FixedMath.fromInt(-15L)},
                {FixedMath.fromInt(0L), FixedMath.fromInt(0L)}};
        scalePaths(this.heartShape);
        this.diamondShape = new long[][]{
                {FixedMath.fromInt(-9L), FixedMath.fromInt(0L)},
                {FixedMath.fromInt(-4L), FixedMath.fromInt(-9L)},
                {FixedMath.fromInt(-4L), FixedMath.fromInt(-9L)},
                {FixedMath.fromInt(9L), FixedMath.fromInt(0L)},
                {FixedMath.fromInt(4L), FixedMath.fromInt(9L)},
                {FixedMath.fromInt(-4L), FixedMath.fromInt(9L)},
                {FixedMath.fromInt(-9L), FixedMath.fromInt(0L)}};
        scalePaths(this.diamondShape);
        if (GameScreen.backdropWindow != null) {
            GameScreen.backdropWindow.mode = Group.defaultMode;
        }
    }

    /**
     * Returns Integer.MIN_VALUE while action 2 (LEFT in MIDP Canvas) is held or was the last key
     * seen, otherwise 0; getRightBound mirrors this with action 5 (RIGHT) and Integer.MAX_VALUE.
     */
    public final int getLeftBound() {
        return (this.gameConfig.isKeyDown(2) || this.lastKey == 2) ? Integer.MIN_VALUE
                : 0;
    }

    public final int getRightBound() {
        return (this.gameConfig.isKeyDown(5) || this.lastKey == 5) ? Integer.MAX_VALUE
                : 0;
    }

    /**
     * Returns the live list rather than a copy, so callers see the removals made by resetRound and
     * canContinue.
     */
    public final Vector getPaddles() {
        return this.paddles;
    }

    /**
     * The live per-row collider lists, indexed by row as rowFromY computes it.
     */
    public final Vector getRowColliders() {
        return this.rowColliders;
    }

    /**
     * Cuts every animation from bounce.png using the static layout. A failure in the try block
     * skips the loads after it; if it comes before getBounceImage runs, image stays null and the
     * slicing below goes on with it.
     */
    private final void createAnimations() {
        // The buffer and its Graphics are created first because parseLevel and drawCell draw into
        // them.
        this.bufferImage = GraphicsUtil.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight, 0);
        this.bufferGraphics = this.bufferImage.getGraphics();
        this.bufferAnimation = new SpriteAnimation(this.bufferImage);
        Image image = null;
        try {
            this.backgroundImage = GraphicsUtil.loadImage("bounce_bg.png");
            this.backgroundAnimation = new SpriteAnimation(this.backgroundImage);
            image = this.getBounceImage();
            this.hostLeftImage = GraphicsUtil.loadImage("host_1_left.png");
            this.hostRightImage = GraphicsUtil.loadImage("host_1_right.png");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        this.bannerAnimation = new SpriteAnimation(image, bannerX, bannerY, bannerWidth, bannerHeight, 1);
        this.paddleAnimation = new SpriteAnimation(image, 0, paddleY, paddleWidth, paddleHeight, 4);
        this.brickAnimation = new SpriteAnimation(image, 0, brickY, brickWidth, brickHeight, 3);
        this.hardBrickAnimation = new SpriteAnimation(image, 0, bonusRowY + bonusHeight, hardBrickWidth,
                hardBrickHeight, 4);
        // Tiles up to 18 use the ten digit cells in the sheet; larger tiles render 0 to 9 with the
        // game font, so the digit animation has ten frames either way.
        if (GameScreen.local <= 18) {
            this.digitsAnimation = new SpriteAnimation(image, digitsX, digitsY, digitWidth, digitHeight, 10);
        } else {
            final PackedAttributes font = new PackedAttributes(this.gameConfig.getFont().metrics, 0, 58,
                    GameScreen.local);
            this.digitsAnimation = new SpriteAnimation(false);
            for (int index = 0; index < 10; index++) {
                final TextSprite digit = new TextSprite(this.gameConfig.getFont(), font,
                        String.valueOf(index), null);
                this.digitsAnimation.addFrame(digit);
            }
        }
        this.multiplierAnimation = new SpriteAnimation(image, multiplierX, multiplierY, multiplierWidth,
                multiplierHeight, 1);
        this.extraLifeAnimation = new SpriteAnimation(image, extraLifeX, extraLifeY, extraLifeWidth,
                extraLifeHeight, 1);
        // Balls sit below the banner, small ball and paddle bands; by default 88 + 16 + 12 + 9 =
        // 125.
        final int ballY = bannerY + bannerHeight + smallBallHeight + paddleHeight;
        this.ballAnimation = new SpriteAnimation(image, 0, ballY, bonusWidth + 2, bonusHeight + 2, 4);
        // + binds tighter than <<, so x is (bonusWidth + 2) * 4, just past the four ball frames:
        // (12 + 2) << 2 = 56 by default.
        this.smallBallAnimation = new SpriteAnimation(image, bonusWidth + 2 << 2, ballY, smallBallWidth + 2,
                smallBallHeight + 2, 4);
        this.blankHorizontal = new SpriteAnimation();
        this.blankVertical = new SpriteAnimation();

        // Each pickup is a two-frame square strip advancing every two ticks.
        this.scoreBonusAnimation = new SpriteAnimation(image, scoreBonusX, scoreBonusY, scoreBonusSize,
                scoreBonusSize, 2);
        this.scoreBonusAnimation.setTicksPerFrame(2);
        this.multiBallBonusAnimation = new SpriteAnimation(image, multiBallBonusX, multiBallBonusY,
                multiBallBonusSize, multiBallBonusSize, 2);
        this.multiBallBonusAnimation.setTicksPerFrame(2);
        this.wheelBonusAnimation = new SpriteAnimation(image, wheelBonusX, wheelBonusY, wheelBonusSize,
                wheelBonusSize, 2);
        this.wheelBonusAnimation.setTicksPerFrame(2);
        this.expandBonusAnimation = new SpriteAnimation(image, expandBonusX, expandBonusY, expandBonusSize,
                expandBonusSize, 2);
        this.expandBonusAnimation.setTicksPerFrame(2);
        this.spareBonusAnimation = new SpriteAnimation(image, spareBonusX, spareBonusY, spareBonusSize,
                spareBonusSize, 2);
        this.spareBonusAnimation.setTicksPerFrame(2);
        // Four paddle-sized frames; canContinue hands these to RailSlider.shatter when a type-16
        // pickup lands.
        this.shrinkBonusAnimation = new SpriteAnimation(image, shrinkBonusX, shrinkBonusY, shrinkBonusSize,
                shrinkBonusSize, 4);
        this.shrinkBonusAnimation.setTicksPerFrame(2);

        // The three bursts are two-frame strips laid side by side at x 0, 2w and 4w, where w is
        // explosionWidth.
        this.explosionAnimations = new SpriteAnimation[3];
        this.explosionAnimations[0] = new SpriteAnimation(image, 0, 0, explosionWidth, explosionHeight, 2);
        this.explosionAnimations[0].setPlayMode(1);
        this.explosionAnimations[1] = new SpriteAnimation(image, 0 + (explosionWidth << 1), 0, explosionWidth,
                explosionHeight, 2);
        this.explosionAnimations[1].setPlayMode(1);
        this.explosionAnimations[2] = new SpriteAnimation(image, 0 + (explosionWidth << 2), 0, explosionWidth,
                explosionHeight, 2);
        this.explosionAnimations[2].setPlayMode(1);

        // Three four-frame colour strips below the fragment halves, each played once; x moves five
        // paddle widths per strip, giving 0, 45 and 90 by default.
        this.fragmentColorAnimations = new SpriteAnimation[3];
        int x = 0;
        final int y = fragmentsY0 + explosionHeight;
        for (int k = 0; k < 3; ++k) {
            this.fragmentColorAnimations[k] = new SpriteAnimation(image, x, y, paddleWidth, paddleHeight, 4);
            this.fragmentColorAnimations[k].setMaxLoops(1);
            this.fragmentColorAnimations[k].setParent(null);
            x += paddleWidth * 5;
        }
        // Only slots 0 and 1 of each row are filled, as spawnEffect reads only those.
        this.fragmentAnimations = new SpriteAnimation[3][3];
        createFragmentPair(image, this.fragmentAnimations[0], 0, fragmentsY0);
        createFragmentPair(image, this.fragmentAnimations[1], fragmentsX1, fragmentsY1);
        createFragmentPair(image, this.fragmentAnimations[2], fragmentsX2, fragmentsY2);
        // Five break frames right after the three brick frames, advancing every two ticks.
        this.brickBreakAnimation = new SpriteAnimation(image, brickBreakX, brickBreakY, brickBreakWidth,
                brickBreakHeight, 5);
        this.brickBreakAnimation.setTicksPerFrame(2);
    }

    /**
     * Fills a pair with the left half at x and the right half in the next explosion-width cell,
     * both one frame.
     */
    private static void createFragmentPair(final Image image, final SpriteAnimation[] pair, final int x,
                                           final int y) {
        pair[0] = new SpriteAnimation(image, x, y, explosionWidth, explosionHeight, 1);
        pair[1] = new SpriteAnimation(image, x + explosionWidth, y, explosionWidth, explosionHeight, 1);
    }

    /**
     * rect is a getBounds() result in the order x, y, width, height.
     */
    private final void redrawBackground(final int[] rect) {
        this.redrawBackgroundRegion(rect[0], rect[1], rect[2], rect[3]);
    }

    /**
     * Copies the background pixels under a screen rectangle into the buffer, erasing whatever was
     * baked there.
     */
    private final void redrawBackgroundRegion(final int x, final int y, final int width, final int height) {
        int left = 0;
        if (this.backgroundImage != null) {
            // The background is centred horizontally, so screen x maps to image x - left.
            left = (GameCanvas.screenWidth - this.backgroundImage.getWidth()) / 2;
        }
        // It is also bottom-aligned, so screen y maps to image y plus the part hidden above the
        // screen; a 400-pixel-high background on a 320-pixel screen reads row y + 80.
        final int y2 = y + (this.backgroundImage.getHeight() - GameCanvas.screenHeight);
        // A negative x or y2 shrinks the copied width or height by that overhang and clamps the
        // destination to 0; anchor 20 is Graphics.TOP | Graphics.LEFT.
        this.bufferGraphics.drawRegion(this.backgroundImage, x - left, (y2 < 0) ? 0 : y2,
                (x < 0) ? (width + x) : width, (y2 < 0) ? (height + y2) : height, 0,
                (x < 0) ? 0 : x, (y < 0) ? 0 : y, 20);
    }

    /**
     * Repaints one cell (x is the column, y the row) and the four gaps around it into the buffer.
     * With show false, as in parseLevel after the whole background has been drawn, empty areas are
     * left alone; with show true, after a brick breaks, they are restored from the background.
     */
    private final void drawCell(final int x, final int y, final boolean show) {
        final Sprite cell;
        if (this.brickGrid[x][y] != null) {
            this.brickGrid[x][y].show();
            this.brickGrid[x][y].render(0, 0, this.bufferGraphics);
            // Hard bricks are live sprites kept hidden; this shows one only long enough to bake
            // its image into the buffer.
            if (this.brickGrid[x][y].timers[2] == 18) {
                this.brickGrid[x][y].hide();
            }
            cell = this.brickGrid[x][y];
        } else {
            // An empty cell borrows brickTemplate so that the gap masks below can be placed from
            // its bounds.
            cell = this.brickTemplate;
            placeInCell(this.brickTemplate, x, y);
            if (show) {
                this.redrawBackground(cell.getBounds());
            }
        }

        // Gap above the cell is filled only when both upper neighbours are bricks
        this.verticalMask.position[0] = cell.position[0];
        this.verticalMask.setBottom(cell.getBounds()[1]);
        boolean joined = false;
        if (this.brickGrid[x][y] != null && y > 0) {
            // Odd rows are shifted right, so an odd-row brick touches columns x and x+1 of the row
            // above, while an even-row brick touches x-1 and x; row 3, column 2 checks row 2,
            // columns 2 and 3.
            this.neighbor[0] = (y % 2 == 1) ? x : x - 1;
            this.neighbor[1] = y - 1;
            if (isInBounds(this.neighbor[0], this.neighbor[1])
                    && this.brickGrid[this.neighbor[0]][this.neighbor[1]] != null) {
                this.neighbor[0] = (y % 2 == 1) ? x + 1 : x;
                this.neighbor[1] = y - 1;
                joined = isInBounds(this.neighbor[0], this.neighbor[1])
                        && this.brickGrid[this.neighbor[0]][this.neighbor[1]] != null;
            }
        }
        if (joined) {
            this.verticalMask.render(0, 0, this.bufferGraphics);
        } else if (show) {
            this.redrawBackground(this.verticalMask.getBounds());
        }

        // Gap below the cell is filled only when both lower neighbours are bricks
        this.verticalMask.position[0] = cell.position[0];
        this.verticalMask.setTop(cell.getBottom());
        joined = false;
        // Same pairing for the row below; the last row has no lower neighbour, so its lower gap is
        // never bridged.
        if (this.brickGrid[x][y] != null && y < gridRows - 1) {
            this.neighbor[0] = (y % 2 == 1) ? x : x - 1;
            this.neighbor[1] = y + 1;
            if (isInBounds(this.neighbor[0], this.neighbor[1])
                    && this.brickGrid[this.neighbor[0]][this.neighbor[1]] != null) {
                this.neighbor[0] = (y % 2 == 1) ? x + 1 : x;
                this.neighbor[1] = y + 1;
                joined = isInBounds(this.neighbor[0], this.neighbor[1])
                        && this.brickGrid[this.neighbor[0]][this.neighbor[1]] != null;
            }
        }
        if (joined) {
            this.verticalMask.render(0, 0, this.bufferGraphics);
        } else if (show) {
            this.redrawBackground(this.verticalMask.getBounds());
        }

        // The left gap is bridged only when the brick to the left in the same row exists;
        // otherwise a cellGap-wide, brick-high strip of background is restored.
        this.horizontalMask.position[1] = cell.position[1];
        this.horizontalMask.setRight(cell.getBounds()[0]);
        if (this.brickGrid[x][y] != null
                && x > 0
                && this.brickGrid[x - 1][y] != null) {
            this.horizontalMask.render(0, 0, this.bufferGraphics);
        } else if (show) {
            this.redrawBackgroundRegion(this.horizontalMask.getBounds()[0], cell.getBounds()[1],
                    cellGap, brickHeight);
        }

        // The right gap follows the same rule; the early return after bridging means the
        // background restore below runs only for an unbridged gap.
        this.horizontalMask.position[1] = cell.position[1];
        this.horizontalMask.setLeft(cell.getRight());
        if (this.brickGrid[x][y] != null
                && x < gridColumns - 1
                && this.brickGrid[x + 1][y] != null) {
            this.horizontalMask.render(0, 0, this.bufferGraphics);
            return;
        }
        if (show) {
            this.redrawBackgroundRegion(this.horizontalMask.getBounds()[0], cell.getBounds()[1],
                    cellGap, brickHeight);
        }
    }

    /**
     * Inclusive range check on both indices, needed because drawCell probes columns x-1 and x+1,
     * which can fall outside the grid.
     */
    private static boolean isInBounds(final int column, final int row) {
        return column >= 0 && column <= gridColumns - 1 && row >= 0 && row <= gridRows - 1;
    }

    /**
     * Handles a ball touching a brick collider; the brick's type in timers[2] picks the result.
     * Types 8 and 7 step down one hardness and rebake, type 6 destroys the brick and may drop
     * something, and type 18, a hard brick, flashes and returns early. agent.flag counts bricks
     * hit since the last paddle touch: from the second one a multiplier label appears, and every
     * non-hard hit scores 5 * flag.
     */
    public final void onBallCollision(final Agent agent, final Collidable collider) {
        final Sprite sprite = (Sprite) collider.target;
        final short kind = sprite.timers[2];
        // Mode 1 balls, the bonus balls, break any non-hard brick in one hit by forcing type 6.
        if (agent.getMode() == 1
                && kind != 18) {
            sprite.timers[2] = 6;
        }
        switch (sprite.timers[2]) {
            case 6: {
                this.bricksLeft--;
                // The burst is chained to the break animation with setParent and added at depth 80
                // through addSprite.
                final SpriteAnimation copy = this.explosionAnimations[2].copy();
                copy.setMaxLoops(1);
                final SpriteAnimation copy2 = this.brickBreakAnimation.copy();
                copy2.setMaxLoops(1);
                copy.setParent(copy2);
                this.addSprite(sprite.position[0], sprite.position[1], copy);
                // The grid is searched for the sprite because its collider stores no indices; the
                // match loses its collider from that row's list and is repainted with show true,
                // which also restores the gaps it had bridged.
                for (int i = 0; i < gridRows; ++i) {
                    for (int j = 0; j < gridColumns; ++j) {
                        if (this.brickGrid[j][i] == sprite) {
                            final Collidable owner = (Collidable) sprite.userData;
                            ((Vector) this.rowColliders.elementAt(i)).removeElement(owner);
                            this.brickGrid[j][i] = null;
                            this.drawCell(j, i, true);
                        }
                    }
                }
                // A ball counts as normal when its timers[2] is 0; the multi-ball and canContinue
                // bonus agents are tagged 22.
                boolean hasNormalBall = false;
                final Enumeration elements = this.balls.elements();
                while (elements.hasMoreElements()) {
                    if (((Sprite) elements.nextElement()).timers[2] == 0) {
                        hasNormalBall = true;
                        break;
                    }
                }

                // Choose what drops out of the destroyed brick
                int drop;
                // With no normal ball in play, the brick always releases a ball with the regular
                // ball animation.
                if (!hasNormalBall) {
                    drop = 0;
                } else if (this.wheelQueued) {
                    this.wheelQueued = false;
                    drop = 15;
                } else if (!GraphicsUtil.chance(this.scoreDropChance)) {
                    if (GraphicsUtil.chance(this.ballDropChance)) {
                        drop = 0;
                    } else if (GraphicsUtil.chance(this.multiBallChance)) {
                        drop = 14;
                    } else if (GraphicsUtil.chance(this.wheelChance)) {
                        // The paddle-growth pickup is offered only while the first paddle is
                        // shorter than maxPaddleSize; at the cap a score pickup drops instead.
                        final int size = ((RailSlider) this.paddles.elementAt(0)).getLength();
                        drop = (size < maxPaddleSize) ? 15 : 13;
                    } else if (GraphicsUtil.chance(this.expandChance)) {
                        // A type-17 drop queues a type-15 drop for the next brick that breaks
                        // while a normal ball is in play.
                        this.wheelQueued = true;
                        drop = 17;
                    } else {
                        GraphicsUtil.chance(this.lastDropChance);
                        drop = 13;
                    }
                } else {
                    drop = 13;
                }
                final int x = sprite.position[0];
                final int y = sprite.position[1];
                Sprite pickup = null;
                switch (drop) {
                    // Drops 0 and 14 are balls, not pickups: they join balls, raise ballCount and
                    // are added straight to the scene.
                    case 0: {
                        final Agent agent2 = new Agent(this, this.ballAnimation);
                        agent2.setPosition(FixedMath.fromInt(x), FixedMath.fromInt(y));
                        agent2.depth = 95;
                        this.balls.addElement(agent2);
                        ++this.ballCount;
                        this.add(agent2);
                        break;
                    }
                    case 13: {
                        pickup = new Sprite(x, y, this.scoreBonusAnimation);
                        break;
                    }
                    case 14: {
                        final Agent agent3 = new Agent(this, this.multiBallBonusAnimation);
                        agent3.setPosition(FixedMath.fromInt(x), FixedMath.fromInt(y));
                        agent3.depth = 95;
                        // The multi-ball starts in mode 1 with type 22 and no sideways
                        // acceleration, still showing the pickup image until onPaddleHit swaps it.
                        agent3.setMode(1);
                        agent3.timers[2] = 22;
                        this.balls.addElement(agent3);
                        agent3.accelX = 0L;
                        ++this.ballCount;
                        this.add(agent3);
                        break;
                    }
                    case 15: {
                        pickup = new Sprite(x, y, this.wheelBonusAnimation);
                        break;
                    }
                    case 16:
                    case 17: {
                        pickup = new Sprite(x, y, this.expandBonusAnimation);
                        break;
                    }
                    default:
                        break;
                }
                // A pickup stores its drop code as its type so that canContinue knows what to
                // apply on contact. Its vertical limit is the screen height plus its own height
                // (getBounds()[3]), so it can leave the screen completely.
                if (pickup != null) {
                    pickup.timers[2] = (short) drop;
                    pickup.listener = this;
                    pickup.depth = 92;
                    pickup.setLimits(0, 0, GameCanvas.screenWidth,
                            GameCanvas.screenHeight + pickup.getBounds()[3]);
                    pickup.setClampY((byte) 19);
                    final Behavior behavior = new Behavior(pickup);
                    behavior.setProperty(21100212, GraphicsUtil.toFixed(GameScreen.local / 2));
                    behavior.setProperty(3, 0);
                    pickup.setYEffect(behavior);
                    this.add(pickup);
                }
                // Adds this hit to the chain shown and scored at the end of the method.
                ++agent.flag;
                GameCanvas.playSound(soundInvader, 1);
                // Fragment frame 2 matches the type-6 burst.
                this.spawnEffect(sprite.position[0], sprite.position[1], 2);
                break;
            }
            // A two-hit brick moves to frame 2 and type 6; its old image is erased from the buffer
            // before the new frame is baked in, because breakable bricks exist only as buffer
            // pixels.
            case 7: {
                sprite.stage.setFrameIndex(2);
                sprite.timers[2] = 6;
                this.redrawBackground(sprite.getBounds());
                sprite.render(0, 0, this.bufferGraphics);
                final SpriteAnimation copy3 = this.explosionAnimations[1].copy();
                copy3.setMaxLoops(1);
                this.addSprite(sprite.position[0], sprite.position[1], copy3);
                ++agent.flag;
                GameCanvas.playSound(soundBomb, 1);
                this.spawnEffect(sprite.position[0], sprite.position[1], 1);
                break;
            }
            // A three-hit brick moves to frame 1 and type 7, with the same erase-then-bake step.
            case 8: {
                sprite.stage.setFrameIndex(1);
                sprite.timers[2] = 7;
                this.redrawBackground(sprite.getBounds());
                sprite.render(0, 0, this.bufferGraphics);
                final SpriteAnimation copy4 = this.explosionAnimations[0].copy();
                copy4.setMaxLoops(1);
                this.addSprite(sprite.position[0], sprite.position[1], copy4);
                ++agent.flag;
                GameCanvas.playSound(soundBomb, 1);
                this.spawnEffect(sprite.position[0], sprite.position[1], 0);
                break;
            }
            // Hard bricks never break: the hidden live sprite is shown and animated, and onEvent
            // later slows it down and bakes it back. The ball's accelerations are zeroed and
            // hardBrickBounce becomes its pending time. Scoring is 50 * (flag + 1) with flag
            // unchanged, so after two bricks in a chain it gives 150.
            case 18: {
                sprite.show();
                sprite.stage.setTicksPerFrame(1);
                sprite.listener = this;
                sprite.startTimer(12, (byte) 2);
                agent.accelY = 0L;
                agent.accelX = 0L;
                agent.setPendingTime(hardBrickBounce);
                this.addScore(50 * (agent.flag + 1));
                this.spawnEffectParticle(sprite.position[0], sprite.position[1], 50 * (agent.flag + 1));
                GameCanvas.playSound(soundBomb, 1);
                // The baked copy is erased so that only the animating live sprite shows until
                // onEvent bakes it again.
                this.redrawBackground(sprite.getBounds());
                // Returning here skips the multiplier label and the 5 * flag score.
                return;
            }
            default:
                break;
        }
        // From the second brick in a chain, a label with the chain length, the multiplier sprite
        // on its left, is grouped at the brick and floated up by layoutWidget.
        if (agent.flag > 1) {
            final int x2 = sprite.position[0];
            final int y2 = sprite.position[1];
            final Group group = new Group();
            final NumberDisplay particle = this.createNumberParticle(0, 0, agent.flag, 32767);
            particle.setAlignment(0);
            particle.setLeft(0);
            group.add(particle);
            final Sprite sprite5 = new Sprite(this.multiplierAnimation);
            sprite5.setRight(0);
            sprite5.position[1] = particle.position[1];
            group.add(sprite5);
            group.position[0] = x2;
            group.position[1] = y2;
            this.add(group);
            this.layoutWidget(group);
        }
        // The third brick in a chain adds 15.
        this.addScore(5 * agent.flag);
    }

    /**
     * Splits a fragment pair at x: the left half ends at x and the right half starts there. Both
     * get the same vertical Behavior, while their horizontal sliders get values of opposite sign,
     * so the halves move in mirrored directions. Each is tagged 24, keeps frame in userData and
     * gets a timer whose event 1 in onEvent swaps in the matching colour strip.
     */
    private final void spawnEffect(final int x, final int y, final int frame) {
        final SpriteAnimation[] pieces = this.fragmentAnimations[frame];
        final Sprite sprite = new Sprite(pieces[0]);
        sprite.setRight(x);
        sprite.position[1] = y;
        final Behavior behavior = new Behavior(sprite);
        behavior.setProperty(21100210, GameCanvas.scaled(GraphicsUtil.fragmentSpeedY));
        behavior.setProperty(10220220, GameCanvas.scaled(0 - GraphicsUtil.fragmentSpeedX));
        behavior.setProperty(21100212, GraphicsUtil.toFixed(GameScreen.local) / 4 * 3);
        sprite.setYEffect(behavior);
        final Slider slider = new Slider(sprite, 15);
        slider.setProperty(10220220, 0 - GameCanvas.scaled(GraphicsUtil.fragmentSpeedX));
        slider.setProperty(905071, 0 - GameCanvas.scaled(GraphicsUtil.parseFixed("0.01")));
        sprite.setXEffect(slider);
        // Fragments go on layer 65.
        this.addToLayer(sprite, 65);
        sprite.timers[2] = 24;
        sprite.listener = (this);
        sprite.userData = new Integer(frame);
        sprite.startTimer(48, (byte) 1);
        final Sprite sprite2 = new Sprite(pieces[1]);
        sprite2.setLeft(x);
        sprite2.position[1] = y;
        final Behavior behavior2 = new Behavior(sprite2);
        behavior2.setProperty(21100210, GameCanvas.scaled(GraphicsUtil.fragmentSpeedY));
        behavior2.setProperty(10220220, GameCanvas.scaled(0 - GraphicsUtil.fragmentSpeedX));
        behavior2.setProperty(21100212, GraphicsUtil.toFixed(GameScreen.local) / 4 * 3);
        sprite2.setYEffect(behavior2);
        final Slider slider2 = new Slider(sprite2, 15);
        slider2.setProperty(10220220, GameCanvas.scaled(GraphicsUtil.fragmentSpeedX));
        slider2.setProperty(905071, 0 - GameCanvas.scaled(GraphicsUtil.parseFixed("0.01")));
        sprite2.setXEffect(slider2);
        this.addToLayer(sprite2, 65);
        sprite2.timers[2] = 24;
        sprite2.listener = (this);
        sprite2.userData = new Integer(frame);
        sprite2.startTimer(48, (byte) 1);
    }

    /**
     * Moves the drop odds one step per level and counts the level. The falling chances stop once
     * they reach 10 or less, the rising ones at 70 and 100: scoreDropChance goes 100, 96, ..., 12,
     * 8 and then stays at 8, and expandChance reaches 70 after ten calls. onLoad replays it from
     * level 0 so that restored odds match the saved level.
     */
    private final void updateDifficulty() {
        if (this.scoreDropChance > 10) {
            this.scoreDropChance -= 4;
        }
        if (this.ballDropChance > 10) {
            this.ballDropChance -= 3;
        }
        if (this.multiBallChance > 10) {
            this.multiBallChance -= 2;
        }
        if (this.wheelChance > 10) {
            this.wheelChance -= 2;
        }
        if (this.expandChance < 70) {
            this.expandChance += 2;
        }
        if (this.lastDropChance < 100) {
            this.lastDropChance += 2;
        }
        ++this.level;
    }

    /**
     * Resets the ball's brick chain, then sets its accelerations: mode 0 balls get the paddle-hit
     * values, other balls get none. A bonus ball still showing the multi-ball pickup image
     * switches to the small-ball look with a star effect. Each paddle hit scores one point per
     * listed ball.
     */
    public final void onPaddleHit(final Agent agent, final RailSlider paddle) {
        agent.flag = 0;
        if (agent.getMode() == 0) {
            agent.accelX = paddleHitAccelX;
            agent.accelY = paddleHitAccelY;
        } else {
            agent.accelY = 0L;
            agent.accelX = 0L;
            if (agent.stage == this.multiBallBonusAnimation) {
                agent.setStage(this.smallBallAnimation);
                this.spawnShapeEffect(paddle.position[0], paddle.position[1], this.starShape, colorSky);
            }
        }
        this.addScore(this.balls.size());
        GameCanvas.playSound(soundBomb, 1);
        paddle.h_oChar.animate();
    }

    /**
     * Takes a ball out of play. When none remain, the game ends if no spare lives are left: the
     * save is cleared and a type-21 dialog leads to the high-score check. Otherwise a life is
     * taken, a type-10 dialog is shown and progress is saved; starting from 3, the fourth
     * empty-handed round ends the game. With balls left, completion is checked instead.
     */
    public final void onBallLost(final Agent agent) {
        this.balls.removeElement(agent);
        agent.remove();
        --this.ballCount;
        if (this.ballCount == 0) {
            if (this.lives <= 0) {
                GameCanvas.playSound(soundGameOver, 1);
                try {
                    this.gameConfig.clearSave();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                this.createDialogWidget(this.gameConfig.getText("G_GAME_OVER"), (short) 21, 48);
            } else {
                GameCanvas.playSound(soundLostLife, 1);
                this.setLives(this.lives - 1);
                this.createDialogWidget(this.gameConfig.getText("G_LOST_LIFE"), (short) 10, 48);
                try {
                    this.saveState();
                } catch (Exception ex2) {
                    ex2.printStackTrace();
                }
            }
        } else {
            this.checkLevelComplete();
        }
    }

    public final int getBricksLeft() {
        return this.bricksLeft;
    }

    /**
     * Adds a one-off animation at depth 80 and returns its sprite.
     */
    private final Sprite addSprite(final int x, final int y, final SpriteAnimation animation) {
        final Sprite sprite = new Sprite(x, y, animation);
        sprite.depth = 80;
        this.add(sprite);
        return sprite;
    }

    /**
     * Builds a four-digit counter from digitsAnimation with leading zeros hidden, depth 100, the
     * longest short lifetime, and the Removable flag so the scene can drop it.
     */
    private final NumberDisplay createNumberParticle(final int x, final int y, final int value,
                                                final int particleLife) {
        final NumberDisplay particle = new NumberDisplay(x, y, 4, this.digitsAnimation);
        particle.hideLeadingZeros = 1;
        particle.cachedBounds = null;
        particle.setAlignment(2);
        particle.depth = 100;
        particle.setValue(value);
        particle.setLifetime((short) 32767);
        particle.setFlag(Sprite.Removable, true);
        return particle;
    }

    /**
     * Adds a score number at the given point and makes it rise through layoutWidget.
     */
    private final Sprite spawnEffectParticle(final int x, final int y,
                                             final int value) {
        final NumberDisplay particle = this.createNumberParticle(x, y, value, 32767);
        this.add(particle);
        this.layoutWidget(particle);
        return particle;
    }

    /**
     * Makes a sprite rise and keeps at most three such widgets: when three already exist, the
     * oldest is removed before this one is listed. The vertical Slider gets a negative
     * quarter-tile value, the upper limit is one tile above the screen, and the widget is tagged
     * type 11.
     */
    public final void layoutWidget(final Sprite sprite) {
        if (this.floatingTexts.size() == 3) {
            final Sprite sprite2 = (Sprite) this.floatingTexts.elementAt(0);
            sprite2.remove();
            this.floatingTexts.removeElementAt(0);
        }
        final Slider effect = new Slider(sprite, 16);
        effect.setProperty(3, 0 - GameScreen.local / 4);
        effect.setProperty(10220222, 0);
        effect.setProperty(4, 10);
        sprite.setYEffect(effect);
        sprite.setLimits(0, 0 - GameScreen.local, GraphicsUtil.screenWidth, 32767);
        sprite.setClampY((byte) 19);
        sprite.timers[2] = 11;
        this.floatingTexts.addElement(sprite);
    }

    /**
     * Writes score, level and lives as three big-endian ints (12 bytes); onLoad reads them in the
     * same order, so the two must change together.
     */
    private void saveState() throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream data = new DataOutputStream(bytes);
        data.writeInt(this.score);
        data.writeInt(this.level);
        data.writeInt(this.lives);
        data.close();
        this.gameConfig.writeSave(bytes.toByteArray());
    }

    /**
     * Restores a saved game: reads the three ints, rebuilds the objects, restores score and lives,
     * replays updateDifficulty up to the saved level so both level and drop odds match, then
     * starts that level the way onStart does.
     */
    public final void onLoad() throws IOException {
        final DataInputStream stream = this.gameConfig.openSaveStream();
        this.level = 0;
        this.score = 0;
        final int savedScore = stream.readInt();
        final int savedLevel = stream.readInt();
        this.lives = stream.readInt();
        stream.close();
        // Objects are built only after the stream is closed and before score is shown, because the
        // HUD entries come from initGameObjects.
        this.initGameObjects();
        this.score = savedScore;
        this.setMenuItemValue(this.gameConfig.getText("G_SCORE"), this.score);
        this.setLives(this.lives);
        while (this.level < savedLevel) {
            this.updateDifficulty();
        }
        this.loadLevel();
        this.resetRound();
        this.showLevelTitle();
        this.playTheme();
    }

    /**
     * Starts the level held in level. It saves progress, empties the per-level lists, then reads
     * the level's text entry from /levels_bounce.bin and hands it to parseLevel. An IOException is
     * printed and leaves brickGrid empty with bricksLeft at 0.
     */
    private void loadLevel() {
        // Cleared so that the next playTheme call restarts the music for the new level.
        this.musicPlaying = false;
        try {
            this.saveState();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        this.pendingItems.removeAllElements();
        this.pendingEffects.removeAllElements();
        this.rowColliders.removeAllElements();
        // One collider list per row must exist before parseLevel adds colliders by row index.
        for (int i = 0; i < gridRows; ++i) {
            this.rowColliders.addElement(new Vector());
        }
        this.bricksLeft = 0;
        int levelIndex = this.level;
        // Past level 80 the last ten levels repeat
        if (levelIndex >= 80) {
            // Level 80 loads 70, 85 loads 75, and 90 wraps back to 70.
            levelIndex = (levelIndex - 80) % 10 + 70;
        }
        this.brickGrid = new Sprite[gridColumns][gridRows];
        try {
            final InputStream resourceAsStream = Resources.open("/levels_bounce.bin");
            // The entry name is the index padded to three digits followed by .txt.
            final byte[] data = GameCanvas.readEntry(resourceAsStream,
                    new StringBuffer().append(GraphicsUtil.padNumber(levelIndex, 3)).append(".txt").toString());
            this.parseLevel(new String(data));
            resourceAsStream.close();
        } catch (IOException ex2) {
            ex2.printStackTrace();
        }
    }

    /**
     * Starts a round with one paddle and one ball attached to it. Old paddles and balls are
     * removed from the scene before the lists are cleared, and ballCount restarts at one. A ring
     * effect of type 19 plays at the paddle while introRunning is true; its detach shows the
     * hosts, the ball and the press-fire prompt.
     */
    private void resetRound() {
        this.bonusCombo = 0;
        this.ballCount = 0;
        final Enumeration elements = this.paddles.elements();
        while (elements.hasMoreElements()) {
            ((Sprite) elements.nextElement()).remove();
        }
        final Enumeration elements2 = this.balls.elements();
        while (elements2.hasMoreElements()) {
            ((Sprite) elements2.nextElement()).remove();
        }
        this.paddles.removeAllElements();
        this.balls.removeAllElements();
        final RailSlider paddle = new RailSlider(this, this.paddleAnimation, 3);
        paddle.depth = 90;
        this.add(paddle);
        this.paddles.addElement(paddle);
        final Agent ball = new Agent(this, this.ballAnimation);
        ball.position[0] = paddle.position[0];
        ball.depth = 95;
        this.add(ball);
        this.balls.addElement(ball);
        ball.attachTo(paddle);
        ball.setBlink(1);
        ++this.ballCount;
        final Sprite sprite = (RailSlider) this.paddles.elementAt(0);
        this.introRunning = true;
        final SegmentChain path = SegmentChain.fromEndpoints(this.ringShape);
        path.setCurrentColor(colorSand);
        path.setTrailLength(4);
        path.setReference(colorCream);
        path.setTargetColor(colorCream, 24);
        path.setPhase(FixedMath.fromInt(15L));
        path.setOscillation(0L, Long.MAX_VALUE, 0L - Config2.UNIT / 2L);
        final Sprite sprite2 = new Sprite(sprite.position[0], sprite.position[1], new SpriteAnimation(path));
        sprite2.timers[2] = 19;
        sprite2.depth = 70;
        sprite2.listener = (this);
        this.add(sprite2);
    }

    /**
     * Re-attaches the ball to the paddle, then checks whether the level is now complete.
     */
    public final void onBallReleased(final Agent agent, final RailSlider paddle) {
        agent.attachTo(paddle);
        this.checkLevelComplete();
    }

    /**
     * A level is complete when no breakable bricks remain and every listed ball has flag 512; an
     * empty ball list passes. On success it sets state 1, shows the completion dialog and starts a
     * star effect of type 5 whose detach loads the next level. It returns whether this happened.
     */
    private final boolean checkLevelComplete() {
        if (this.bricksLeft > 0) {
            return false;
        }
        final Enumeration elements = this.balls.elements();
        while (elements.hasMoreElements()) {
            final Agent agent;
            // onKey clears flag 512 on every ball when play resumes.
            if (!(agent = (Agent) elements.nextElement()).hasFlag(512)) {
                return false;
            }
        }
        this.state = 1;
        this.createDialogWidget(this.gameConfig.getText("G_LEVEL_COMPLETE"), (short) 0, 48);
        final RailSlider paddle = (RailSlider) this.paddles.elementAt(0);
        final SegmentChain path = new SegmentChain(this.starShape);
        path.setCurrentColor(colorSand);
        path.setTrailLength(4);
        path.setReference(colorCream);
        path.setTargetColor(colorCream, 48);
        path.setOscillation(Config2.UNIT, Long.MAX_VALUE, Config2.UNIT / 4L);
        path.startWave(Config2.UNIT, Config2.UNIT / 4L);
        final Sprite sprite = new Sprite(paddle.position[0], paddle.position[1], new SpriteAnimation(path));
        sprite.timers[2] = 5;
        sprite.listener = (this);
        sprite.depth = 70;
        this.add(sprite);
        paddle.h_oChar.animate();
        return true;
    }

    /**
     * State 2 is the only state in which onKey accepts fire; dialog type 4 sets it again when it
     * detaches.
     */
    private final void showPressFire() {
        this.state = 2;
        this.createDialogWidget(this.gameConfig.getText("G_PRESS_FIRE"), (short) 4,
                48);
    }

    /**
     * Shows level + 1 because level counts from 0; dialog type 3 shows the press-fire prompt on
     * detach unless the intro is still running.
     */
    private final void showLevelTitle() {
        this.state = 4;
        this.createDialogWidget(new StringBuffer()
                .append(this.gameConfig.getText("G_LEVEL")).append(" ")
                .append(this.level + 1).toString(), (short) 3, 48);
    }

    private final void parseLevel(final String s) {
        int j = 0;
        int i = 0;
        this.brickMinX = Integer.MAX_VALUE;
        this.brickMaxX = Integer.MIN_VALUE;
        this.brickMinY = Integer.MAX_VALUE;
        this.brickMaxY = Integer.MIN_VALUE;
        for (int k = 0; k < gridColumns; ++k) {
            for (int l = 0; l < gridRows; ++l) {
                this.brickGrid[k][l] = null;
            }
        }
        // One text line per row; an empty line ends the level
        char symbol;
        for (int m = 0; m < s.length() && j < gridRows && (symbol = s.charAt(m)) != '\n'; m++) {
            // The inner loop stops on a newline or at the end of the text, leaving m on the
            // newline for the outer m++ to step over.
            for (; symbol != '\n'; symbol = m < s.length() ? s.charAt(m) : '\n') {
                if (symbol != '0' && symbol != 'X' && symbol != '1' && symbol != '2') {
                    if (symbol == '-') {
                        ++i;
                    }
                } else {
                    SpriteAnimation animation = null;
                    int timers = 0;
                    switch (symbol) {
                        // '0' is a one-hit brick shown with frame 2.
                        case '0': {
                            timers = 6;
                            animation = this.brickAnimation.copy();
                            animation.setFrameIndex(2);
                            ++this.bricksLeft;
                            break;
                        }
                        case '1': {
                            timers = 7;
                            animation = this.brickAnimation.copy();
                            animation.setFrameIndex(1);
                            ++this.bricksLeft;
                            break;
                        }
                        case '2': {
                            timers = 8;
                            animation = this.brickAnimation.copy();
                            ++this.bricksLeft;
                            break;
                        }
                        // Hard bricks use their own animation and are not counted in bricksLeft.
                        case 'X': {
                            timers = 18;
                            animation = this.hardBrickAnimation.copy();
                            break;
                        }
                        default:
                            break;
                    }
                    final Sprite sprite = new Sprite(animation);
                    sprite.timers[2] = (short) timers;
                    placeInCell(sprite, i, j);
                    this.brickGrid[i][j] = sprite;
                    // Hard bricks also join the scene, hidden, so that onBallCollision can show
                    // and animate them; breakable bricks are not added to the scene.
                    if (timers == 18) {
                        sprite.depth = 80;
                        this.add(sprite);
                        sprite.hide();
                    }
                    // A circular collider of half a brick's width sits at the brick centre in
                    // fixed point; it and the sprite point at each other through target and
                    // userData.
                    final Collidable collider = new Collidable(FixedMath.fromInt(sprite.position[0]),
                            FixedMath.fromInt(sprite.position[1]), FixedMath.fromInt(brickWidth / 2));
                    ((Vector) this.rowColliders.elementAt(j)).addElement(collider);
                    collider.target = sprite;
                    sprite.userData = collider;
                    ++i;
                    // Extents cover every brick, hard ones included.
                    if (sprite.getBounds()[0] < this.brickMinX) {
                        this.brickMinX = sprite.getBounds()[0];
                    }
                    if (sprite.getRight() > this.brickMaxX) {
                        this.brickMaxX = sprite.getRight();
                    }
                    if (sprite.getBounds()[1] < this.brickMinY) {
                        this.brickMinY = sprite.getBounds()[1];
                    }
                    if (sprite.getBottom() > this.brickMaxY) {
                        this.brickMaxY = sprite.getBottom();
                    }
                }
                m++;
            }
            ++j;
            i = 0;
        }
        // The background is drawn bottom-aligned and centred, matching redrawBackgroundRegion, and
        // then every cell is baked with show false.
        this.bufferGraphics.drawImage(this.backgroundImage, (GameCanvas.screenWidth - this.backgroundImage.getWidth()) / 2,
                GameCanvas.screenHeight - this.backgroundImage.getHeight(), 20);
        for (int index = 0; index < gridRows; ++index) {
            for (int index2 = 0; index2 < gridColumns; ++index2) {
                this.drawCell(index2, index, false);
            }
        }
        // The brick extents are exposed in fixed point for code outside this class.
        this.boundsLeft = FixedMath.fromInt(this.brickMinX);
        this.boundsRight = FixedMath.fromInt(this.brickMaxX);
        this.boundsTop = FixedMath.fromInt(this.brickMinY);
        this.boundsBottom = FixedMath.fromInt(this.brickMaxY);
    }

    /**
     * Converts a fixed-point y to a grid row, using brickWidth as the row height since bricks are
     * square in every layout. With the default gridTop of 13, y 60 gives (60 - 13) / 18 = 2.
     * Division truncates toward zero, so a y up to 17 pixels above gridTop also gives row 0.
     */
    public static int rowFromY(final long y) {
        final int fromTop = (int) FixedMath.toInt(y) - gridTop;
        return fromTop / brickWidth;
    }

    /**
     * Rows touch vertically with no gap, while bricks within a row are cellGap apart.
     */
    private static void placeInCell(final Sprite sprite, final int column,
                                    final int row) {
        // Odd rows are shifted to stagger the bricks
        if (row % 2 == 0) {
            sprite.setLeft(gridLeft
                    + column * (brickWidth + cellGap));
        } else {
            sprite.setLeft(gridLeft
                    + (cellGap << 1)
                    + column * (brickWidth + cellGap));
        }
        // In the default layout, column 2 of row 1 gets left 15 + 12 + 2 * 24 = 75 and top 13 + 18
        // = 31.
        sprite.setTop(gridTop + row * brickHeight);
    }

    /**
     * Timer callbacks. Event 1 comes from fragment halves and swaps in the colour strip picked by
     * their frame index; event 2 comes from a hard brick that was hit.
     */
    public final void onEvent(final Sprite sprite, final int event) {
        switch (event) {
            case 1: {
                sprite.setStage(this.fragmentColorAnimations[((Integer) sprite.userData).intValue()].copy());
                break;
            }
            case 2: {
                // Each event 2 adds one tick per frame and restarts the timer. The call that finds
                // 4, having started from 1 in onBallCollision, bakes the brick into the buffer,
                // drops the listener and hides the live sprite, so the animation runs at 2, 3 and
                // 4 ticks per frame before it settles.
                final SpriteAnimation stage = sprite.stage;
                final int ticksPerFrame = stage.getTicksPerFrame();
                stage.setTicksPerFrame(ticksPerFrame + 1);
                if (ticksPerFrame == 4) {
                    sprite.render(0, 0, this.bufferGraphics);
                    sprite.listener = null;
                    sprite.hide();
                    return;
                }
                sprite.startTimer(12, (byte) 2);
                return;
            }
            default:
                break;
        }
    }

    /**
     * Reacts to a sprite leaving the scene by its type tag; dialogs and effects chain the game's
     * stages through these cases, and unknown types go to the base screen.
     */
    public final void onDetach(final Sprite sprite) {
        switch (sprite.timers[2]) {
            // The level title closed: the prompt follows unless the intro is still running, in
            // which case the intro's type-19 detach shows it.
            case 3: {
                if (!this.introRunning) {
                    this.showPressFire();
                    return;
                }
                break;
            }
            // The press-fire dialog closed, so fire input is accepted again.
            case 4: {
                this.state = 2;
                return;
            }
            // The level-complete effect ended: sound, difficulty step and next level; a new round
            // is set up only when no ball is left, otherwise the title shows with the existing
            // balls.
            case 5: {
                GameCanvas.playSound(soundLevelUp, 1);
                this.updateDifficulty();
                this.loadLevel();
                if (this.ballCount > 0) {
                    this.showLevelTitle();
                    return;
                }
                this.resetRound();
                return;
            }
            // After the lost-life dialog a new round starts, unless checkLevelComplete finds the
            // level done and starts the transition itself.
            case 10: {
                if (!this.checkLevelComplete()) {
                    this.resetRound();
                    return;
                }
                break;
            }
            // Finished outline effects leave flashEffects, freeing the slot that spawnBurst and
            // spawnShapeEffect check.
            case 12:
            case 23: {
                this.flashEffects.removeElement(sprite);
                return;
            }
            // A score pickup that detaches resets the catch streak.
            case 13: {
                this.bonusCombo = 0;
                return;
            }
            // The intro ring ended: hosts return on the paddles, the prompt appears, the first
            // ball is shown and the intro flag clears.
            case 19: {
                this.buildHostSprites();
                this.showPressFire();
                ((Agent) this.balls.elementAt(0)).show();
                this.introRunning = false;
                return;
            }
            case 20: {
                this.gameConfig.endGame();
                return;
            }
            // After game over, a high score first shows its own dialog, whose type-20 detach ends
            // the game.
            case 21: {
                if (this.gameConfig.isHighScore(this.score)) {
                    this.createDialogWidget(
                            this.gameConfig.getText("G_NEW_HIGH_SCORE"), (short) 20, 48);
                    return;
                }
                this.gameConfig.endGame();
                return;
            }
            default: {
                super.onDetach(sprite);
                break;
            }
        }
    }

    /**
     * A type-12 circle fades on each call: its colour blends toward the colour stored in userData,
     * its outline turns olive, and its radius grows by glowScale with the bounds following, so
     * radius 10 becomes 11 and then 12.1. An exception during the resize is ignored and the sprite
     * keeps moving.
     */
    public final boolean canMove(final Sprite sprite) {
        switch (sprite.timers[2]) {
            case 12: {
                final int[] fadeColor = (int[]) sprite.userData;
                final Arc shape = (Arc) sprite.stage.getFrame(0);
                final int[] color = GraphicsUtil.blendColors(shape.getColor(), fadeColor);
                shape.setColor(color);
                shape.setOutlineColor(colorOlive);
                try {
                    final long radius = FixedMath.mul(shape.radius, glowScale);
                    shape.radius = radius;
                    final int size = (int) FixedMath.toInt(radius);
                    shape.setBounds(-size, -size, size << 1, size << 1);
                } catch (Exception ex) {
                }
                return true;
            }
            // Hard bricks always keep moving.
            case 18: {
                return true;
            }
            default: {
                return super.canMove(sprite);
            }
        }
    }

    /**
     * Resolves falling pickups against the first paddle; returning false ends a pickup, true lets
     * it keep falling. With no paddle list or an empty one, after a type-16 pickup shattered the
     * paddle for instance, everything continues.
     */
    public final boolean canContinue(final Sprite sprite) {
        if (this.paddles == null) {
            return true;
        }
        if (this.paddles.size() == 0) {
            return true;
        }
        final RailSlider paddle = (RailSlider) this.paddles.elementAt(0);
        switch (sprite.timers[2]) {
            // Score pickups build a streak: consecutive catches score 25, 50, 75 and so on, until
            // the type-13 branch of onDetach resets bonusCombo. The listener is cleared before the
            // pickup ends.
            case 13: {
                if (sprite.overlaps(paddle)) {
                    GameCanvas.playSound(soundBonus, 1);
                    ++this.bonusCombo;
                    this.addScore(25 * this.bonusCombo);
                    this.spawnEffectParticle(sprite.position[0], sprite.position[1], 25 * this.bonusCombo);
                    this.spawnShapeEffect(sprite.position[0], sprite.position[1], this.starShape, colorWhite);
                    sprite.listener = null;
                    return false;
                }
                break;
            }
            // Spawns a bonus ball at the pickup, only while breakable bricks remain; it counts in
            // ballCount but is not added to balls.
            case 14: {
                if (this.bricksLeft > 0 && sprite.overlaps(paddle)) {
                    GameCanvas.playSound(soundBonus, 1);
                    final Agent agent = new Agent(this, this.smallBallAnimation);
                    agent.setPosition(FixedMath.fromInt(sprite.position[0]),
                            FixedMath.fromInt(sprite.position[1]));
                    this.spawnShapeEffect(sprite.position[0], sprite.position[1], this.starShape, colorSky);
                    agent.accelX = 0L;
                    agent.accelY = 0L;
                    agent.timers[2] = 22;
                    agent.listener = (this);
                    agent.depth = 95;
                    agent.setMode(1);
                    ++this.ballCount;
                    this.add(agent);
                    return false;
                }
                // falls through
            }
            // Grows the paddle and shows a green star.
            case 15: {
                if (sprite.overlaps(paddle)) {
                    GameCanvas.playSound(soundBonus, 1);
                    paddle.grow();
                    this.spawnShapeEffect(sprite.position[0], sprite.position[1], this.starShape, colorGreen);
                    return false;
                }
                break;
            }
            // Breaks the paddle into shrinkBonusAnimation pieces and empties paddles, so later
            // checks in this method let every pickup continue.
            case 16: {
                if (sprite.overlaps(paddle)) {
                    final RailSlider current = (RailSlider) this.paddles.elementAt(0);
                    current.shatter(this.shrinkBonusAnimation);
                    this.paddles.removeAllElements();
                    this.spawnBurst(sprite.position[0], sprite.position[1], colorDarkOrange,
                            colorSky, 36);
                    return false;
                }
                break;
            }
            // Shrinks the paddle; the burst is retagged 0, so its detach goes to the default
            // branch instead of the type-23 removal.
            case 17: {
                if (sprite.overlaps(paddle)) {
                    GameCanvas.playSound(soundFall, 1);
                    paddle.shrink();
                    final Sprite burst = this.spawnBurst(sprite.position[0], sprite.position[1],
                            colorOrange, colorOlive, 24);
                    burst.timers[2] = 0;
                    return false;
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
     * Shows a ring burst where the ball was, then handles the loss like any other.
     */
    public final void onBallDestroyed(final Agent agent) {
        final Sprite burst = this.spawnBurst(agent.position[0], agent.position[1], colorSky, colorOlive, 24);
        burst.timers[2] = 0;
        this.onBallLost(agent);
    }

    /**
     * Shows a spinning ring outline fading from color to fadeColor over fadeTicks. At most one
     * outline effect is kept: an existing one is removed first, and the type-23 branch of onDetach
     * drops removed effects from flashEffects.
     */
    private final Sprite spawnBurst(final int x, final int y, final int[] color,
                                    final int[] fadeColor, final int fadeTicks) {
        if (this.flashEffects.size() == 1) {
            final Sprite sprite = (Sprite) this.flashEffects.elementAt(0);
            sprite.remove();
        }
        final SegmentChain path = SegmentChain.fromEndpoints(this.ringShape);
        path.setCurrentColor(color);
        path.setTrailLength(1);
        path.setReference(fadeColor);
        path.setTargetColor(fadeColor, fadeTicks);
        path.setOscillation(Config2.UNIT, Long.MAX_VALUE,
                Config2.UNIT / 4L);
        path.startSpin(0, 0, 10);
        final Sprite sprite2 = new Sprite(x, y, new SpriteAnimation(path));
        sprite2.timers[2] = 23;
        sprite2.depth = 70;
        sprite2.listener = (this);
        this.add(sprite2);
        this.flashEffects.addElement(sprite2);
        return sprite2;
    }

    /**
     * Same one-at-a-time rule as spawnBurst, drawing the given outline shape without a spin and
     * fading it to olive over 18 ticks.
     */
    private Sprite spawnShapeEffect(final int x, final int y, final long[][] shape,
                                    final int[] color) {
        if (this.flashEffects.size() == 1) {
            final Sprite sprite = (Sprite) this.flashEffects.elementAt(0);
            sprite.remove();
        }
        final SegmentChain path = new SegmentChain(shape);
        path.setCurrentColor(color);
        path.setTrailLength(1);
        path.setReference(colorOlive);
        path.setTargetColor(colorOlive, 18);
        path.setOscillation(Config2.UNIT, Long.MAX_VALUE,
                Config2.UNIT / 2L);
        final Sprite sprite2 = new Sprite(x, y, new SpriteAnimation(path));
        sprite2.listener = (this);
        sprite2.depth = 70;
        sprite2.timers[2] = 23;
        this.add(sprite2);
        this.flashEffects.addElement(sprite2);
        return sprite2;
    }

    /**
     * Adds n and updates the HUD. Comparing the 5000-point band before and after grants a life
     * when a multiple is crossed: 4990 + 25 = 5015 moves from band 0 to band 1. A single call that
     * crosses two multiples grants one life.
     */
    private void addScore(final int n) {
        final int score = this.score;
        this.score += n;
        // Every 5000 points gives an extra life
        if (this.score / 5000 > score / 5000) {
            // A heart outline and the extra-life sprite both rise from the paddle through
            // layoutWidget.
            this.setLives(this.lives + 1);
            final Sprite paddle;
            if ((paddle = (RailSlider) this.paddles.elementAt(0)) != null) {
                final SegmentChain path = new SegmentChain(this.heartShape);
                path.setCurrentColor(colorWhite);
                path.setTrailLength(1);
                path.setReference(colorSky);
                path.setTargetColor(colorOlive, 24);
                path.setOscillation(Config2.UNIT, Long.MAX_VALUE,
                        Config2.UNIT / 50L);
                final Sprite sprite;
                (sprite = new Sprite(paddle.position[0], paddle.position[1], new SpriteAnimation(path)))
                        .depth = 70;
                this.add(sprite);
                this.layoutWidget(sprite);
                final Sprite sprite2;
                (sprite2 = new Sprite(paddle.position[0], paddle.position[1], this.extraLifeAnimation)).depth = 100;
                this.layoutWidget(sprite2);
                this.add(sprite2);
            }
        }
        this.setMenuItemValue(this.gameConfig.getText("G_SCORE"), this.score);
    }

    /**
     * Keeps the field and the HUD entry in step.
     */
    private void setLives(final int lives) {
        this.lives = lives;
        this.setMenuItemValue(this.gameConfig.getText("G_LIVES"), lives);
    }

    /**
     * Scales fixed-point points in place by local / 18, because the shapes are written for tile
     * 18; at tile 36, (-20, -5) becomes (-40, -10). At tile 18 they are left untouched.
     */
    private static void scalePaths(final long[][] paths) {
        final long factor = FixedMath.div(FixedMath.fromInt(GameScreen.local), FixedMath.fromInt(18L));
        if (GameScreen.local != 18) {
            for (int i = 0; i < paths.length; i++) {
                paths[i][0] = FixedMath.mul(paths[i][0], factor);
                paths[i][1] = FixedMath.mul(paths[i][1], factor);
            }
        }
    }

    /**
     * The bar spans the full screen width and reaches hudHeight above this screen's top edge.
     */
    public final Bounds createStage() {
        return this.gameConfig.createBar(GameScreen.offsetX,
                this.getBounds()[1] - GameScreen.hudHeight, GameCanvas.screenWidth,
                GameCanvas.screenHeight + GameScreen.hudHeight);
    }

    // buildHostSprites: the host rides each paddle again
    private final void buildHostSprites() {
        for (int i = 0; i < this.paddles.size(); i++) {
            ((RailSlider) this.paddles.elementAt(i)).h_oChar.show();
        }
    }

    /**
     * Releases the sheet and background images; getBounceImage reloads the sheet lazily when
     * asked.
     */
    public final void onPause() {
        this.bounceImage = null;
        this.backgroundImage = null;
        if (this.backgroundAnimation != null) {
            this.backgroundAnimation.clear();
        }
    }

    /**
     * Starts a fresh game when showNewGameDialog returns false.
     */
    public final void onResume() {
        if (!this.showNewGameDialog()) {
            this.onStart();
        }
    }

    /**
     * Order matters: objects first, since loadLevel needs the lists and the buffer, then three
     * lives, the level, a round, the title and the theme.
     */
    public final void onStart() {
        this.initGameObjects();
        this.setLives(3);
        this.loadLevel();
        this.resetRound();
        this.showLevelTitle();
        this.playTheme();
    }

    public final void readState(final DataInputStream dataInputStream) throws IOException {
        dataInputStream.readInt();
        dataInputStream.readInt();
        dataInputStream.readInt();
        dataInputStream.close();
    }

    /**
     * Going busy saves progress, stops the theme and clears musicPlaying; leaving the busy state
     * clears dialogs and restarts the theme through playTheme.
     */
    @Override
    public final void setBusy(final boolean busy) {
        super.setBusy(busy);
        if (busy) {
            try {
                this.saveState();
            } catch (Exception ex) {
            }
            GameCanvas.stopSound(soundTheme);
            this.musicPlaying = false;
            return;
        }
        this.clearDialogs();
        this.playTheme();
    }

    public final boolean updateFrame() {
        return true;
    }

    public final void onTimer(final int n) {
    }

    /**
     * Replaces a raw key with gameConfig's game action when there is one and keeps the result in
     * lastKey for the paddle bounds. Only the press-fire state (2) reacts here.
     */
    public final void onKey(int key) {
        final int action = this.gameConfig.getGameAction(key);
        key = action != 0 ? action : key;
        this.lastKey = key;
        switch (this.state) {
            case 2: {
                switch (key) {
                    // 8 is the MIDP FIRE action, and 35, 42 and 53 are the #, * and 5 key codes.
                    case 8:
                    case 15:
                    case 17:
                    case 35:
                    case 42:
                    case 53: {
                        // A finished level takes priority: checkLevelComplete starts the
                        // transition instead of resuming play.
                        if (this.checkLevelComplete()) {
                            return;
                        }
                        final Enumeration elements = this.balls.elements();
                        while (elements.hasMoreElements()) {
                            final Agent agent = (Agent) elements.nextElement();
                            // Each ball loses flag 512 and its recorded hits and has
                            // resolveCollisions run before state 0 is set.
                            agent.setFlag(512, false);
                            agent.clearHits();
                            agent.resolveCollisions();
                        }
                        this.state = 0;
                        return;
                    }
                    default:
                        return;
                }
            }
            default:
                break;
        }
    }

    /**
     * Sound ids are static, so one load serves every instance of this screen.
     */
    public final void initLayout() {
        if (themeOnly) {
            soundTheme = this.gameConfig.loadSound("theme");
            return;
        }
        soundLostLife = this.gameConfig.loadSound("lostlife");
        soundLevelUp = this.gameConfig.loadSound("levelup");
        soundBonus = this.gameConfig.loadSound("bonus");
        soundInvader = this.gameConfig.loadSound("invader");
        soundBomb = this.gameConfig.loadSound("bomb");
        soundGameOver = this.gameConfig.loadSound("gameover");
        soundFall = this.gameConfig.loadSound("fall");
    }

    /**
     * Reports 0 after quitting (GAME_QUIT) or in state -1.
     */
    public final int getScore() {
        if (this.state == GAME_QUIT || this.state == -1) {
            return 0;
        }
        return this.score;
    }

    /**
     * Starts the looping theme once; later calls do nothing until musicPlaying is cleared, and
     * nothing starts after quitting.
     */
    public final void playTheme() {
        if (!this.musicPlaying && this.state != GAME_QUIT) {
            GameCanvas.playSound(soundTheme, 0);
            this.musicPlaying = true;
        }
    }

    /**
     * Back always opens the quit dialog and returns false.
     */
    public final boolean handleBack() {
        this.showQuitDialog();
        return false;
    }
}
