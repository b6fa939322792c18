/*
 * A timer task that steps a Sprite one frame per run, forward or backward as chosen at
 * construction. It does so only while setRunning(true) is in effect, and it starts stopped.
 */
package unnamed;

import java.util.TimerTask;

import javax.microedition.lcdui.game.Sprite;

final class SpriteAnimator extends TimerTask {

   private Sprite sprite;
   private boolean running = false;
   private boolean forward = true;

   public SpriteAnimator(Sprite sprite, boolean playForward) {
      this.sprite = sprite;
      this.forward = playForward;
   }

   public final void run() {
      if(!this.running) {
         return;
      }

      if(this.forward) {
         this.sprite.nextFrame();
      } else {
         this.sprite.prevFrame();
      }
   }

   public final void setRunning(boolean running) {
      this.running = running;
   }
}
