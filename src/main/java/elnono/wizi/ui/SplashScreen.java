package elnono.wizi.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import elnono.wizi.core.ImageCache;
import elnono.wizi.core.LocaleBundle;
import elnono.wizi.core.Log;

public final class SplashScreen extends Canvas {

    /** Splash image */
    private Image splashImage;

    /**
     * Creates a new SplashScreen canvas.
     */
    public SplashScreen() {
        super();
		setFullScreenMode(true);
        // Load the image
        try {
            splashImage = Image.createImage("/res/splash.png");
            // Scale if really necessary
            if (getWidth() < 200) {
                // This runs only on screens narrower than 200 pixels. Height is width × image
                // height / image width: a 176-wide screen with a 200 × 100 image gives 88.
                int height = (getWidth() * splashImage.getHeight()) / splashImage.getWidth();
                splashImage = ImageCache.scaleImage(splashImage, getWidth(), height);
            }
        }
        catch (Exception e) {
            // A load or scale failure is only logged. If createImage failed, splashImage stays
            // null and paint leaves the image out.
            Log.debug("SplashScreen(): " + e.getMessage());
        }
    }

    /* (non-Javadoc)
     * @see javax.microedition.lcdui.Canvas#paint(javax.microedition.lcdui.Graphics)
     */
    protected final void paint(Graphics g) {
        // Use a small plain font
        Font f = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setFont(f);
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, getWidth(), getHeight());
        // Draw image in the center
        if (splashImage != null)
            g.drawImage(splashImage,
                    (getWidth() -  splashImage.getWidth()) / 2, 
                    (getHeight() -  splashImage.getHeight()) / 2, 
                    Graphics.LEFT | Graphics.TOP);
        g.setColor(0xBABFC2);
        String s = (new Character((char)169)).toString();
        g.drawString(s + " " + LocaleBundle.instance.getLabel("App.Company"), 
                2,
                getHeight() - 2 - f.getHeight(),
                Graphics.LEFT | Graphics.TOP);
        String website = LocaleBundle.instance.getLabel("App.WebSite");
        // The company line and the web site share the bottom row, 2 pixels in from the edges. The
        // site text is right-aligned by measuring its width with f.
        g.drawString(website, 
                getWidth() - 2 - f.stringWidth(website),
                getHeight() - 2 - f.getHeight(),
                Graphics.LEFT | Graphics.TOP);
    }
	
	/**
	 * Release non-essential resources.
	 */
	public final void release() {
        // Release components
        splashImage = null;
	}
}
