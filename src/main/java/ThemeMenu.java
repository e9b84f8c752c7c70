/*
 * Configures a game canvas for three themes: per screen scale it picks grid spacing, arrow size,
 * fonts, menu row spacing and score targets, and it builds theme sprites on request. createNode
 * dispatches on themeMode to a jump builder or a bounce builder. Each builder fills its cached
 * animations once, borrowing them from sharedScene or cutting them from a sprite sheet, then wraps
 * them in new Sprites or Groups per tag. Horizontal rows are built through newNodeGroup and then
 * addToGroup, which share enemyGroup and groupOffsetX. Flame nodes re-arm a timer whose event 127
 * returns through handleNodeEvent to add explosion parts.
 */
import javax.microedition.lcdui.Image;

public class ThemeMenu extends GameCanvas {
    private Fonts font;
    /**
     * Static, so loadArrowImages uses the size chosen by the last constructed instance; a scale
     * outside the constructor's table leaves them at their earlier values, zero at first.
     */
    private static int arrowWidth, arrowHeight;
    private SpriteAnimation splashSprite;
    private Sprite splashNode;
    /**
     * Bounce animations, filled once by buildBounceNode and cleared by releaseSprites; a null
     * batSprite is what triggers the refill.
     */
    private SpriteAnimation batSprite, bubblesSprite, bumperSprite, bonusSprite,
            destructorSprite, expandSprite, contractSprite;

    /**
     * Jump animations, filled once by buildJumpNode with runSprite as the cache check;
     * releaseSprites does not clear them.
     */
    private SpriteAnimation runSprite, jumpSprite, leftEnemySprite, rightEnemySprite,
            upperEnemySprite, flameSprite, shieldSprite, explosionSprite;

    /**
     * The group that addToGroup is filling and the running right edge of its last element;
     * newNodeGroup resets both.
     */
    private Group enemyGroup;
    private int groupOffsetX;

    public ThemeMenu() {
        super(GraphicsUtil.getDisplay(), -1, -1);

        screenMode = 3;
        showHud = true;
        tickDelay = 100;
        menuStyle = 2;
        soundOn = false;
        vibrate = true;
        debugMode = false;
        ImageFrame.smoothScale = true;
        colorSet = new int[] {81,74,52};

        // Only scales 8, 12, 18, 24, 36, 48 and 72 are matched; any other scale keeps the
        // inherited grid values and the earlier static arrow size.
        switch (screenScale) {
            case 8:
                gridOffset = -1;
                gridPadding = 1;
                gridGap = 6;
                arrowWidth = arrowHeight = 9;
                break;
            case 12:
                gridOffset = -3;
                gridPadding = 3;
                gridGap = 3;
                arrowWidth = arrowHeight = 13;
                break;
            case 18:
                gridOffset = -5;
                gridPadding = 5;
                gridGap = 6;
                arrowWidth = arrowHeight = 17;
                break;
            case 24:
                gridOffset = -6;
                gridPadding = 6;
                gridGap = 8;
                arrowWidth = arrowHeight = 21;
                break;
            case 36:
                gridOffset = 0;
                gridPadding = 10;
                gridGap = 16;
                arrowWidth = arrowHeight = 34;
                break;
            case 48:
                gridOffset = 0;
                gridPadding = 12;
                gridGap = 20;
                arrowWidth = arrowHeight = 42;
                break;
            case 72:
                gridOffset = 0;
                gridPadding = 20;
                gridGap = 32;
                arrowWidth = arrowHeight = 68;
                break;
        }
                
        // tickDelay was assigned above, so the timer interval here is 100.
        GraphicsUtil.timer.setInterval(tickDelay);

        splashImage = "splash_2.jpg";
        // loadFont runs after the scale table because it also picks its font by screenScale.
        loadFont();

        System.out.println("ONCE is " + Group.counter);
    }

    /**
     * Paths to theme fonts.
     */
    private final void loadFont() {
        // Loads at most once; the early return keeps an existing font.
        if (font != null) {
            return;
        }
        try {
            // no custom font name set, so the font is picked by screen scale
            if ("".equals("")) {
                String name;
                // Scale 48 and any unlisted scale take the default entry.
                switch (screenScale) {
                    case 8: name = "/ErnestReg10pxCaps.gfnt"; break;
                    case 12: name = "/04b038px.gfnt"; break;
                    case 18: name = "/TeachersPetBold8px.gfnt"; break;
                    case 24: name = "/MaxxiBold20px.gfnt"; break;
                    case 36: name = "/Gothic821_22px.gfnt"; break;
                    case 72: name = "/Gothic821_52px.gfnt"; break;
                    default: name = "/Gothic821_32px.gfnt"; break;
                }
                font = new Fonts(name);
            } else {
                font = new Fonts("");
            }
       } catch (Exception ex) {
           // A failure only prints the trace and leaves font null, so getFont tries again on its
           // next call.
           ex.printStackTrace();
       }
    }

    public final void initLayout() {
        Label.defaultColor = new int[] {251, 202, 89};

        // Both spacings are integer fractions of the scale, set before super.initLayout so that
        // the parent layout uses them; at scale 24 they are 3 and 1, at scale 8 they are 1 and 0.
        itemSpacingX = screenScale / 8;
        itemSpacingY = screenScale / 18;

        super.initLayout();
    }

    /**
     * Clear Bounce theme image references.
     */
    public final void releaseSprites() {
        // Only the bounce animations are dropped; with batSprite null, the next bounce request
        // rebuilds them all.
        super.releaseSprites();

        batSprite = null;
        bubblesSprite = null;
        bumperSprite = null;
        bonusSprite = null;
        destructorSprite = null;
        expandSprite = null;
        contractSprite = null;
    }

    /**
     * Theme-specific sprites.
     *
     * @param nodeName tag of the node to create
     * @return the node, or null for other themes
     */
    public final Sprite createNode(String nodeName) {
        // Mode 1 gives jump nodes and mode 2 bounce nodes; any other mode returns null rather than
        // asking the superclass, while both builders pass unknown tags on to super.createNode.
        switch (themeMode) {
            case 1:
                return buildJumpNode(nodeName);
            case 2:
                return buildBounceNode(nodeName);
            default:
                return null;
        }
    }

    /**
     * Create nodes for Jump theme.
     * @param nodeName tag of the node to create
     * @return the node
     */
    private final Sprite buildJumpNode(String nodeName) {
        // Animations are built only once, keyed on runSprite: a running jump scene lends its
        // frames, otherwise they are cut from jump.png.
        if (runSprite == null) {
            if (sharedScene != null) {
                // sharedScene is cast without a check, so in this mode it must be a JumpGameScreen
                // or the cast throws.
                JumpGameScreen jump = (JumpGameScreen) sharedScene;
                runSprite = jump.runnerLeftFrame;
                jumpSprite = jump.runnerJumpFrame;
                leftEnemySprite = jump.enemyLeftFrame;
                rightEnemySprite = jump.balloonFrame;
                upperEnemySprite = jump.bombFrame;
                flameSprite = jump.dropFrame;
                shieldSprite = jump.pauseFrame;
                explosionSprite = jump.iconSheet;
            } else {
                try {
                    // pad is frameSize / 3 times four and halfSize is frameSize / 2; with
                    // frameSize 24 they are 32 and 12.
                    int pad = (JumpGameScreen.frameSize / 3) << 2;
                    int halfSize = (JumpGameScreen.frameSize / 2);
                    Image playerImage = GraphicsUtil.loadImage("jump.png");
                    Image boom = GraphicsUtil.loadImage("exp.png");

                    runSprite = new SpriteAnimation(playerImage, 0, 0, JumpGameScreen.tileSize, JumpGameScreen.frameSize, 3);
                    // Each of these strips advances every two ticks; setPlayMode(1) is applied to
                    // the run, side enemy and flame strips but not to the jump, upper enemy or
                    // shield strips.
                    runSprite.setTicksPerFrame(2);
                    runSprite.setPlayMode(1);

                    jumpSprite = new SpriteAnimation(playerImage, JumpGameScreen.tileSize * 6, JumpGameScreen.frameSize, JumpGameScreen.frameSize, JumpGameScreen.tileSize, 4);

                    leftEnemySprite = new SpriteAnimation(playerImage, 0, JumpGameScreen.frameSize, JumpGameScreen.tileSize, JumpGameScreen.frameSize, 3);
                    leftEnemySprite.setTicksPerFrame(2);
                    leftEnemySprite.setPlayMode(1);

                    // With frameSize 24, this row starts at y = 48 + 24 + 32 = 104.
                    rightEnemySprite = new SpriteAnimation(playerImage, 0, (JumpGameScreen.frameSize << 1) + (halfSize << 1) + pad, JumpGameScreen.frameSize, JumpGameScreen.frameSize, 3);
                    rightEnemySprite.setTicksPerFrame(2);
                    rightEnemySprite.setPlayMode(1);

                    upperEnemySprite = new SpriteAnimation(playerImage, (pad << 2), JumpGameScreen.frameSize + (JumpGameScreen.tileSize << 1), JumpGameScreen.frameSize, JumpGameScreen.frameSize, 4);
                    upperEnemySprite.setTicksPerFrame(2);

                    flameSprite = new SpriteAnimation(playerImage, (pad << 2), (JumpGameScreen.frameSize << 1) + (JumpGameScreen.tileSize << 1), JumpGameScreen.frameSize, GameScreen.spacing << 1, 3);
                    flameSprite.setTicksPerFrame(2);
                    flameSprite.setPlayMode(1);

                    shieldSprite = new SpriteAnimation(playerImage, 0, (JumpGameScreen.frameSize << 1) + (halfSize << 1), JumpGameScreen.spriteSize, JumpGameScreen.spriteSize, 4);

                    // The explosion comes from exp.png, is built with a count of 9, is limited to
                    // one loop and has no parent; addFlameParts builds every burst from it.
                    explosionSprite = new SpriteAnimation(boom, 0, GameScreen.gemY, GameScreen.gemW, GameScreen.gemH, 9);
                    explosionSprite.setMaxLoops(1);
                    explosionSprite.setParent(null);
                    explosionSprite.setTicksPerFrame(2);
                } catch (Exception ex) {
                    // A load failure is only printed; fields from the failing step onward stay
                    // null and are then handed to the Sprites below.
                    ex.printStackTrace();
                }
            }
        }
        
        // Each request gets new Sprite objects over the cached animations, which all requests
        // share.
        if (nodeName.equals( "<nj_run>" ) ) {
            return new Sprite(runSprite);
        } else if (nodeName.equals( "<nj_jump>" ) ) {
            return new Sprite(jumpSprite);
        } else if (nodeName.equals( "<nj_shield>" ) ) {
            // The shield group holds the shield sprite and a runner sprite, added in that order.
            Group shieldGroup = new Group();
            shieldGroup.add( new Sprite(shieldSprite) );
            shieldGroup.add( new Sprite(runSprite) );
            return shieldGroup;
        } else if (nodeName.equals( "<nj_enemies>" ) ) {
            // The four enemy sprites are laid out in a row that addToGroup centers horizontally;
            // enemiesNode is the same object as enemyGroup.
            Group enemiesNode = newNodeGroup();
            addToGroup( new Sprite(leftEnemySprite) );
            addToGroup( new Sprite(rightEnemySprite) );
            addToGroup( new Sprite(upperEnemySprite) );
            addToGroup( new Sprite(flameSprite) );
            return enemiesNode;
        } else if (nodeName.equals( "<nj_flame>" ) ) {
            Group flameNode = new Group();
            // Sets timer slot 2 of the group to 1; the player's own timer 2 is started by
            // addFlameParts.
            flameNode.timers[2] = 1;

            // The player reports its events to this canvas and carries its group in userData,
            // which addFlameParts reads to know where to add bursts.
            Sprite player;
            (player = new Sprite(runSprite)).listener = this;
            player.userData = flameNode;
            flameNode.add(player);

            addFlameParts(player);

            return flameNode;
        }
        
        return super.createNode(nodeName);
    }

    /**
     * Re-arms the caller's timer 2 with event 127 and adds one explosion burst near it;
     * handleNodeEvent answers event 127 by calling this method again. flame.userData must be the
     * owning Group, or the cast fails.
     */
    private final Sprite addFlameParts(Sprite flame) {
        flame.startTimer( 2, (byte) 127 );

        int[] frame1 = flame.getBounds();
        // Each offset is half the size minus a random amount: with width 20 and a random value of
        // 5, deltaX is 5, which scatters bursts around the sprite's position.
        int deltaX = frame1[2] / 2 - GraphicsUtil.random(frame1[2]);
        int deltaY = frame1[3] / 2 - GraphicsUtil.random(frame1[3]);

        Group flameNode = (Group) flame.userData;
        // Each burst is built on explosionSprite.copy() rather than the cached animation itself;
        // its stage is then set to one tick per frame and limited to six frames.
        Sprite explosionPart = new Sprite(flame.position[0] + deltaX, flame.position[1] + deltaY, explosionSprite.copy());
        explosionPart.stage.setTicksPerFrame(1);
        explosionPart.stage.limitFrames(6);
        // A Slider over the burst with 16, and property 3 set to screenScale / 9 (8 at scale 72),
        // becomes the burst's Y effect.
        Slider slider;
        (slider = new Slider(explosionPart, 16)).setProperty(3, (screenScale / 9));
        explosionPart.setYEffect(slider);
        flameNode.add(explosionPart);

        return explosionPart;
    }

    /**
     * Create nodes for Bounce theme.
     * @param nodeName tag of the node to create
     * @return the node
     */
    private final Sprite buildBounceNode(String nodeName) {
        // Bounce animations are built once, keyed on batSprite: a running BounceGame lends its
        // own, otherwise they are cut from bounce.png.
        if (batSprite == null) {
            if (sharedScene != null) {
                BounceGame bounce = (BounceGame) sharedScene;
                batSprite = bounce.bannerAnimation;
                bubblesSprite = bounce.brickAnimation;
                bumperSprite = bounce.hardBrickAnimation;

                // These setTicksPerFrame calls act on the scene's own animation objects, since
                // only references are assigned, so the running game sees the change too.
                bonusSprite = bounce.scoreBonusAnimation; bonusSprite.setTicksPerFrame(2);
                destructorSprite = bounce.multiBallBonusAnimation; destructorSprite.setTicksPerFrame(2);
                expandSprite = bounce.wheelBonusAnimation; expandSprite.setTicksPerFrame(2);
                contractSprite = bounce.expandBonusAnimation; contractSprite.setTicksPerFrame(2);
            } else {
                try {
                    Image bounceImage = GraphicsUtil.loadImage("bounce.png");
                    batSprite = new SpriteAnimation(bounceImage, BounceGame.bannerX, BounceGame.bannerY, BounceGame.bannerWidth, BounceGame.bannerHeight, 1);

                    bubblesSprite = new SpriteAnimation( bounceImage, 0, BounceGame.brickY, BounceGame.brickWidth, BounceGame.brickHeight, 3 );

                    // The bumper row sits directly under the bonus row: its y is bonusRowY plus
                    // bonusHeight.
                    bumperSprite = new SpriteAnimation(bounceImage, 0, BounceGame.bonusRowY + BounceGame.bonusHeight, BounceGame.hardBrickWidth, BounceGame.hardBrickHeight, 4);
                    bumperSprite.setTicksPerFrame(2);

                    bonusSprite = new SpriteAnimation(bounceImage, BounceGame.scoreBonusX, BounceGame.scoreBonusY, BounceGame.scoreBonusSize, BounceGame.scoreBonusSize, 2);
                    bonusSprite.setTicksPerFrame(2);

                    destructorSprite = new SpriteAnimation(bounceImage, BounceGame.multiBallBonusX, BounceGame.multiBallBonusY, BounceGame.multiBallBonusSize, BounceGame.multiBallBonusSize, 2);
                    destructorSprite.setTicksPerFrame(2);

                    expandSprite = new SpriteAnimation(bounceImage, BounceGame.wheelBonusX, BounceGame.wheelBonusY, BounceGame.wheelBonusSize, BounceGame.wheelBonusSize, 2);
                    expandSprite.setTicksPerFrame(2);

                    contractSprite = new SpriteAnimation(bounceImage, BounceGame.expandBonusX, BounceGame.expandBonusY, BounceGame.expandBonusSize, BounceGame.expandBonusSize, 2);
                    contractSprite.setTicksPerFrame(2);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        if ( nodeName.equals( "<bb_bat>" ) ) {
            return new Sprite(batSprite);
        } else if ( nodeName.equals( "<bb_bubbles>" ) ) {
            Group bubblesNode = newNodeGroup();
            // Each bubble gets a new single-frame animation built from one frame of bubblesSprite,
            // so the three frames appear side by side as separate sprites.
            addToGroup( new Sprite( new SpriteAnimation(bubblesSprite.getFrame(0)) ) );
            addToGroup( new Sprite( new SpriteAnimation(bubblesSprite.getFrame(1)) ) );
            addToGroup( new Sprite( new SpriteAnimation(bubblesSprite.getFrame(2)) ) );
            return bubblesNode;
        } else if ( nodeName.equals( "<bb_bonus>" ) ) {
            return new Sprite(bonusSprite);
        } else if ( nodeName.equals( "<bb_destructor>" ) ) {
            return new Sprite(destructorSprite);
        } else if ( nodeName.equals( "<bb_expand>" ) ) {
            return new Sprite(expandSprite);
        } else if ( nodeName.equals( "<bb_contract>" ) ) {
            return new Sprite(contractSprite);
        } else if ( nodeName.equals( "<bb_bumper>" ) ) {
            return new Sprite(bumperSprite);
        }
        
        return super.createNode(nodeName);
    }

    private final Group newNodeGroup() {
        // Starts a new row: resets the running edge to 0 and replaces enemyGroup, which addToGroup
        // appends to.
        groupOffsetX = 0;
        enemyGroup = new Group();
        return enemyGroup;
    }

    private final void addToGroup(Sprite element) {
        enemyGroup.add(element);
        // Each element starts a gap of screenScale / 4 to the right of the previous one, and the
        // group is shifted left by half the row width to center it. At scale 24 the gap is 6: a
        // first element placed at left 6 with right edge 16 moves the group to -8, and the next
        // starts at 22.
        element.setLeft(groupOffsetX + (screenScale / 4));
        groupOffsetX = element.getRight();
        enemyGroup.position[0] = -(groupOffsetX / 2);
    }

    /**
     * Returns specific game screens based on theme.
     *
     * @param mode which theme to create
     * @return the game screen
     */
    public final Screen createScene(int mode) {
       // Marks the host active and runs prepareScene before the game screen is built with this
       // canvas; modes map as in themeName, and any mode other than 0 or 1 gives the bounce game.
       Host.active = true;
        prepareScene();
        switch (mode) {
            case 0:
                return new SliceGame(this);
            case 1:
                return new JumpGameScreen(this);
            default:
                return new BounceGame(this);
        }
    }

    /**
     * Background image for main menu.
     *
     * @param menuGroup group the background is added to
     */
    public final void buildMenuBackground( Group menuGroup ) {
        // The background is centered on the screen at depth 0 in the given group; a load failure
        // skips the image, but the theme music still starts.
        try {
            Image bg = GraphicsUtil.loadImage("menubg.jpg");
            ImageFrame pic = new ImageFrame(bg);
            SpriteAnimation backSprite = new SpriteAnimation(pic);
            Sprite backGround;
            (backGround = new Sprite(backSprite)).position[0] = GraphicsUtil.screenWidth / 2;
            backGround.position[1] = GraphicsUtil.screenHeight / 2;
            backGround.depth = 0;
            menuGroup.add(backGround);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        playThemeMusic();
    }

    /**
     * Theme-specific main menu.
     */
    public final void buildBounceMenu() {
        Label.defaultColor = new int[] {251, 202, 89};

        try {
            // Uses the same menubg.jpg, centered horizontally and resting on the screen bottom in
            // rootGroup; splashSprite is kept so that releaseSplash can clear it.
            Image splash = GraphicsUtil.loadImage("menubg.jpg");
            ImageFrame splashImage = new ImageFrame(splash);
            splashSprite = new SpriteAnimation(splashImage);
            splashNode = new Sprite(splashSprite);
            splashNode.position[0] = GraphicsUtil.screenWidth / 2;
            splashNode.setBottom(GraphicsUtil.screenHeight);
            splashNode.depth = 0;
            rootGroup.add(splashNode);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        playThemeMusic();
    }

    public final void releaseSplash() {
        // Clearing and then nulling means a second call does nothing.
        if (splashSprite != null) {
            splashSprite.clear();
            splashSprite = null;
        }
    }

    /**
     * Theme name.
     *
     * @param mode which theme you want the name for.
     * @return the theme name.
     */
    public final String themeName( int mode ) {
        switch (mode) {
            case 0: return "Slice";
            case 1: return "Jump";
            default: return "Bounce";
        }
    }

    public final void playThemeMusic() {
        // The shared timer is stopped before the theme sound starts.
        GraphicsUtil.timer.stop();

        playSound( loadSound("theme"), 0 );
    }

    /**
     * Theme arrows.
     */
    public final void loadArrowImages() {
        // Creates a new four-slot array on every call; if either image fails to load, every slot
        // gets an empty SpriteAnimation and menuIcon keeps its earlier value.
        arrowSprites = new SpriteAnimation[4];
        Image arrows;
        try {
            arrows = GraphicsUtil.loadImage("arrows.png");

      Image menuIcon = GraphicsUtil.loadImage("menu_icon.png");
            this.menuIcon = new SpriteAnimation(menuIcon);
      } catch (Exception ignore) {
          arrowSprites[3] = new SpriteAnimation();
        arrowSprites[1] = new SpriteAnimation();
        arrowSprites[0] = new SpriteAnimation();
        arrowSprites[2] = new SpriteAnimation();
              return;
        }

        // arrows.png is cut as a 2x2 grid of arrowWidth by arrowHeight cells: the top row goes to
        // slots 1 and 3, the bottom row to slots 0 and 2.
        arrowSprites[1] = new SpriteAnimation(arrows, 0, 0, arrowWidth, arrowHeight, 1);
        arrowSprites[3] = new SpriteAnimation(arrows, arrowWidth, 0 , arrowWidth, arrowHeight, 1);
        arrowSprites[0] = new SpriteAnimation(arrows, 0, arrowHeight, arrowWidth, arrowHeight, 1);
        arrowSprites[2] = new SpriteAnimation(arrows, arrowWidth, arrowHeight, arrowWidth, arrowHeight, 1);
    }

    protected final void setupLevelSpeed() {
        // getFont loads the theme font if needed before MenuItem takes it; scales outside the
        // table keep the earlier baseScore and rowSpacing.
        MenuItem.setFont(getFont());
        switch (screenScale) {
            case 8:
                baseScore = 7;
                MenuItem.rowSpacing = 5;
                break;
            case 12:
                baseScore = 13;
                MenuItem.rowSpacing = 5;
                break;
            case 18:
                baseScore = 20;
                MenuItem.rowSpacing = 6;
                break;
            case 24:
                baseScore = 24;
                MenuItem.rowSpacing = 8;
                break;
            case 36:
                baseScore = 36;
                MenuItem.rowSpacing = 14;
                break;
            case 48:
                baseScore = 56;
                MenuItem.rowSpacing = 23;
                break;
            case 72:
                baseScore = 72;
                MenuItem.rowSpacing = 28;
                break;
        }
    }

    protected final void onResumeTheme() {
        super.onResumeTheme();
    }

    /**
     * targetScore is a per-scale value less baseScore, so setupLevelSpeed must run first; at scale
     * 24 it is 480 - 24 = 456. An unlisted scale keeps the earlier targetScore and still subtracts
     * baseScore from it.
     */
    protected final void computeLevelWidth() {
        switch (screenScale) {
            case 8: targetScore = 160; break;
            case 12: targetScore = 220; break;
            case 18: targetScore = 320; break;
            case 24: targetScore = 480; break;
            case 36: targetScore = 640; break;
            case 48: targetScore = 960; break;
            case 72: targetScore = 1280; break;
        }
        targetScore -= baseScore;
    }

    public final void loadLevelFont() {
        try {
            String name = "/TeachersPetBold8px.gfnt";
            if (name.equals(""))
                switch (screenScale) {
                    case 8: name = "/04b038px.gfnt"; break;
                    case 12: name = "/TeachersPetBold8px.gfnt"; break;
                    case 18: name = "/MaxxiBold20px.gfnt"; break;
                    
                    case 36: name = "/Gothic821_32px.gfnt"; break;
                    case 48: name = "/Gothic821_52px.gfnt"; break;
                    case 72: name = "/Gothic821_64px.gfnt"; break;
                    default: name = "/Gothic821_22px.gfnt"; break;
                }
        // A load failure is only printed, and defaultFont keeps its earlier value.
        defaultFont = new Fonts(name);
       } catch (Exception ex) {
           ex.printStackTrace();
       }
    }

    public final Bounds createBar(int x, int y, int width, int height) {
        // The bar is a DigitSet, returned through its Bounds type.
        Bounds bar = new DigitSet(x, y, width, height);
        return bar;
    }

    public final Fonts getFont() {
        // Retries loading whenever the font is still null, so this returns null while loading
        // keeps failing.
        if (font == null) loadFont();
        return font;
    }

    /**
     * Score value for a level; the values are hard-coded.
     *
     * @param level the level number
     * @return the score value
     */
    public final int getScoreForLevel(int level) {
        // Level 1 gives 5000 and level 2 gives 3000; every other level, including 0 or negative
        // numbers, gives 1000.
        switch (level) {
            case 1: return 5000;
            case 2: return 3000;
            default: return 1000;
        }
    }

    /**
     * Time value for a level; the values are hard-coded.
     *
     * @param level the level number
     * @return the time value
     */
    public final int getTimeForLevel(int level) {
        // Level 1 gives 2000 and level 2 gives 1000; every other level gives 750.
        switch (level) {
            case 1: return 2000;
            case 2: return 1000;
            default: return 750;
        }
    }

    public final void handleNodeEvent(Sprite caller, int event) {
        // Event 127 is the code that addFlameParts passes to startTimer; answering it adds another
        // burst and re-arms the timer. Other events go to the superclass.
        switch (event) {
            case 127:
                addFlameParts(caller);
                break;
            default:
                super.handleNodeEvent(caller, event);
        }
    }
}
