/**
 * Swings one coordinate of the target sprite along a fixed-point sine wave: each advance rounds
 * center plus amplitude times sin(angle) to a pixel, then steps the angle by speed. Type 15 drives
 * x from angle 0; any other type drives y from 90 degrees. Setters rebuild min and max and call
 * place, and advance tells the listener about turns and center crossings.
 */
public final class Oscillator extends Effect {
   private int angle = 0;
   private int speed = 0;
   private int center;
   private int amplitude;
   private int current;
   private int lastPos = Integer.MAX_VALUE;
   /**
    * Signed pixel step of the last move; place resets it to 0, so the next advance cannot report a
    * turn.
    */
   private int delta = 0;
   private int centerPx;

   public Oscillator(Sprite parent, int type) {
      super(parent, type);
      if (type == 15) {
         this.angle = 0;
         this.center = GraphicsUtil.toFixed(this.target.position[0]);
         this.centerPx = this.target.position[0];
      } else {
         this.angle = GraphicsUtil.toFixed(90);
         this.center = GraphicsUtil.toFixed(this.target.position[1]);
         this.centerPx = this.target.position[1];
      }

      this.amplitude = 0;
      this.place();
   }

   public final boolean setProperty(int property, int value) {
      switch(property) {
      case 3:
         this.speed = GraphicsUtil.toFixed(value);
         return true;
      case 703031:
         // Center in pixels here, and in fixed point under 1022023; min and max become center plus
         // or minus amplitude, in pixels.
         this.centerPx = value;
         this.center = GraphicsUtil.toFixed(value);
         this.min = GraphicsUtil.fromFixed(this.center - this.amplitude);
         this.max = GraphicsUtil.fromFixed(this.center + this.amplitude);
         this.place();
         return true;
      case 1022021:
         // Degrees are reduced modulo 360 first, so 450 becomes 90.
         this.angle = GraphicsUtil.toFixed(value % 360);
         this.place();
         return true;
      case 1022022:
         this.amplitude = value;
         this.min = GraphicsUtil.fromFixed(this.center - this.amplitude);
         this.max = GraphicsUtil.fromFixed(this.center + this.amplitude);
         this.place();
         return true;
      case 1022023:
         this.center = value;
         this.centerPx = GraphicsUtil.fromFixed(value);
         this.min = GraphicsUtil.fromFixed(this.center - this.amplitude);
         this.max = GraphicsUtil.fromFixed(this.center + this.amplitude);
         this.place();
         return true;
      case 10220220:
         this.speed = value;
         return true;
      default:
         return super.setProperty(property, value);
      }
   }

   public final int getProperty(int property) {
      switch(property) {
      case 3:
         return GraphicsUtil.fromFixed(this.speed);
      case 703031:
         return GraphicsUtil.fromFixed(this.center);
      case 1022021:
         return GraphicsUtil.fromFixed(this.angle);
      case 1022022:
         return this.amplitude;
      case 1022023:
         return this.center;
      case 1411021:
         return this.current;
      default:
         return super.getProperty(property);
      }
   }

   public final void advance() {
      // Uses the angle before this tick's step, so the first advance after place lands where place
      // did.
      int value = GraphicsUtil.sin(GraphicsUtil.wrapAngle(this.angle));
      value = GraphicsUtil.fixedMul(this.amplitude, value);
      this.current = this.center + value;
      int pos = GraphicsUtil.roundFixed(this.current);
      this.angle += this.speed;
      // Callbacks fire only if the target still sits where this oscillator last put it.
      if (this.target.listener != null && (this.axis == 15 && this.lastPos == this.target.position[0] || this.axis == 16 && this.lastPos == this.target.position[1])) {
         // A falling move that stops or rises reports 1, and a rising move that stops or falls
         // reports 0; otherwise, passing centerPx reports 703031, so lastPos 10, center 12 and pos
         // 13 reports 703031.
         if (this.delta < 0 && pos - this.lastPos >= 0) {
            if (!this.target.listener.onBounds(this.target, this.axis, 1)) {
               // A false reply skips the write and keeps delta and lastPos, though the angle has
               // already stepped.
               return;
            }
         } else if (this.delta > 0 && pos - this.lastPos <= 0) {
            if (!this.target.listener.onBounds(this.target, this.axis, 0)) {
               return;
            }
         } else if ((this.lastPos < this.centerPx && pos >= this.centerPx || this.lastPos > this.centerPx && pos <= this.centerPx)
               && !this.target.listener.onBounds(this.target, this.axis, 703031)) {
            return;
         }
      }

      this.delta = pos - this.lastPos;
      if (this.axis == 15) {
         this.target.position[0] = pos;
      } else {
         this.target.position[1] = pos;
      }

      this.lastPos = pos;
   }

   private final void place() {
      int value = GraphicsUtil.sin(GraphicsUtil.wrapAngle(this.angle));
      value = GraphicsUtil.fixedMul(this.amplitude, value);
      this.current = this.center + value;
      int pos = GraphicsUtil.roundFixed(this.current);
      if (this.axis == 15) {
         this.target.position[0] = pos;
      } else {
         this.target.position[1] = pos;
      }

      this.lastPos = pos;
      this.delta = 0;
   }

   static {
      GraphicsUtil.init();
   }
}
