package elnono.wizi.ui;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import elnono.wizi.controller.AppController;
import elnono.wizi.core.ImageCache;
import elnono.wizi.core.LocaleBundle;
import elnono.wizi.core.Log;

/**
 * Shows the splash with a thank-you line, then leaves the app through flowAction(6) once the
 * 2-second delay after showNotify has passed.
 */
public final class ShutdownScreen extends Canvas {

    /** Splash image */
    private Image splashImage;
    /** Internal shutdown timer */
    private Timer timer;
    /** Delay in milliseconds */
    private int delayMillis; 
    
    /**
     * Creates a new ShutdownScreen.
     */
    public ShutdownScreen(int delay) {
        super();
		setFullScreenMode(true);
        // Create the reference timer
        timer = new Timer();
        // Load the image
        try {
            splashImage = Image.createImage("/res/splash.png");
            // Scale if really necessary
            if (getWidth() < 200) {
                // Same scaling as SplashScreen: a 176-wide screen with a 200 × 100 image gives a
                // height of 88.
                int height = (getWidth() * splashImage.getHeight()) / splashImage.getWidth();
                splashImage = ImageCache.scaleImage(splashImage, getWidth(), height);
            }
        }
        catch (Exception e) {
            // On failure splashImage may be null or unscaled, and the timer still runs.
            Log.debug("ShutdownScreenSTD(): " + e.getMessage());
        }
        // Set exit timer to 2 seconds
        delayMillis = 2000;
    }

    /* (non-Javadoc)
     * @see javax.microedition.lcdui.Canvas#paint(javax.microedition.lcdui.Graphics)
     */
    protected final void paint(Graphics g) {
        // Use a small plain font
        Font f = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setFont(f);
        g.setColor(0xffffff);
        g.fillRect(0, 0, getWidth(), getHeight());
        // Draw image in the center
        if (splashImage != null)
            g.drawImage(splashImage,
                    (getWidth() -  splashImage.getWidth()) / 2, 
                    (getHeight() -  splashImage.getHeight()) / 2, 
                    Graphics.LEFT | Graphics.TOP);
        g.setColor(0x000000);
        String s = LocaleBundle.instance.getLabel("Common.Label.ThankYou");
        g.drawString(s, 
                (getWidth() / 2) - (f.stringWidth(s) / 2),
                getHeight() - 2 - f.getHeight() - 10,
                Graphics.LEFT | Graphics.TOP);
    }
    
    /* (non-Javadoc)
     * @see javax.microedition.lcdui.Canvas#showNotify()
     */
    protected final void showNotify() {
        // Start the timer
        if (delayMillis > 0) {
            // The task is scheduled once: clearing delayMillis makes a later showNotify
            // schedule nothing.
            if (timer != null) {
                timer.schedule(new ShutdownTask(this), delayMillis);
                delayMillis = 0;
            }
        }
    }
    
    /**
     * This timer task triggers the app exit.
     */
    final class ShutdownTask extends TimerTask {
        
        /** The associated screen */
        private final ShutdownScreen screen;
        
        /**
         * Creates a new TimerTask.
         * @param screen
         */
        ShutdownTask(ShutdownScreen screen) {
            super();
            // Remember the associated screen
            this.screen = screen;
        }
        
        /**
         * This method is called by the timer when the configured
         * exit interval elapsed.
         */
        public final void run() {
            // Free timer
            screen.timer = null;
            // Exit
            AppController.instance.flowAction(6);
        }
    }
}
