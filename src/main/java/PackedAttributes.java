/**
 * Holds a position, a limit (zero or negative becomes Integer.MAX_VALUE) and three 2-bit fields of
 * one int. Masks 3, 12 and 48 are not shifted, so getMidBits returns 0, 4, 8 or 12.
 */
public final class PackedAttributes {
	private int lowMask = 3;
	private int midMask = 12;
	private int highMask = 48;
	private int packed;
	public int limit;
	
	int posX;
	public int posY;

	public PackedAttributes(int x, int y, int packed, int limit) {
		this.posX = x;
		this.posY = y;
		this.packed = packed;

		if (limit <= 0) {
			this.limit = Integer.MAX_VALUE;
		} else {
			this.limit = limit;
		}
	}

	public final int getLowBits() {
		return this.packed & this.lowMask;
	}

	public final int getMidBits() {
		return this.packed & this.midMask;
	}

	public final int getHighBits() {
		return this.packed & this.highMask;
	}
}
