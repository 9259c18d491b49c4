package elnono.wizi.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;

import elnono.wizi.ui.dialog.LoadingAnim;

/**
 * Canvas that runs the loading animation in its own thread.
 */
public final class LoadingCanvas extends GameCanvas implements Runnable {
    /** The animation drawn on the layers */
    private LoadingAnim animation;
    /** Whether the repaint loop keeps running */
    private volatile boolean running = false;
    /** The associated layer manager */
    private LayerManager layers;

    /**
     * Creates the canvas and starts the animation thread.
     */
    public LoadingCanvas() {
        // Passing true suppresses the game-key events in the normal key callbacks.
        super(true);
        setFullScreenMode(true);
        // Create a LayerManager
        layers = new LayerManager();
        // Create the animation
        animation = new LoadingAnim(layers);
        // Set view window
        layers.setViewWindow(0, 0, animation.width, animation.height);
        // Start running
        running = true;
        // Create and start thread
        new Thread(this).start();
    }

    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    public final void run() {
        // Access graphics
        Graphics g = null;
        // Start running
        while (running) {
            try {
                // Advance the animation
                animation.advanceFrame();
                // Repaint the Canvas using the managed Layers
                g = getGraphics();
                // Centered horizontally, with the bottom of the animation at mid-screen. For a
                // 240×320 screen and a 40×40 animation, it is drawn at (100, 120).
                layers.paint(g, getWidth() / 2 - animation.width / 2, getHeight() / 2 - animation.height);
                flushGraphics();
                // Sleep a while
                Thread.sleep(120);
            }
            catch (InterruptedException e) {
                // An interrupt only prints the trace, and the loop keeps going while running is
                // true.
                e.printStackTrace();
            }
        }
        // This is reached after stop() clears running. The flag is checked only between frames, so
        // disposal can lag by up to one 120 ms sleep.
        animation.dispose();
        animation = null;
    }

    /**
     * Stops the animation loop.
     */
    public final void stop() {
        running = false;
    }
}
