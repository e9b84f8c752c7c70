/*
 * Simulates a ball in fixed-point coordinates. Each canUpdate call either pins the ball to the
 * RailSlider it is attached to, or applies drag on x and gravity on y to the velocity held in a
 * Config2 and then advances it by one Config2.step. move sweeps the ball's travel box against the
 * colliders of the grid rows it spans. It advances to the earliest impact, handles every collider
 * hit at that same time, and recurses with the time left. When the sweep finds nothing, the ball
 * moves freely, paddles are checked, the left, right and top edges reflect it, and leaving the
 * field is reported to BounceGame.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Agent extends Sprite {

   /**
    * Fixed-point centre at the start of the latest move call.
    */
   private long lastX;
   private long lastY;
   /**
    * Fixed-point centre that the simulation works on; the integer position array is rounded from
    * these after each free step.
    */
   private long posX;
   private long posY;
   /**
    * Counts collisions in mode 1, and the ball is destroyed when it reaches 5; attachTo decrements
    * it.
    */
   private int bounces;
   /**
    * Velocity pair read with get() and written with set(); it is also handed each new position
    * through track.
    */
   private Config2 velocity;
   /**
    * Half of BounceGame.bonusWidth in fixed point, used by the swept box and the wall clamps.
    */
   private long radius;
   /**
    * Taken off the magnitude of vx each free update until vx reaches zero.
    */
   public long accelX;
   /**
    * Added to vy each free update; only the downward value is capped, at BounceGame.speedLimit.
    */
   public long accelY;
   private BounceGame world;
   /**
    * Colliders whose time of impact ties with the earliest one in the current sweep; rebuilt on
    * every sweep.
    */
   private Vector contacts;
   private RailSlider anchor;
   /**
    * Horizontal pixel offset from the anchor's x, kept within half of the anchor's padded width.
    */
   private int offsetX;
   /**
    * Outlined circle kept apart from the animation given to super; clearHits resets its arc.
    */
   private SpriteAnimation shape;
   /**
    * Mode 0 bounces off every collider hit. Mode 1 bounces only off colliders whose target has
    * timers[2] equal to 18, and it counts bounces.
    */
   private int mode = 0;
   public int flag = 0;
   /**
    * Time passed to velocity.advance at the start of the next canUpdate, then cleared.
    */
   private long pendingTime;

   public Agent(BounceGame game, SpriteAnimation shape) {
      super(shape);
      this.accelX = BounceGame.minSpeed;
      this.accelY = BounceGame.paddleHitAccelY;
      this.world = game;
      this.velocity = new Config2(0, 0);
      this.contacts = new Vector();
      this.bounces = 0;
      // Integer radius in pixels. The arc fills a box of 2*radius-1 starting at -radius, so radius
      // 5 gives a 9-pixel box from -5 to 3.
      int radius = BounceGame.bonusWidth / 2;
      this.radius = FixedMath.fromInt(radius);
      Arc arc;
      (arc = new Arc(-radius, -radius, (radius << 1) - 1, (radius << 1) - 1, 0, 360)).setColor(new int[]{21, 58, 91});
      arc.filled = false;
      arc.setLineWidth(6);
      arc.setOutlineColor(new int[]{8, 22, 74});
      this.velocity.set(this.posX, this.posY);
      this.shape = new SpriteAnimation(arc);
      timers[2] = 0;
   }

   public final void setPendingTime(long time) {
      this.pendingTime = time;
   }

   public final void setMode(int type) {
      this.mode = type;
   }

   public final int getMode() {
      return this.mode;
   }

   public final boolean draw(int x, int y, Graphics graphics) {
      return super.draw(x, y, graphics);
   }

   /**
    * Pins the ball to anchor: flag 512 makes canUpdate follow the anchor instead of simulating,
    * and the bounce count drops by one.
    */
   public final void attachTo(RailSlider anchor) {
      this.setFlag(512, true);
      this.anchor = anchor;
      this.offsetX = this.position[0] - anchor.position[0];
      --this.bounces;
      // Clamp so the ball stays over the anchor; with a padded width of 40 the offset is kept
      // within -20..20.
      if (this.offsetX < 0 - anchor.getPaddedWidth() / 2) {
         this.offsetX = 0 - anchor.getPaddedWidth() / 2;
      } else if (this.offsetX > anchor.getPaddedWidth() / 2) {
         this.offsetX = anchor.getPaddedWidth() / 2;
      }

   }

   /**
    * Sets only the fixed-point centre; the integer position array catches up after the next free
    * step.
    */
   public final void setPosition(long longX, long longY) {
      this.posX = longX;
      this.posY = longY;
   }

   /**
    * Runs one frame and always returns true.
    */
   public final boolean canUpdate() {
      if (this.pendingTime > 0L) {
         this.velocity.advance(this.pendingTime);
         this.pendingTime = 0L;
      }

      // While attached, follow the anchor's x plus the offset and sit the ball's bottom on the
      // anchor's top edge. The fixed-point centre is then re-derived so that a later free step
      // starts from here.
      if (this.hasFlag(512)) {
         this.position[0] = this.anchor.position[0] + this.offsetX;
         this.setBottom(this.anchor.getBounds()[1]);
         this.posX = FixedMath.fromInt(this.position[0]);
         this.posY = FixedMath.fromInt(this.position[1]);
      } else {
         long[] v = this.velocity.get();

         // Drag pulls vx toward zero without crossing it: vx 3 with accelX 5 becomes 0, not -2.
         if (v[0] > 0L) {
            v[0] -= this.accelX;
            if (v[0] < 0L) {
               v[0] = 0L;
            }
         } else {
            v[0] += this.accelX;
            if (v[0] > 0L) {
               v[0] = 0L;
            }
         }

         v[1] += this.accelY;
         if (v[1] > BounceGame.speedLimit) {
            v[1] = BounceGame.speedLimit;
         }

         this.velocity.set(v[0], v[1]);
         // move can recurse and can call onBallDestroyed or onBallLost before the positions are
         // copied back below.
         this.move(Config2.step);
         this.position[0] = (int)FixedMath.toInt(this.posX);
         this.position[1] = (int)FixedMath.toInt(this.posY);
         this.velocity.track(this.posX, this.posY);

      }

      return true;
   }

   /**
    * Debug text of the fixed-point position and velocity.
    */
   public final String toString() {
      return "x=" + FixedMath.format(this.posX) + ", y=" + FixedMath.format(this.posY) + "  vx=" + FixedMath.format(this.velocity.get()[0]) + ", vy=" + FixedMath.format(this.velocity.get()[1]);
   }

   /**
    * Moves the ball over time. Colliders are tested only when the swept box meets the world
    * bounds; otherwise the ball falls through to the free move.
    */
   private final void move(long time) {
      long[] v = this.velocity.get();
      this.lastX = this.posX;
      this.lastY = this.posY;
      long nextX = this.posX + FixedMath.mul(v[0], time);
      long nextY = this.posY + FixedMath.mul(v[1], time);
      // Each bound takes the extreme of the start and end circles, padded by Config2.step. For
      // example, lastX 10, nextX 14 and radius 2 give minX 8-step and maxX 16+step.
      long minX = this.lastX - this.radius < nextX - this.radius ? this.lastX - this.radius - Config2.step : nextX - this.radius - Config2.step;
      long minY = this.lastY - this.radius < nextY - this.radius ? this.lastY - this.radius - Config2.step : nextY - this.radius - Config2.step;
      long maxX = this.lastX + this.radius > nextX + this.radius ? this.lastX + this.radius + Config2.step : nextX + this.radius + Config2.step;
      long maxY = this.lastY + this.radius > nextY + this.radius ? this.lastY + this.radius + Config2.step : nextY + this.radius + Config2.step;
      if (maxY >= this.world.boundsTop && minY <= this.world.boundsBottom && maxX >= this.world.boundsLeft && minX <= this.world.boundsRight) {
         long firstTime = Long.MAX_VALUE;
         Collidable first = null;
         int row;
         // The row range is clamped to 0..gridRows-1, so a box partly off the grid still indexes
         // only valid rows.
         int firstRow = (row = BounceGame.rowFromY(minY)) > 0 ? row : 0;
         int lastRow = (row = BounceGame.rowFromY(maxY)) < BounceGame.gridRows - 1 ? row : BounceGame.gridRows - 1;
         Vector rowLists = this.world.getRowColliders();
         this.contacts.removeAllElements();

         for (int current = firstRow; current <= lastRow; current++) {
            Enumeration candidates = ((Vector)rowLists.elementAt(current)).elements();

            while (candidates.hasMoreElements()) {
               Collidable target;
               long[] box = (target = (Collidable)candidates.nextElement()).getBox();
               if (overlaps(minX, minY, maxX - minX, maxY - minY, box[0], box[1], box[2], box[3])) {
                  long hitTime;
                  // A negative time means no hit within time. A strictly earlier hit replaces the
                  // tie list; an equal one joins it.
                  if ((hitTime = target.timeOfImpact(this.posX, this.posY, this.radius, this.velocity, time)) >= 0L && hitTime < firstTime) {
                     firstTime = hitTime;
                     first = target;
                     this.contacts.removeAllElements();
                     this.contacts.addElement(target);
                     continue;
                  }

                  if (hitTime >= 0L && hitTime == firstTime) {
                     this.contacts.addElement(target);
                  }
               }
            }
         }

         if (first != null) {
            // Advance to the impact point using v, the velocity read before any bounce.
            this.posX += FixedMath.mul(v[0], firstTime);
            this.posY += FixedMath.mul(v[1], firstTime);

            Enumeration hits = this.contacts.elements();

            while (hits.hasMoreElements()) {
               Collidable target = (Collidable)hits.nextElement();
               if (this.mode == 0 || ((Sprite)target.target).timers[2] == 18) {
                  target.bounce(this.velocity);
               }

               this.world.onBallCollision(this, target);
               if (this.mode == 1) {
                  ++this.bounces;
                  // Once the ball is destroyed, return without finishing the move.
                  if (this.bounces >= 5) {
                     this.world.onBallDestroyed(this);
                     return;
                  }
               }
            }

            // Spend the rest of time with the post-bounce velocity; each recursion handles one
            // impact time.
            this.move(time - firstTime);
            return;
         }
      }

      // No sweep hit: make the full free move, then check paddles, then clamp to the walls.
      this.posX += FixedMath.mul(v[0], time);
      this.posY += FixedMath.mul(v[1], time);
      this.resolveCollisions();
      // The side walls keep the centre within radius..fieldWidth-radius and negate vx.
      if (this.posX < this.radius) {
         this.posX = this.radius;
         this.velocity.set(0L - this.velocity.get()[0], this.velocity.get()[1]);
      } else if (this.posX > FixedMath.fromInt(GameCanvas.fieldWidth) - this.radius) {
         this.posX = FixedMath.fromInt(GameCanvas.fieldWidth) - this.radius;
         this.velocity.set(0L - this.velocity.get()[0], this.velocity.get()[1]);
      }

      if (this.posY < this.radius) {
         this.posY = this.radius;
         // The top wall negates vy and adds a random jitter below step/10 to both components, with
         // opposite signs picked at random, so repeated vertical bounces vary.
         int jitter = GraphicsUtil.random((int)Config2.step / 10);
         if (GraphicsUtil.random(2) > 0) {
            this.velocity.set(this.velocity.get()[0] + jitter, 0L - this.velocity.get()[1] - jitter);
         } else {
            this.velocity.set(this.velocity.get()[0] - jitter, 0L - this.velocity.get()[1] + jitter);
         }
      }

      // Bounds and bottom come from the integer position array, which canUpdate only refreshes
      // after move returns.
      if (getBounds()[1] > GameCanvas.fieldHeight || getBottom() < 0) {
         this.world.onBallLost(this);
      }
   }

   /**
    * Handles at most one paddle per call. The first paddle processed snaps the ball to the side of
    * the paddle given by its orientation, notifies BounceGame and returns.
    */
   public final void resolveCollisions() {
      Enumeration paddles = this.world.getPaddles().elements();

      while (paddles.hasMoreElements()) {
         RailSlider paddle;
         long[] box = (paddle = (RailSlider)paddles.nextElement()).getBoundsFixed();
         boolean touching = paddle.getLength() > 0 && overlaps(this.posX - this.radius, this.posY - this.radius, this.radius << 1, this.radius << 1, box[0], box[1], box[2], box[3]);
         // with game mode 2 every paddle is handled, touching or not
         if (!touching && this.world.getState() != 2) {
            continue;
         }

         long pivotX = 0L;
         long pivotY = 0L;
         // Orientation 0 puts the ball right of the box, 1 left, 2 below and 3 above. The pivot
         // lies maxSpeed behind the ball on that axis and level with the paddle centre on the
         // other axis.
         switch (paddle.getOrientation()) {
            case 0:
               this.posX = box[0] + box[2] + this.radius;
               pivotX = this.posX - BounceGame.maxSpeed;
               pivotY = FixedMath.fromInt(paddle.position[1]);
               break;
            case 1:
               this.posX = box[0] - this.radius;
               pivotX = this.posX + BounceGame.maxSpeed;
               pivotY = FixedMath.fromInt(paddle.position[1]);
               break;
            case 2:
               this.posY = box[1] + box[3] + this.radius;
               pivotX = FixedMath.fromInt(paddle.position[0]);
               pivotY = this.posY - BounceGame.maxSpeed;
               break;
            case 3:
               this.posY = box[1] - this.radius;
               pivotX = FixedMath.fromInt(paddle.position[0]);
               pivotY = this.posY + BounceGame.maxSpeed;
               break;
            default:
               break;
         }

         this.world.onPaddleHit(this, paddle);
         // With no bricks left the ball stops and is handed back through onBallReleased.
         if (this.world.getBricksLeft() == 0) {
            this.velocity.set(0L, 0L);
            this.world.onBallReleased(this, paddle);
            return;
         }

         if (this.mode == 1) {
            ++this.bounces;
            if (this.bounces >= 5) {
               this.world.onBallDestroyed(this);
               return;
            }
         }

         // bounce away from a pivot point behind the paddle
         long dx = this.posX - pivotX;
         long dy = this.posY - pivotY;
         // Normalise the pivot-to-ball vector and scale it to hardBrickBounce, so where the ball
         // meets the paddle sets the exit angle. For example, dx 3 and dy -4 give length 5 and
         // direction (0.6, -0.8).
         long length = FixedMath.sqrt(FixedMath.mul(dx, dx) + FixedMath.mul(dy, dy));
         long dirX = FixedMath.div(dx, length);
         long dirY = FixedMath.div(dy, length);
         this.velocity.set(FixedMath.mul(dirX, BounceGame.hardBrickBounce), FixedMath.mul(dirY, BounceGame.hardBrickBounce));
         return;
      }
   }

   /**
    * Zeroes every cell of the outline arc's hits table.
    */
   public final void clearHits() {
      Arc arc = (Arc)this.shape.getFrame(0);

      for (int row = 0; row < arc.hits.length; ++row) {
         for (int column = 0; column < arc.hits[row].length; ++column) {
            arc.hits[row][column] = 0;
         }
      }

   }

   /**
    * Inclusive box test: boxes that only touch at an edge count as overlapping.
    */
   private static boolean overlaps(long x, long y, long width, long height, long otherX, long otherY, long otherWidth, long otherHeight) {
      return otherX + otherWidth >= x && otherX <= x + width && otherY + otherHeight >= y && otherY <= y + height;
   }
}
