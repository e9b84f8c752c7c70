import javax.microedition.lcdui.Graphics;

/**
 * Sprite that draws a number with one animation frame per digit and an optional suffix.
 */
public final class NumberDisplay extends Sprite {
	/** Number of digits. */
	private int digitCount;

	/** Ten to the power of the digit count. */
	private int modulus;

	/** Value of the display. */
	private int value;

	/** Width of one digit including spacing. */
	private int digitWidth;

	/** Extra spacing between digits. */
	private int spacing;

	/** Cached bounds, rebuilt when null. */
	public int[] cachedBounds;

	/** Alignment: 0 left, 1 right, 2 centered. */
	private int alignment = 0;

	/** {@link SpriteAnimation} used for suffix. */
	private SpriteAnimation suffixStage;

	/** Individual {@link Sprite} for suffix position. */
	private Sprite suffixSprite;

	/** 0 draws all digits; otherwise leading zeros are skipped. */
	public int hideLeadingZeros = 0;

	/** 2 wraps the value over the digit range, anything else clamps it. */
	private int overflowMode = 2;

	/**
	 * Create new display.
	 * @param x	X render coordinate
	 * @param y	Y render coordinate
	 * @param digits	Number of digits
	 * @param stage	Animation holding the digit frames
	 */
	public NumberDisplay(int x, int y, int digits, SpriteAnimation stage){
		super(x, y);
		setStage(stage);
		this.stage.reset();
		// For 3 digits the modulus is 1000, so values 0 to 999 fit.
		modulus = GraphicsUtil.pow(10, digits);
		digitCount = digits;
		value = 0;
		this.stage.updateBounds();
		digitWidth = this.stage.getFrameBounds()[2];
		// setStage above already allocated cachedBounds through getBounds, so a new array is made
		// only if it is still null.
		if (cachedBounds == null) {
			cachedBounds = new int[4];
		}
		cachedBounds[2] = digitWidth * digits;
		cachedBounds[3] = this.stage.getFrameBounds()[3];
		setFlag(Removable, false);
	}

	/** {@inheritDoc} */
	public final void setStage(SpriteAnimation stage){
		super.setStage(stage);
		stage.updateBounds();
		digitWidth = stage.getFrameBounds()[2];

		/* Update layout information. */
		getBounds();
		// The getBounds() call above allocates cachedBounds when it is null, so these writes never
		// reach a null array.
		cachedBounds[2] = digitWidth * digitCount;
		cachedBounds[3] = stage.getFrameBounds()[3];
		setSpacing(spacing);
	}

	/**
	 * Sets the value displayed by this.
	 * @param newValue New value.
	 */
	public final void setValue(int newValue){
		// Java's % keeps the sign, so with modulus 1000, 12345 becomes 345 and -5 stays -5 until
		// the clamp below.
		if (overflowMode == 2) {
			/* Wrap into the digit range. */
			value = newValue % modulus;
		} else {
			/* Clamp to the digit range. */
			value = newValue;
			if (value >= modulus) {
				value = modulus - 1;
			}
		}

		/* Keep non-negative. */
		if (value < 0) {
			value = 0;
		}
		// Width depends on how many digits are shown, so a new value forces the layout to be
		// rebuilt.
		cachedBounds = null;
	}

	/**
	 * Sets the spacing between digits.
	 */
	public final void setSpacing(int pixels){
		cachedBounds = null;
		spacing = pixels;
		digitWidth = stage.getFrameBounds()[2];
		digitWidth += pixels;

		/* A suffix goes at the right side of the digits. */
		SpriteAnimation suffix = suffixStage;
		if (suffix != null) {
			suffixStage = suffix;
			// A fresh suffix sprite is made on every spacing change.
			suffixSprite = new Sprite(suffixStage);
			suffixSprite.setTop(getBounds()[1]);
			// cachedBounds was nulled above, and getBounds() reallocated it, so this width lands
			// in the new array.
			cachedBounds[2] = digitWidth * digitCount + suffix.getFrameBounds()[2];
		}
	}

	/** {@inheritDoc} */
	public final boolean draw(int offX, int offY, Graphics canvas){
		int x = offX;
		int div = modulus / 10;
		int remainder = value;
		int draw = 0;
		SpriteAnimation target = this.stage;

		/* Handle alignment. */
		if (alignment == 2) {
			x -= getBounds()[2] / 2;
			if (suffixStage == null) {
				x += this.stage.getFrameBounds()[2] / 2;
			}
		} else if (alignment == 1) {
			x -= getBounds()[2];
			if (suffixStage == null) {
				x += this.stage.getFrameBounds()[2] / 2;
			}
		}
		// Walks the places from highest to lowest; with modulus 1000, div runs 100, 10, 1.
		for (; div >= 1; div /= 10) {
			/* Obtain the current digit. */
			draw = remainder / div;
			remainder -= draw * div;

			/* Draw the digit. */
			if (hideLeadingZeros == 0 || div == 1 || value >= div * 10 || draw > 0) {
				// A zero is hidden only while every higher digit is also zero. For 405 in 4
				// digits, the leading 0 is skipped, but the 0 in 405 is drawn because 405 >= 100.
				target.setFrameIndex(draw);
				target.draw(canvas, x, offY);
				x += digitWidth;
			}
		}

		/* Draw the suffix, chosen by the last digit. */
		if (suffixStage != null) {
			suffixSprite.setTop(getBounds()[1]);
			// draw now holds the ones digit. 1, 2 and 3 pick frames 0 to 2, and every other digit
			// picks frame 3.
			switch (draw) {
			case 1: suffixStage.setFrameIndex(0);
			break;
			case 2: suffixStage.setFrameIndex(1);
			break;
			case 3: suffixStage.setFrameIndex(2);
			break;
			default: suffixStage.setFrameIndex(3);
			break;
			}
			// Centres the suffix vertically against the digit height.
			suffixStage.draw(canvas, x, offY - (target.getFrameBounds()[3] - suffixStage.getFrameBounds()[3]) / 2);
		}
		return true;
	}

	/** {@inheritDoc} */
	public final int[] getBounds(){
		/* Update the existing layout. */
		if (cachedBounds != null) {
			// The cached path refreshes only the position; width and height stay until the cache
			// is nulled.
			switch (alignment) {
			case 1:
				cachedBounds[0] = position[0] - cachedBounds[2];
				break;
			case 2:
				cachedBounds[0] = position[0] - cachedBounds[2] / 2;
				break;
			default:
				cachedBounds[0] = position[0] + stage.getFrameBounds()[0];
				break;
			}
			cachedBounds[1] = position[1] + stage.getFrameBounds()[1];
			return cachedBounds;
		}

		/* Allocate a new layout. */
		cachedBounds = new int[4];
		cachedBounds[0] = position[0] + stage.getFrameBounds()[0];
		cachedBounds[1] = position[1] + stage.getFrameBounds()[1];

		/* With leading zeros hidden, size to the digits actually shown. */
		int count = digitCount;
		if (hideLeadingZeros == 1) {
			int digits = 1;
			int temp = value;
			while (temp >= 10) {
				temp /= 10;
				digits++;
			}
			count = digits;
		}
		// There is no spacing after the last digit. For 3 digits 8 wide with spacing 2, digitWidth
		// is 10, so the width is 3 * 10 - 2 = 28.
		cachedBounds[2] = count * digitWidth - spacing;
		cachedBounds[3] = stage.getFrameBounds()[3];

		/* Apply alignment. */
		if (alignment == 2) {
			cachedBounds[0] = position[0] - cachedBounds[2] / 2;
		} else if (alignment == 1) {
			cachedBounds[0] = position[0] - cachedBounds[2];
		}
		return cachedBounds;
	}

	/** Sets the alignment (0 left, 1 right, 2 centered). */
	public final void setAlignment(int newAlignment){
		alignment = newAlignment;

		/* Force layout update */
		cachedBounds = null;
	}

}
