/*
 * Draws a text label centred at the top of a width by height box with a filled background and
 * keeps the result as a Sprite.
 */
package elnono.wizi.ui.dialog;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import elnono.wizi.ui.Fonts;

public final class LabelSprite
{
	private int				width;

	public Sprite			sprite;

	private String			text	= "";

	public int				height;

	public LabelSprite(String label, int width, int height)
	{
		this.text = label;
		this.height = height;
		this.width = width;
	}

	/**
	 * Each call builds a new Image and a new Sprite and replaces sprite, which is null until the
	 * first call; a null text leaves only the background.
	 */
	public final void buildSprite()
	{
		Image image;
		Graphics graphics;
		image = Image.createImage(width, height);
		graphics = image.getGraphics();
		graphics.setFont(Fonts.titleFont);
		// set background
		graphics.setColor(0x00ACD412);
		graphics.fillRect(0, 0, width, height);
		graphics.setColor(0x00000000);
		if(text != null)
		{
			graphics.drawString(text, width / 2, 0, Graphics.TOP | Graphics.HCENTER);
		}
		sprite = new Sprite(image);
	}
}
