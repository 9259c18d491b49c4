/*
 * Builds a bordered white box sized to the localized processing message and adds it, together with
 * an animated eyes sprite sheet, to the caller's LayerManager. advanceFrame steps the eyes one
 * frame per call. dispose only drops this object's reference; both sprites stay in the
 * LayerManager.
 */
package elnono.wizi.ui.dialog;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;

import elnono.wizi.core.Log;
import elnono.wizi.core.LocaleBundle;
import elnono.wizi.ui.Fonts;

/**
 * Loading animation
 */
public final class LoadingAnim
{

    public /*internal*/ int height;
    public /*internal*/ int width;

    private String message = LocaleBundle.instance.getLabel("Common.Processing");
	private LayerManager layers;
	private Sprite eyes;
    
    public LoadingAnim(LayerManager parentLayers)
    {
        this.layers = parentLayers;
        try
        {
        	//initialize anim spritesheet - 37x19
            this.eyes = new Sprite(Image.createImage("/res/eyes.png"), 37, 19);

            // Example: a message 80 px wide gives a box 100 px wide; with a 14 px font the height
            // is 25 + 14 + 10 = 49, the top 25 px holding the 19 px eyes placed at y = 5.
            this.width = 10 + Fonts.loadingFont.stringWidth(this.message) + 10;
            this.height = 25 + Fonts.loadingFont.getHeight() + 10;

            Image img = Image.createImage(this.width, this.height);
            Graphics grx = img.getGraphics();

            grx.setFont(Fonts.loadingFont);
            grx.setColor(0xffffff);
            grx.fillRect(0, 0, this.width, this.height);

            grx.setColor(0x000000);
            grx.drawRect(0, 0, this.width - 1, this.height - 1);

            grx.drawString(this.message, 10,
                    this.height - 10 - Fonts.loadingFont.getHeight(),
                    Graphics.TOP | Graphics.LEFT);

            Sprite loadingBox = new Sprite(img);

            this.layers.append(loadingBox);
            // append puts the box last and insert at index 0 puts the eyes first, so the eyes draw
            // on top of the box. They are then centered: width / 2 - 18 for a 37 px frame.
            this.layers.insert(this.eyes, 0);

            //position the eye in top-center
            this.eyes.setPosition(this.width / 2 - 18, 5);
        }
        catch (Exception ex)
        {
            // If loading fails, eyes may stay null; advanceFrame checks for that.
            if (Log.logLevel == 1)
            ex.printStackTrace();

            Log.debug("LoadingAnim: " + ex.getMessage());
        }
    }

    public final void dispose()
    {
    	this.eyes = null;
    }
    
    public final void advanceFrame()
    {
    	// Skipped after dispose or a failed load.
    	if (this.eyes != null)
    	this.eyes.nextFrame();
    }
}
