/*
 * Shows a centred box with an animated loading icon and a localized processing label. The first
 * paint draws nothing: it lays the box out from the clip size and starts a Timer whose
 * AnimationTask advances the frame every period milliseconds and repaints the screen. Later paints
 * draw the box with the current frame. The static helpers let the inner task reach the frame
 * fields, and dispose cancels the timer.
 */
package elnono.wizi.textui;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;

import elnono.wizi.core.ImageCache;
import elnono.wizi.core.LocaleBundle;
import elnono.wizi.ui.Fonts;

public final class ProgressIndicator extends Widget {
   private ImageCache images;
   private boolean showing;
   private int left;
   private int top;
   private int width;
   private int height;
   private int iconX;
   private int frameCount;
   private int frame;
   private String label;
   private int period;
   private ProgressIndicator.AnimationTask task;
   private Timer timer;

   public ProgressIndicator(int flags) {
      super();
      this.images = ImageCache.instance;
      this.showing = false;
      this.label = LocaleBundle.instance.getLabel("Common.Processing");
      this.period = 100;
      this.task = null;
      this.timer = null;
      this.frameCount = 13;
   }

   public final void dispose() {
      if (this.timer != null) {
         this.timer.cancel();
      }

      this.timer = null;
      this.task = null;
      this.images = null;
   }

   public final void paint(Graphics g) {
      if (this.showing) {
         g.setFont(Fonts.loadingFont);
         g.setColor(16711422);
         g.fillRect(this.left, this.top, this.width, this.height);
         g.setColor(0);
         g.drawRect(this.left, this.top, this.width, this.height);
         g.drawImage(ImageCache.loadLoadingFrame(this.frame), this.iconX, this.top + 10, Graphics.TOP | Graphics.LEFT);
         g.drawString(this.label, this.left + 10, this.top + this.height - 10 - Fonts.loadingFont.getHeight(), Graphics.TOP | Graphics.LEFT);
      } else {
         // first paint: lay out the box centered in the clip and start the animation
         this.width = 10 + 10 + Fonts.loadingFont.stringWidth(this.label);
         this.height = 10 + 5 + ImageCache.loadLoadingFrame(1).getHeight() + Fonts.loadingFont.getHeight() + 10;
         this.left = (g.getClipWidth() - this.width) / 2;
         this.iconX = this.left + (this.width - ImageCache.loadLoadingFrame(1).getWidth()) / 2;
         this.top = (g.getClipHeight() - this.height) / 2;
         this.frame = 1;
         this.timer = new Timer();
         this.task = new ProgressIndicator.AnimationTask();
         // The task first runs after one period and then repeats every period.
         this.timer.schedule(this.task, (long)this.period, (long)this.period);
         this.showing = true;
      }

   }

   static int nextFrame(ProgressIndicator indicator) {
      return indicator.frame++;
   }

   static int getFrame(ProgressIndicator indicator) {
      return indicator.frame;
   }

   static int getFrameCount(ProgressIndicator indicator) {
      return indicator.frameCount;
   }

   static int resetFrame(ProgressIndicator indicator, int value) {
      return indicator.frame = 1;
   }

   static void refreshView(ProgressIndicator indicator) {
      indicator.screen.repaint();
   }

   final class AnimationTask extends TimerTask {
      private final ProgressIndicator owner;

      public final void run() {
         ProgressIndicator.nextFrame(this.owner);
         // Frames run from 1 to frameCount - 1. With 13, the step after frame 12 goes back to 1,
         // so frames 1 to 12 are shown.
         if (ProgressIndicator.getFrame(this.owner) > ProgressIndicator.getFrameCount(this.owner) - 1) {
            ProgressIndicator.resetFrame(this.owner, 1);
         }

         ProgressIndicator.refreshView(this.owner);
      }

      AnimationTask() {
         super();
         this.owner = ProgressIndicator.this;
      }
   }
}
