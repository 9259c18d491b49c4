/*
 * Draws a plain object row: a 32 px avatar at the left and the name in gray beside it, with a
 * black border when selected. Setters set dirty, and render rebuilds the sprite only while dirty
 * is set.
 */
package elnono.wizi.ui.dialog;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import elnono.wizi.core.ImageCache;
import elnono.wizi.ui.Fonts;

/**
 * Object item
 */
public final class NamedItem extends Widget {

    private String iconName;
    private String name;
    /**
     * Not drawn, though setting it still forces a redraw.
     */
    private long itemId;
	private boolean selected = false;

    public NamedItem(int w, int h)
    {
        this.width = w;
        this.height = h;
    }

    public final long getItemId()
    {
        return this.itemId;
    }

    public final void setItemId(long value)
    {
        this.itemId = value;
        this.dirty = true;
    }

    public final void setIconName(String value)
    {
        this.iconName = value;
        this.dirty = true;
    }

    public final void setName(String value)
    {
        this.name = value;
        this.dirty = true;
    }

    public final void select()
    {
        this.selected = true;
        this.dirty = true;
    }

    public final void deselect()
    {
        this.selected = false;
        this.dirty = true;
    }

    public final void render()
    {
        if (this.dirty)
        {
            Image img = Image.createImage(this.width, this.height);
            Graphics grx = img.getGraphics();

            grx.setFont(Fonts.itemFont);
            //white bg
            grx.setColor(0xffffff);
            grx.fillRect(0, 0, this.width, this.height);

            // Names are always gray; only the border is black.
            grx.setColor(0xaaaaaa);
            
            if (this.selected)
            {
                grx.setColor(0x000000);
                grx.drawRect(0, 0, this.width - 1, this.height - 1);
                // Restores gray after the black border so the name stays gray.
                grx.setColor(0xaaaaaa);
            }

            StringBuffer label = new StringBuffer(40);
            // A null name is appended as "null".
            label.append(this.name);

            grx.drawString(label.toString(), 36, 2, Graphics.TOP | Graphics.LEFT);

            // Drawn after the text; at x = 2 it ends at 34, clear of the name at x = 36.
            grx.drawImage(ImageCache.instance.getAvatar32(this.iconName), 2, 2, Graphics.TOP | Graphics.LEFT);

            this.sprite = null;
            this.sprite = new Sprite(img);
            this.dirty = false;
        }
    }

}
