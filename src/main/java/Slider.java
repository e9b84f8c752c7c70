/**
 * Moves one coordinate of a target sprite (x when axis is 15, y otherwise) in GraphicsUtil fixed
 * point. Each advance can ramp delta by step within minStep..maxStep, adds delta to value and
 * writes the rounded value to the sprite. Reaching minLimit or maxLimit while heading toward it
 * clamps, reverses delta and fires event 1 or 0, until hitCount passes maxHits. A maxHits of 127
 * keeps that bounce going forever. After that, edgeMode 7 wraps, 9 stops and any other value drops
 * the limit. A false reply from notifyEvent ends the tick before the sprite is written.
 */
public class Slider extends Effect {

   /**
    * When non-zero, added to the magnitude of delta on every advance.
    */
   private int step;
   private int maxStep;
   private int minStep;
   private int value;
   /**
    * Integer coordinate last written; when the sprite differs, something else has moved it.
    */
   private int lastValue;
   /**
    * Fixed-point limits; min and max hold the same limits as integers.
    */
   private int minLimit;
   private int maxLimit;
   int delta;
   private int maxHits;
   /**
    * Edge hits so far; only the constructor zeroes it.
    */
   int hitCount;

   public Slider(Sprite sprite, int axis) {
      super(sprite, axis);
      this.hitCount = 0;
      this.maxHits = 127;
      this.maxStep = GraphicsUtil.FIXED_MAX;
      this.minStep = 0;
      this.setup(sprite, axis);
   }

   /**
    * Opens the limits to the full fixed range, zeroes delta, sets maxHits to 127 and reads value
    * from the sprite. step, maxStep, minStep and hitCount are kept.
    */
   public final void setup(Sprite sprite, int axis) {
      super.setup(sprite, axis);
      this.ticks = 0;
      this.delta = 0;
      this.min = Integer.MIN_VALUE;
      this.max = Integer.MAX_VALUE;
      this.minLimit = GraphicsUtil.FIXED_MIN;
      this.maxLimit = GraphicsUtil.FIXED_MAX;
      this.edgeMode = 10;
      this.maxHits = 127;
      if (axis == 15) {
         this.value = GraphicsUtil.toFixed(sprite.position[0]);
      } else {
         this.value = GraphicsUtil.toFixed(sprite.position[1]);
      }

   }

   public void advance() {
      // Does nothing while delta is zero, so a stopped slider needs a new delta before it moves
      // again.
      if (this.delta != 0 && super.target != null) {
         if (super.axis == 15) {
            // Resync value when the sprite was moved from outside since the last write.
            if (this.lastValue != super.target.position[0]) {
               this.value = GraphicsUtil.toFixed(super.target.position[0]);
            }
         } else if (this.lastValue != super.target.position[1]) {
            this.value = GraphicsUtil.toFixed(super.target.position[1]);
         }

         if (this.step != 0) {
            // The sign of delta is kept while its size grows: delta -3 with step 2 becomes -5,
            // then is clamped to -maxStep.
            if (this.delta >= 0) {
               this.delta += this.step;
               if (this.delta > this.maxStep) {
                  this.delta = this.maxStep;
               } else if (this.delta < this.minStep) {
                  this.delta = this.minStep;
               }
            } else {
               this.delta -= this.step;
               if (this.delta < 0 - this.maxStep) {
                  this.delta = 0 - this.maxStep;
               } else if (this.delta > 0 - this.minStep) {
                  this.delta = 0 - this.minStep;
               }
            }
         }

         this.value += this.delta;
         int limit;
         if (this.value <= this.minLimit && this.delta < 0) {
            if (++this.hitCount > this.maxHits && this.maxHits != 127) {
               switch (super.edgeMode) {
                  case 7:
                     limit = this.minLimit;
                     if (super.notifyEvent(7)) {
                        if (this.delta < 0) {
                           // Wrapping carries the overshoot past the opposite limit, so value
                           // minLimit-4 becomes maxLimit-4.
                           this.value = this.maxLimit + (this.value - limit);
                        }
                     } else {
                        return;
                     }
                     break;
                  case 9:
                     this.value = this.minLimit;
                     if (super.notifyEvent(9)) {
                        this.delta = 0;
                     } else {
                        return;
                     }
                     break;
                  default:
                     // The lower limit is removed, so later ticks pass freely.
                     this.minLimit = GraphicsUtil.FIXED_MIN;
                     if (!super.notifyEvent(10)) {
                        return;
                     }
               }
            } else {
               // Ordinary hit: clamp to the limit and turn delta positive.
               this.value = this.minLimit;
               this.delta = Math.abs(this.delta);
               if (!super.notifyEvent(1)) {
                  return;
               }
            }
         } else if (this.value >= this.maxLimit && this.delta > 0) {
            ++this.hitCount;
            if (this.hitCount > this.maxHits && this.maxHits != 127) {
               switch (super.edgeMode) {
                  case 7:
                     limit = this.maxLimit;
                     if (super.notifyEvent(7)) {
                        if (this.delta > 0) {
                           this.value = this.minLimit + (this.value - limit);
                        }
                     } else {
                        return;
                     }
                     break;
                  case 9:
                     this.value = this.maxLimit;
                     if (super.notifyEvent(9)) {
                        this.delta = 0;
                     } else {
                        return;
                     }
                     break;
                  default:
                     this.maxLimit = GraphicsUtil.FIXED_MAX;
                     if (!super.notifyEvent(10)) {
                        return;
                     }
               }
            } else {
               // Ordinary hit at the top: clamp and reverse.
               this.value = this.maxLimit;
               this.delta = 0 - this.delta;
               if (!super.notifyEvent(0)) {
                  return;
               }
            }
         }

         this.applyValue();
      }
   }

   /**
    * Stores the rounded integer so advance can spot outside moves.
    */
   private final void applyValue() {
      this.lastValue = GraphicsUtil.fromFixed(this.value);
      if (this.getProperty(5) == 15) {
         super.target.position[0] = this.lastValue;
      } else {
         super.target.position[1] = this.lastValue;
      }

   }

   /**
    * Property 3 reads delta as an integer and 10220220 as raw fixed point; 2212041 is the
    * fixed-point value.
    */
   public int getProperty(int property) {
      switch (property) {
         case 3:
            return GraphicsUtil.fromFixed(this.delta);
         case 2212041:
            return this.value;
         case 10220220:
            return this.delta;
         case 10220222:
            return this.maxHits;
         default:
            return super.getProperty(property);
      }
   }

   /**
    * Limits and property 3 take integers and are converted; 2212041 and 10220220 take raw fixed
    * point. Always returns true, even for properties handed on to Effect.
    */
   public boolean setProperty(int property, int newValue) {
      switch (property) {
         case 0:
            this.max = newValue;
            this.maxLimit = GraphicsUtil.toFixed(newValue);
            break;
         case 1:
            this.min = newValue;
            this.minLimit = GraphicsUtil.toFixed(newValue);
            break;
         case 3:
            this.delta = GraphicsUtil.toFixed(newValue);
            break;
         case 905071:
            this.step = newValue;
            break;
         case 905072:
            // Step bounds store sizes only; the sign comes from delta.
            this.maxStep = Math.abs(newValue);
            break;
         case 1110031:
            this.minStep = Math.abs(newValue);
            break;
         case 2212041:
            this.value = newValue;
            break;
         case 10220220:
            this.delta = newValue;
            break;
         case 10220222:
            this.maxHits = newValue;
            break;
         default:
            super.setProperty(property, newValue);
      }

      return true;
   }

   /**
    * Jumps to maxLimit when delta is positive, otherwise to minLimit (zero included), and writes
    * the result to the sprite.
    */
   public final void reset() {
      if (this.delta > 0) {
         this.value = this.maxLimit;
         this.applyValue();
      } else {
         this.value = this.minLimit;
         this.applyValue();
      }

   }
}
