/**
 * Effect that moves its target towards a destination point at a set speed.
 */
public final class EaseMover extends Effect {
	/** Movement velocity per step in fixed-point {x, y}. */
	private int[] h_iTargetVelocity = new int[2];

	/** Direction towards the destination. */
	private int[] h_iDirection = new int[2];

	/** The current position in fixed-point {x, y}. */
	private int[] h_iLastWhole = new int[2];

	/** The current position in pixels {x, y}. */
	private int[] h_iLastNibble = new int[2];

	/** Destination in fixed-point {x, y}. */
	private int[] h_iOrigin = new int[2];

	/** Destination in pixels {x, y}. */
	private int[] h_iTargetPoint = new int[2];

	/** Speed in fixed-point; also the distance at which the destination is snapped to. */
	private int h_iAnchorThreshold;

	public EaseMover(Sprite target) {
		super(target, 17);
		setProperty(4, 9);
		setProperty(3, 5);

		if (this.target.xLimit == this) {
			min = this.target.position[0];
			max = this.target.position[0];
		} else {
			min = this.target.position[1];
			max = this.target.position[1];
		}

		/* Set fixed-point position. */
		h_iLastWhole[0] = GraphicsUtil.toFixed(this.target.position[0]);
		h_iLastWhole[1] = GraphicsUtil.toFixed(this.target.position[1]);

		/* Set last known sprite position */
		h_iLastNibble[0] = this.target.position[0];
		h_iLastNibble[1] = this.target.position[1];
	}

	/** {@inheritDoc} */
	public final void advance(){
		if (status == 9) {
			return;
		}

		/* Detect movement of the target from elsewhere. */
		if (target.position[0] != h_iLastNibble[0] || target.position[1] != h_iLastNibble[1]) {
			// The sprite was moved by something else, so resync the fixed-point position from it
			// and re-aim at the destination.
			h_iLastWhole[0] = GraphicsUtil.toFixed(target.position[0]);
			h_iLastWhole[1] = GraphicsUtil.toFixed(target.position[1]);
			recomputeTarget();
		}

		boolean break_ = false;

		/* Snap to the destination when close enough. */
		if (edgeMode == 9 && GraphicsUtil.magnitude(GraphicsUtil.difference(h_iLastWhole, h_iOrigin)) < h_iAnchorThreshold) {
			// Within one step of the destination, land on it exactly instead of stepping past it.
			h_iLastWhole[0] = h_iOrigin[0];
			h_iLastWhole[1] = h_iOrigin[1];
			// Zeroing the velocity makes the add below leave the position exactly on the
			// destination.
			h_iTargetVelocity[0] = 0;
			h_iTargetVelocity[1] = 0;
			break_ = true;
		}

		/* Move at target velocity. */
		h_iLastWhole[0] += h_iTargetVelocity[0];
		h_iLastWhole[1] += h_iTargetVelocity[1];
		// Rounding, rather than truncating, keeps the pixel position within half a pixel of the
		// fixed-point one.
		h_iLastNibble[0] = GraphicsUtil.roundFixed(h_iLastWhole[0]);
		h_iLastNibble[1] = GraphicsUtil.roundFixed(h_iLastWhole[1]);

		/* Check if the target point is reached. */
		if (!break_ && edgeMode == 9 && h_iLastNibble[0] == h_iTargetPoint[0] && h_iLastNibble[1] == h_iTargetPoint[1]) {
			// Arrival is judged on rounded pixels, so it can trigger while the fixed-point
			// position is still slightly off the destination.
			break_ = true;
		}

		/* Update the target sprite */
		target.position[0] = h_iLastNibble[0];
		target.position[1] = h_iLastNibble[1];

		if (break_) {
			setProperty(2, 9);
			notifyEvent(9);
		}
	}

	/** {@inheritDoc} */
	public final boolean setProperty(int command, int value){
		switch(command){
		case 3: {
			// Command 3 takes the speed in pixels and 10220220 takes it in fixed-point. Both
			// rescale the velocity along the current direction.
			h_iAnchorThreshold = GraphicsUtil.toFixed(value);
			int[] t = {h_iAnchorThreshold, h_iAnchorThreshold};
			h_iTargetVelocity = GraphicsUtil.multiplyVectors(this.h_iDirection, t);
			return true;
		}
		// One axis of the destination in fixed-point. That axis of the current position is
		// resynced from the sprite before re-aiming.
		case 10220212: h_iLastWhole[0] = GraphicsUtil.toFixed(target.position[0]); h_iOrigin[0] = value; h_iTargetPoint[0] = GraphicsUtil.roundFixed(value); recomputeTarget(); return true;
		case 10220213: h_iLastWhole[1] = GraphicsUtil.toFixed(target.position[1]); h_iOrigin[1] = value; h_iTargetPoint[1] = GraphicsUtil.roundFixed(value); recomputeTarget(); return true;
		case 10220220: {
			h_iAnchorThreshold = value;
			int[] t = {h_iAnchorThreshold, h_iAnchorThreshold};
			h_iTargetVelocity = GraphicsUtil.multiplyVectors(this.h_iDirection, t);
			return true;
		}
		// Pixel variants: the value is converted to fixed-point and forwarded to the fixed-point
		// command.
		case 201211211: setProperty(10220212, GraphicsUtil.toFixed(value)); return true;
		case 201211212: setProperty(10220213, GraphicsUtil.toFixed(value)); return true;
		default: return super.setProperty(command, value);
		}
	}

	/** {@inheritDoc} */
	public final int getProperty(int command) {
		switch(command){
		case 3: return GraphicsUtil.fromFixed(h_iAnchorThreshold);
		case 2011021: return h_iTargetVelocity[0];
		case 2011022: return h_iTargetVelocity[1];
		case 10220212: return h_iOrigin[0];
		case 10220213: return h_iOrigin[1];
		case 10220220: return h_iAnchorThreshold;
		default: return super.getProperty(command);
		}
	}

	/**
	 * Re-computes the velocity when the position or destination changes.
	 */
	private void recomputeTarget(){
		// h_iLastWhole must already hold the current position, because the direction is taken from
		// it to h_iOrigin and then scaled by the speed.
		h_iDirection = GraphicsUtil.directionBetween(h_iLastWhole, h_iOrigin);
		int[] t = {h_iAnchorThreshold, h_iAnchorThreshold};
		h_iTargetVelocity = GraphicsUtil.multiplyVectors(h_iDirection, t);
	}

}
