import javax.microedition.lcdui.Graphics;

/**
 * Moveable launch rail in the field
 */
public final class RailSlider extends Group {
	/* Reused result buffers for the bounds queries */
	private int[] h_iPoint;
	private long[] h_lPoint;

	/* Rail sprites on either side of the slider */
	private Sprite h_rail1, h_rail2;

	/* Target length of the rail */
	private int m_nLength;
	/* Current length of the rail, moved one step per update towards the target */
	private int m_nLengthTarget;

	/* Thickness of the rail in pixels */
	private int m_nThickness;

	/* Orientation of the rail (0 to 3) */
	private int h_nOrientation;

	private int h_nOffset;
	private int h_nLimit;
	private int h_nAxis;

	/* Source data particular to this instance */
	private BounceGame h_oParent;
	private Arc[] m_pArcs;

	/* Current velocity along the axis */
	private long h_lVelocity;
	/* Fixed-point position along the axis */
	private long h_lSpeed;

	/* Host character riding the rail */
	Host h_oChar;

	private int m_nFrame = 0;
	private static int[] HIGHTLIGHT_RGB = {184, 0, 255};
	private static int[] ACCENT_RGB = {101, 236, 237};

	private static int[] RAIL_MID_RGB = {233, 222, 146};
	private static int[] RAIL_DARK_RGB  = {141, 127, 40};

	private static int unit;
	/** 
	 * The colour rotation effect cycles through these over 
	 * the thickness of the rail
	 */
	private int[][] m_nColors = new int[][] {
				{212, 202, 134},
				{232, 222, 146},
				{242, 242, 242},
				{212, 202, 134},
				{206, 174, 90},
				{141, 127, 40},
				{232, 222, 146},
	};
	private int m_nCycleOffset = 0;
	
	/**
	 * Initialize the rail
	 * 
	 * @param parent The game class 
	 * @param image The animation providing the rail frames
	 * @param orientation Ignored; the rail always uses orientation 3
	 */
	public RailSlider(BounceGame parent, SpriteAnimation image, int orientation) { 
		/* Set parent class */
		h_oParent = parent;
		// m_nLength is where the length is heading; m_nLengthTarget is what is drawn and used for
		// limits, and it follows one pixel per update.
		m_nLength = m_nLengthTarget = BounceGame.paddleStep;

		/* Initialize temp variables */
		h_iPoint = new int[4];
		h_lPoint = new long[4];

		// unit is static, so each new rail overwrites it for all instances, and draw() picks its
		// style from it.
		unit = GameScreen.gridSize;
		h_nOrientation = 3;
		m_nThickness = image.getFrameBounds()[3];
		timers[2] = 1;
		// The colour table is rebuilt with one entry per pixel row of the rail frame, replacing
		// the initial table.
		m_nColors = new int[m_nThickness][3];

		int[] rgb_step = new int[3];
		for (int c = 0; c < 3; c++) {
			// The frame height must be at least 2, or the division by length / 2 throws
			// ArithmeticException. With 7 rows, the red step is (233 - 141) / 3 + 1 = 31.
			rgb_step[c] = (RAIL_MID_RGB[c] - RAIL_DARK_RGB[c]) / (m_nColors.length / 2) + 1;
		}

		int[] startColor = RAIL_DARK_RGB;
		int[] endColor = RAIL_DARK_RGB;

		// Fade in to the middle of the gradient
		for (int i = 0; i <= (m_nColors.length / 2); i++) {
			// Both loops write the middle index (3 of 7); the second loop runs last, so its value
			// wins.
			m_nColors[i] = startColor;

			startColor = GraphicsUtil.add(startColor, rgb_step);
		}

		// Mirror the gradient from the end back to the middle
		for (int i = m_nColors.length - 1; i >= (m_nColors.length / 2); i--) {
			m_nColors[i] = endColor;

			endColor = GraphicsUtil.add(endColor, rgb_step);
		}
		
		m_pArcs = new Arc[] {
				new Arc(0 - BounceGame.paddleWidth / 2 - 1, 0 - BounceGame.paddleWidth / 2 - 1, BounceGame.paddleWidth - 1, BounceGame.paddleWidth - 1, 90, 180),
				new Arc(0 - BounceGame.paddleWidth / 2 - 1, 0 - BounceGame.paddleWidth / 2 - 1, BounceGame.paddleWidth - 1, BounceGame.paddleWidth - 1, 270, 180)
		};
		for (int i = 0; i < m_pArcs.length; i++) {
			m_pArcs[i].setLineWidth(4);
			m_pArcs[i].filled = false;
			m_pArcs[i].setColor(HIGHTLIGHT_RGB);
			m_pArcs[i].setAccentColor(ACCENT_RGB);
		}

		switch (h_nOrientation)  {
		case 0:{
			/* Create the sprites for the rails */
			h_rail1 = new Sprite();
			h_rail2 = new Sprite();

			/* Set the sprite images */
			h_rail1.setStage(new SpriteAnimation(image.getFrame(2)));
			h_rail2.setStage(new SpriteAnimation(image.getFrame(3)));

			h_rail1.setLeft(0);
			h_rail2.setLeft(0);

			h_nOffset = 0;
			h_nLimit = GameCanvas.fieldHeight;
			h_nAxis = GameCanvas.fieldHeight/ 2;

			/* Place the rail against the field edge */
			super.position[0] = (BounceGame.paddleWidth / 2);

			break;}
		case 1:{
			/* Create the sprites for the rails */
			h_rail1 = new Sprite();
			h_rail2 = new Sprite();

			/* Set the sprite images */
			h_rail1.setStage(new SpriteAnimation(image.getFrame(2)));
			h_rail2.setStage(new SpriteAnimation(image.getFrame(3)));

			h_rail1.setRight(GameCanvas.fieldWidth);
			h_rail2.setRight(GameCanvas.fieldWidth);

			h_nOffset = 0;
			h_nLimit = GameCanvas.fieldHeight;
			h_nAxis = GameCanvas.fieldHeight/ 2;

			/* Place the rail against the field edge */
			super.position[0] = GameCanvas.fieldWidth - (BounceGame.paddleWidth / 2);
			break;}
		case 2:{
			/* Create the sprites for the rails */
			h_rail1 = new Sprite();
			h_rail2 = new Sprite();

			/* Set the sprite images */
			h_rail1.setStage(new SpriteAnimation(image.getFrame(0)));
			h_rail2.setStage(new SpriteAnimation(image.getFrame(1)));

			h_rail1.setTop(0);
			h_rail2.setTop(0);

			h_nOffset = 0;
			h_nLimit = GameCanvas.fieldWidth;
			h_nAxis = GameCanvas.fieldWidth/ 2;

			/* Place the rail against the field edge */
			super.position[1] = (BounceGame.paddleWidth / 2);
			break;}
		case 3:{
			/* Create the sprites for the rails */
			h_rail1 = new Sprite();
			h_rail2 = new Sprite();

			/* Set the sprite images */
			h_rail1.setStage(new SpriteAnimation(image.getFrame(0)));
			h_rail2.setStage(new SpriteAnimation(image.getFrame(1)));

			h_rail1.setBottom(GameCanvas.fieldHeight);
			h_rail2.setBottom(GameCanvas.fieldHeight);

			h_nOffset = 0;
			h_nLimit = GameCanvas.fieldWidth;
			h_nAxis = GameCanvas.fieldWidth/ 2;

			/* Place the rail against the field edge */
			super.position[1] = GameCanvas.fieldHeight - (BounceGame.paddleWidth / 2);
			break;
		}}

		/* Build the collision outline of the rail */
		int[][] pPoints = null;
		switch (h_nOrientation) {
		case 0:
		case 1: {
			pPoints = new int[][]{
					{0 - (BounceGame.paddleWidth / 2), 0 - (m_nLength / 2) - BounceGame.paddleWidth},
					{(BounceGame.paddleWidth / 2), 0 - (m_nLength / 2) - BounceGame.paddleWidth},
					{(BounceGame.paddleWidth / 2), (m_nLength / 2) + BounceGame.paddleWidth},
					{0 - (BounceGame.paddleWidth / 2), (m_nLength / 2) + BounceGame.paddleWidth},
					{0 - (BounceGame.paddleWidth / 2), 0 - (m_nLength / 2) - BounceGame.paddleWidth}
			};
			break;
		}
		case 2:
		case 3:{
			pPoints = new int[][]{
					{0 - (m_nLength / 2) - BounceGame.paddleWidth, 0 - (BounceGame.paddleWidth / 2)},
					{(m_nLength / 2) + BounceGame.paddleWidth, 0 - (BounceGame.paddleWidth / 2)},
					{(m_nLength / 2) + BounceGame.paddleWidth, (BounceGame.paddleWidth / 2)},
					{0 - (m_nLength / 2) - BounceGame.paddleWidth, (BounceGame.paddleWidth / 2)},
					{0 - (m_nLength / 2) - BounceGame.paddleWidth, 0 - (BounceGame.paddleWidth / 2)}
			};
			break;
		}}
		new SegmentChain(pPoints);

		/* Set fixed-point position of the rail */
		h_lSpeed = FixedMath.fromInt(h_nAxis);

		/* Set position of the rail */
		super.position[0] = h_nAxis;

		/* Create the host character */
		h_oChar = new Host(parent.hostLeftImage);
		// Setting the host's bottom at minus half the thickness puts it on the top edge of the
		// rail.
		h_oChar.setBottom(0 - m_nThickness / 2);
		add(h_oChar);

		// Square bounds of 8 units centred on the rail; with unit 8 that is -32, -32, 64, 64.
		setBounds(0 - (unit << 2), 0 - (unit << 2), unit << 3, unit << 3);
	}

	/**
	 * Replace the rail sprites with two pieces using the given image and remove the rail
	 */
	public final void shatter(SpriteAnimation image){
		SpriteAnimation piece1 = image.copy();
		piece1.setPlayMode(1);
		h_oParent.add(new Sprite(h_rail1.position[0], h_rail1.position[1], piece1));
		SpriteAnimation piece2 = image.copy();
		piece2.setPlayMode(1);
		h_oParent.add(new Sprite(h_rail2.position[0], h_rail2.position[1], piece2));

		// A zero length stops all movement in canUpdate and lets the drawn length shrink to
		// nothing one pixel per update.
		m_nLength = 0;
		h_rail2.remove();
		h_rail1.remove();
		h_oChar.deactivate();
		setFlag(256, true);
	}

	/**
	 * Overloaded method to force removal and destroy rail resources
	 */
	public final void remove(){
		/* Cleanup class resources */
		h_rail1.remove();
		h_rail2.remove();

		/* Remove the rail itself */
		super.remove();
	}

	/**
	 * Handle player movement of the rail and state changes in the class
	 * 
	 * @return Always true
	 */
	public final boolean canUpdate(){
		++m_nFrame;
		if ((m_nLength != 0) && (!h_oParent.introRunning)) // No movement while the rail is collapsed or a launch is pending
		{
			final int iLeft = h_oParent.getLeftBound();
			final int iRight = h_oParent.getRightBound();

			// Orientations 2 and 3 move while the game reports a non-zero left or right bound; 0
			// and 1 move on keys 1 and 6. Left wins when both are active.
			if (((h_nOrientation == 2 || h_nOrientation == 3) && iLeft != 0) || ((h_nOrientation == 0 || h_nOrientation == 1) && h_oParent.gameConfig.isKeyDown(1))) {
				/* Count speed towards movement */
				h_lVelocity -= BounceGame.speedStep;
				/* Impose a speed limit */
				if (h_lVelocity < -BounceGame.paddleSpeed) {
					h_lVelocity = -BounceGame.paddleSpeed;
				}
			} else if (((h_nOrientation == 2 || h_nOrientation == 3) && iRight != 0) || ((h_nOrientation == 0 || h_nOrientation == 1) && h_oParent.gameConfig.isKeyDown(6))) {
				/* Count speed towards movement */
				h_lVelocity += BounceGame.speedStep;
				/* Impose a speed limit */
				if (h_lVelocity > BounceGame.paddleSpeed) {
					h_lVelocity = BounceGame.paddleSpeed;
				}
			} else {
				/* Bleed off speed */
				if (h_lVelocity < 0) {
					// Each step is clamped at zero, so friction never flips the direction.
					h_lVelocity += BounceGame.minSpeed;
					if (h_lVelocity > 0) {
						h_lVelocity = 0;
					}
				} else if (h_lVelocity > 0) {
					h_lVelocity -= BounceGame.minSpeed;
					if (h_lVelocity < 0) {
						h_lVelocity = 0;
					}
				}
			}

			// The field clamp comes first, then the game's bound, which also kills the velocity.
			// With limit 240, length 40 and paddleWidth 8, the axis stops at 240 - (20 + 8) = 212.
			if (h_lVelocity > 0) {
				h_lSpeed += h_lVelocity;

				h_nAxis = (int) FixedMath.toInt(h_lSpeed);

				/* Check for limit */
				if (h_nAxis > (h_nLimit - (m_nLengthTarget / 2 + BounceGame.paddleWidth))) {
					h_nAxis = h_nLimit - (m_nLengthTarget / 2 + BounceGame.paddleWidth);
					h_lSpeed = FixedMath.fromInt(h_nAxis);
				}
				/* Check for the limit from the game, if set */
				if (iRight != 0 && h_nAxis > iRight) {
					/* Force movement to stop */
					h_lVelocity = 0;
					h_nAxis = iRight;
					h_lSpeed = FixedMath.fromInt(h_nAxis);
				}
			} else if (h_lVelocity < 0) {
				h_lSpeed += h_lVelocity;

				h_nAxis = (int) FixedMath.toInt(h_lSpeed);

				/* Check for limit */
				if (h_nAxis < (0 + (m_nLengthTarget / 2  + BounceGame.paddleWidth))) {
					/* Set to left limit */
					h_nAxis = 0 + (m_nLengthTarget / 2  + BounceGame.paddleWidth);
					h_lSpeed = FixedMath.fromInt(h_nAxis);
				}
				/* Check for the limit from the game, if set */
				if (iLeft != 0 && h_nAxis < iLeft) {
					/* Force movement to stop */
					h_lVelocity = 0;
					h_nAxis = iLeft;
					h_lSpeed = FixedMath.fromInt(h_nAxis);
				}
			}


			switch (h_nOrientation) {
			case 0:
			case 1:
				super.position[1] = h_nAxis;
				break;
			case 2:
			case 3:
				super.position[0] = h_nAxis;
				break;
			}
		}

		/* Reset buffered key state */
		this.h_oParent.lastKey = 0;

		/* Check if the length needs to be adjusted */
		if (m_nLength > m_nLengthTarget) {
			// Limits use this current length, so the rail may briefly overlap an edge while
			// growing.
			m_nLengthTarget++;
		} else if (m_nLength < m_nLengthTarget) {
			m_nLengthTarget--;
		}

		/* Reset parts to new positions */
		switch (h_nOrientation) {
		case 0:
		case 1:
			h_rail1.setBottom(h_nAxis - (m_nLengthTarget / 2));
			h_rail2.setTop(h_nAxis + (m_nLengthTarget / 2));
			break;
		case 2:
		case 3:
			h_rail1.setRight(h_nAxis - (m_nLengthTarget / 2));
			h_rail2.setLeft(h_nAxis + (m_nLengthTarget / 2));

			// Keeps the rail pinned to the bottom edge of the field if it has drifted below it.
			if (super.position[1] > GameCanvas.fieldHeight - BounceGame.paddleWidth / 2) {
				h_rail1.setBottom(GameCanvas.fieldHeight);
				h_rail2.setBottom(GameCanvas.fieldHeight);
				super.position[1] = GameCanvas.fieldHeight - (BounceGame.paddleWidth / 2);
			}
			break;
		}

		return true;
	}

	/**
	 * Get the current length of the rail
	 * 
	 * @return Length of the rail in pixels
	 */
	public final int getLength(){
		return m_nLengthTarget;
	}

	/**
	 * Get the full length of the rail and side circles
	 * 
	 * @return Length of the rail in pixels
	 */
	public final int getPaddedWidth(){
		// With length 40 and paddleWidth 8, this is 40 + 16 = 56.
		return m_nLengthTarget + (BounceGame.paddleWidth << 1);
	}

	/**
	 * Extend the rail
	 */
	public final void grow(){
		// The check runs before the add, so the length can end up to one paddleMargin past
		// maxPaddleSize.
		if (m_nLength < BounceGame.maxPaddleSize) {
			m_nLength += BounceGame.paddleMargin;
		}
	}

	/**
	 * Contract the rail
	 */
	public final boolean shrink(){
		// Shrinking never reaches zero, since that would freeze the rail like shatter does; it
		// falls back to paddleMinStep instead.
		m_nLength -= BounceGame.paddleMargin;
		if (m_nLength <= 0) {
			m_nLength = BounceGame.paddleMinStep;
		}
		return true;
	}

	/**
	 * Get the orientation of the rail (0 to 3)
	 */
	public final int getOrientation(){
		return h_nOrientation;
	}

	/**
	 * Render the rail
	 */
	public final boolean draw(final int dx, final int dy, final Graphics graphics){
		super.draw(dx, dy, graphics);

		// The strip is centred on dx by its current length and on dy by its thickness.
		int x = dx - (m_nLengthTarget / 2);
		int y = dy - (m_nThickness / 2);

		int[] base = {141, 127, 40};
		int[] light = {212, 202, 134};
		int[] mid = {232, 222, 146};

		// Unit 8 draws no strip, and unit 12 draws fixed rows 0 to 5. The other units draw
		// thickness - 2 rows from the table, with unit 24 starting one row lower.
		switch (unit) {
		case 8:
			break;
		case 12: {
			graphics.setColor(base[0], base[1], base[2]);
			graphics.drawLine(x, y, x + m_nLengthTarget, y);
			graphics.drawLine(x, y + m_nThickness - 1, x + m_nLengthTarget, y + m_nThickness - 1);

			graphics.setColor(light[0], light[1], light[2]);
			graphics.drawLine(x, y + 1, x + m_nLengthTarget, y + 1);
			graphics.drawLine(x, y + 4, x + m_nLengthTarget, y + 4);
			graphics.setColor(mid[0], mid[1], mid[2]);
			graphics.drawLine(x, y + 2, x + m_nLengthTarget, y + 2);
			graphics.setColor(mid[0], mid[1], mid[2]);
			graphics.drawLine(x, y + 3, x + m_nLengthTarget, y + 3);

			break;
		}
		case 24: {
			/* Bounce through the colour table, starting one line down */
			int inc = 1;
			// The index bounces off both ends. With 7 colours starting at 5, the order is 5, 6, 6,
			// 5, 4, 3, 2, 1, 0, 1, 2; the top end repeats but the bottom does not.
			int colorIdx = m_nCycleOffset;
			int scanLine = y + 1;
			for (int i = 0; i < (m_nThickness - 2); i++) {
				graphics.setColor(m_nColors[colorIdx][0], m_nColors[colorIdx][1], m_nColors[colorIdx][2]);
				graphics.drawLine(x, scanLine, x + m_nLengthTarget, scanLine);
				
				colorIdx += inc;
				if (colorIdx == m_nColors.length) {
					inc = -1;
					colorIdx--;
				} else if (colorIdx == -1) {
					inc = 1;
					colorIdx += 2;
				}
				
				scanLine++;
				
			}
			// Advancing the start colour by one each frame makes the gradient appear to roll.
			m_nCycleOffset = (m_nCycleOffset + 1) % m_nColors.length;
			break;
		}
		default: {
			/* Bounce through the colour table */
			int inc = 1;
			int colorIdx = m_nCycleOffset;
			int scanLine = y;
			for (int i = 0; i < (m_nThickness - 2); i++) {
				graphics.setColor(m_nColors[colorIdx][0], m_nColors[colorIdx][1], m_nColors[colorIdx][2]);
				graphics.drawLine(x, scanLine, x + m_nLengthTarget, scanLine);
				
				colorIdx += inc;
				if (colorIdx == m_nColors.length) {
					inc = -1;
					colorIdx--;
				} else if (colorIdx == -1) {
					inc = 1;
					colorIdx += 2;
				}
				
				scanLine++;
				
			}
			m_nCycleOffset = (m_nCycleOffset + 1) % m_nColors.length;
			break;
		}
		}

		return true;
	}
	/**
	 * Render the rail sprites
	 */
	public final boolean render(final int dx, final int dy, final Graphics graphics){
		super.render(dx, dy, graphics);

		/* Switch the host image when the rail crosses the middle of the field */
		if (super.position[0] < GameCanvas.fieldWidth / 2 && lastPosition[0] >= GameCanvas.fieldWidth / 2){
			// The image switches only on the frame where the position crosses mid-field, judged
			// against lastPosition.
			h_oChar.setStage(h_oParent.hostRightImage);
		} else if (super.position[0] >= GameCanvas.fieldWidth / 2 && lastPosition[0] < GameCanvas.fieldWidth / 2){
			h_oChar.setStage(h_oParent.hostLeftImage);
		}

		switch (h_nOrientation) {
		case 0:
		case 1: {
			// The rails are placed again here so they match h_nAxis even if it changed since the
			// last update.
			h_rail1.setBottom(h_nAxis - (m_nLengthTarget / 2));
			h_rail2.setTop(h_nAxis + (m_nLengthTarget / 2));
			break;
		}
		case 2:
		case 3: {
			h_rail1.setRight(h_nAxis - (m_nLengthTarget / 2));
			h_rail2.setLeft(h_nAxis + (m_nLengthTarget / 2));
			break;
		}}

		h_rail1.render(dx, dy, graphics);
		h_rail2.render(dx, dy, graphics);
		
		return true;
	}

	/**
	 * Get the bounds of the rail and its end caps in fixed-point
	 */
	public final long[] getBoundsFixed(){
		// x starts at the left end cap, but y is the rail's centre line, not its top. With
		// position 120, length 40 and paddleWidth 8, x is 92 and the width is 56.
		h_lPoint[0] = FixedMath.fromInt(super.position[0] - m_nLengthTarget / 2 - BounceGame.paddleWidth);
		h_lPoint[1] = FixedMath.fromInt(super.position[1]);
		h_lPoint[2] = FixedMath.fromInt(m_nLengthTarget + (BounceGame.paddleWidth << 1));
		h_lPoint[3] = FixedMath.fromInt(BounceGame.paddleHeight);

		// The same array is returned on every call and overwritten, so callers must copy it to
		// keep it.
		return h_lPoint;
	}

	/**
	 * Get the bounds of the rail and its end caps in pixels
	 */
	public final int[] getBounds(){
		h_iPoint[0] = super.position[0] - m_nLengthTarget / 2 - BounceGame.paddleWidth;
		h_iPoint[1] = super.position[1];
		h_iPoint[2] = m_nLengthTarget + (BounceGame.paddleWidth << 1);
		h_iPoint[3] = BounceGame.paddleHeight;

		// Shared buffer, overwritten on every call, like getBoundsFixed.
		return h_iPoint;
	}

	/**
	 * Same as {@link #getBounds()}
	 */
	public final int[] getHitBounds(){
		return getBounds();
	}
}
