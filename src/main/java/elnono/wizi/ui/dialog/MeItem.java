/*
 * Draws the user's own row: "Me" plus location on a gray background, the avatar with a play-state
 * badge, and a second line of indicators. That line shows a location-mode icon for modes 2 and 3
 * and an eco icon when AppController reports cell mode 1. Text labels appear next to those icons
 * only when the area right of the avatar is wide enough. As in the other items, setters set dirty
 * and render rebuilds the sprite only when dirty.
 */
package elnono.wizi.ui.dialog;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import elnono.wizi.controller.AppController;
import elnono.wizi.core.ImageCache;
import elnono.wizi.core.LocaleBundle;
import elnono.wizi.ui.Fonts;

/**
 * Special item for rendering Me.
 */
public final class MeItem extends Widget {

    /**
     * render does not read this field; the eco indicator comes from AppController instead.
     */
    private byte cellMode;
    private String iconName;
    private String location;
    private byte playState;
    /**
     * Default 1 matches no case in render, so no mode icon is drawn.
     */
    private byte locationMode = 1;
	private boolean selected = false;
    
    public MeItem(int w, int h)
    {
        this.width = w;
        this.height = h;
    }

    public final void setIconName(String value)
    {
        this.iconName = value;
        this.dirty = true;
    }

    public final void setLocation(String value)
    {
        this.location = value;
        this.dirty = true;
    }

    /**
     * Gets the cell mode of this item
     * @return The cell mode
     */
    public final byte getCellMode()
    {
    	return this.cellMode;
    }
    
    /**
     * Sets the cell mode of this item.
     */
    public final void setCellMode(byte cellMode)
    {
    	this.cellMode = cellMode;
    	this.dirty = true;
    }
    
    public final void setPlayState(byte value)
    {
        this.playState = value;
        this.dirty = true;
    }

    public final byte getLocationMode()
    {
        return this.locationMode;
    }

    public final void setLocationMode(byte value)
    {
        this.locationMode = value;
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
            //bg
            grx.setColor(0xbabfc2);
            grx.fillRect(0, 0, this.width, this.height);

            grx.setColor(0x000000);
            
            if (this.selected)
            {
                grx.setColor(0x000000);
                grx.drawRect(0, 0, this.width - 1, this.height - 1);
            }

            StringBuffer label = new StringBuffer(40);
            label.append("Me");

            //append non-empty location value
            if (this.location != null && !this.location.equals(""))
            label.append(" @ ").append(this.location);
            grx.drawString(label.toString(), 36, 2, Graphics.TOP | Graphics.LEFT);

            // Drawn at (2, 2); the badge drawn next at (18, 18) overlaps its lower-right corner.
            grx.drawImage(ImageCache.instance.getAvatar32(this.iconName), 2, 2, Graphics.TOP | Graphics.LEFT);
            
            //render play state icon
            if (this.playState == 1)
            grx.drawImage(ImageCache.instance.getIcon16("play"),
                    18, 18, Graphics.TOP | Graphics.LEFT);
            else if (this.playState == 2)
            grx.drawImage(ImageCache.instance.getIcon16("pause"),
                    18, 18, Graphics.TOP | Graphics.LEFT);
            else if (this.playState == 3)
            grx.drawImage(ImageCache.instance.getIcon16("stop"),
                    18, 18, Graphics.TOP | Graphics.LEFT);

            //If enough width, show location mode and eco mode icons with labels,
            //otherwise show the icons only
            
            final int locModeLabelWidth = grx.getFont().stringWidth(LocaleBundle.instance.getLabel("Me.KeepMeAt"));
            // showAll example: width 176 leaves 140 px right of the avatar; labels of 60 and 50 px
            // plus two 18 px icons need 146, so only icons are drawn.
            final int ecoModeLabelWidth = grx.getFont().stringWidth(LocaleBundle.instance.getLabel("Me.EcoMode"));
            //total instance area width for location mode and eco mode (each have 18 pixel-wide icons)
            final int totalInstanceAreaWidth = locModeLabelWidth + ecoModeLabelWidth + 18 + 18;

            //show labels only if total instance area can fit
            final boolean showAll = (this.width - 36) >= totalInstanceAreaWidth;

            //instance for location mode
            String modeLabel = "";
            Image modeIcon = null;
	        // Mode 2 is keep-me and mode 3 is invisible; any other value leaves modeIcon null and
	        // draws nothing.
	        switch (this.locationMode)
	        {
		        case 2:
		        modeLabel = LocaleBundle.instance.getLabel("Me.KeepMeAt");
		        modeIcon = ImageCache.instance.getIcon16("location_keepme");
		        break;
		        case 3:
		        modeLabel = LocaleBundle.instance.getLabel("Me.Invisible");
		        modeIcon = ImageCache.instance.getIcon16("location_invisible");
		        break;
                default:
                break;
	        }

	        //render location mode instance
	        if (modeIcon != null)
	        grx.drawImage(modeIcon,
	                36, 2 + Fonts.itemFont.getHeight(), Graphics.TOP | Graphics.LEFT);
	        
	        // The label starts 18 px right of the icon, at x = 54.
	        if (modeIcon != null && showAll)
	        grx.drawString(modeLabel,
	                36 + 18, 2 + Fonts.itemFont.getHeight(), Graphics.TOP | Graphics.LEFT);

	        //eco mode instance icon and label
	        Image ecoIcon = null;
	        String ecoLabel = "";
	        // Checks the controller's cell mode on each redraw, so changes there appear only after
	        // something marks this item dirty.
	        if (AppController.instance.getCellMode() == 1)
	        {
	        	ecoIcon = ImageCache.instance.getIcon16("battery_add");
	        	ecoLabel = LocaleBundle.instance.getLabel("Me.EcoMode");
	        }
	        
            //render eco mode instance
            int instanceAreaHalfWidth = (this.width - 36) / 2;

	        // The eco icon starts at the middle of the area right of the avatar. With width 176,
	        // half is 70, so x = 36 + 70 + 2 = 108.
	        if (ecoIcon != null)
	        grx.drawImage(ecoIcon, 
	        	36 + instanceAreaHalfWidth + 2, 2 + Fonts.itemFont.getHeight(),
	        	Graphics.TOP | Graphics.LEFT);

	        // The label follows the 16 px icon and a 2 px gap; with width 176 it starts at x =
	        // 126.
	        if (ecoIcon != null && showAll)
	        grx.drawString(ecoLabel,
	                36 + instanceAreaHalfWidth + 2 + 16 + 2,
                    2 + Fonts.itemFont.getHeight(),
                    Graphics.TOP | Graphics.LEFT);

            // The new sprite replaces the old one; holders of the previous sprite keep its stale
            // image.
            this.sprite = null;
            this.sprite = new Sprite(img);
            this.dirty = false;
        }
    }

}
