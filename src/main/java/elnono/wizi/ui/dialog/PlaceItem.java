/*
 * Draws one place row with a 32 px place icon, the friendly name, an optional status line and a
 * badge for sharing or lock state. Setters set dirty and render rebuilds the sprite only while
 * dirty is set. setTimedStatus starts a StatusTimer thread that blanks the status after 60 s;
 * setStatusText interrupts it so its text stays. render and the timer's clearing step lock this
 * object, so they do not overlap.
 */
package elnono.wizi.ui.dialog;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import elnono.wizi.core.Log;
import elnono.wizi.core.ImageCache;
import elnono.wizi.ui.Fonts;

/**
 * Represents a place in the place list
 */
public final class PlaceItem extends Widget {

    private String iconName;
    private /*internal*/ String friendlyName;
    private /*internal*/ String name;
    /**
     * Null skips the second line in render.
     */
    private String statusText;

    /**
     * Last started timer; interrupted whenever new status text is set.
     */
    private StatusTimer timer;
	private boolean selected = false;
	/**
	 * Badge shows a closed lock only when the place is shared and this is 0.
	 */
	private int lockState;
	/**
	 * False draws the share_in badge, which takes priority over the lock badge.
	 */
	private boolean shared;

    public PlaceItem(int w, int h)
    {
        this.width = w;
        this.height = h;
    }

    /**
     * Sets temporary status text which will be cleared automatically after 1 minute
     * @param text
     */
    public final void setTimedStatus(String text)
    {
        // Each call stops the previous thread and starts its own, which clears statusText 60 s
        // after it starts.
        this.statusText = text;

        //stop previous timer
        if (this.timer != null) this.timer.interrupt();
        //start new timer, including text
        this.timer = this.new StatusTimer();
        this.timer.start();
        this.dirty = true;
    }

    /**
     * Clear status text
     */
    public final void clearStatus()
    {
        // Leaves any running timer in place.
        this.statusText = "";
        this.dirty = true;
    }

    /**
     * Sets semi-permanent status text
     * @param text
     */
    public final void setStatusText(String text)
    {
        // Prevents a pending timer from blanking this text.
        if (this.timer != null) this.timer.interrupt();
        this.statusText = text;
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

    public final void invalidate()
    {
        this.dirty = true;
        // sprite is null until the next render.
        this.sprite = null;
    }

    public final void setIconName(String value)
    {
        this.iconName = value;
        this.dirty = true;
    }

    public final String getName()
    {
        return this.name;
    }

    public final void setName(String value)
    {
        this.name = value;
        this.dirty = true;
    }

    public final String getFriendlyName()
    {
        return this.friendlyName;
    }

    public final void setFriendlyName(String value)
    {
        this.friendlyName = value;
        this.dirty = true;
    }

    public final int getLockState()
    {
    	return this.lockState;
    }
    
    public final void setLockState(int value)
    {
    	this.lockState = value;
    	this.dirty = true;
    }
    
    public final boolean isShared()
    {
    	return this.shared;
    }
    
    public final void setShared(boolean value)
    {
    	this.shared = value;
    	this.dirty = true;
    }
    
    public final synchronized void render()
    {
        if (this.dirty)
        {
            Image img = Image.createImage(this.width, this.height);
            Graphics grx = img.getGraphics();

            // Places use itemFont, so row heights computed from other fonts may not match.
            grx.setFont(Fonts.itemFont);
            //white bg
            grx.setColor(0xffffff);
            // Each redraw starts from a new white image.
            grx.fillRect(0, 0, this.width, this.height);

            grx.setColor(0x000000);
            
            if (this.selected)
            {
	            grx.setColor(0x000000);
	            grx.drawRect(0, 0, this.width - 1, this.height - 1);
            }

            grx.setColor(0x000000);

            StringBuffer label = new StringBuffer(40);
            // Only friendlyName is drawn; name is not.
            label.append(this.friendlyName);

            grx.drawString(label.toString(), 36, 2, Graphics.TOP | Graphics.LEFT);

            //show status text
            if (this.statusText != null)
                grx.drawString(this.statusText,
                        36, 2 + grx.getFont().getHeight(), Graphics.TOP | Graphics.LEFT);

            // Place icons come from getIcon32, not the avatar cache used by other items.
            grx.drawImage(ImageCache.instance.getIcon32(this.iconName),
            		2, 2, Graphics.TOP | Graphics.LEFT);

            // Examples: shared false draws share_in; shared true with lockState 0 draws
            // lockerClose; shared true with any other lockState draws no badge.
            if (!this.shared)
            {
	            grx.drawImage(ImageCache.instance.getIcon16("share_in"),
	                    18, 18, Graphics.TOP | Graphics.LEFT);
            } else if (this.lockState == 0) {
            	//show a lock icon when the lock state is 0
            	grx.drawImage(ImageCache.instance.getIcon16("lockerClose"),
	                    18, 18, Graphics.TOP | Graphics.LEFT);
            }

            this.sprite = null;
            this.sprite = new Sprite(img);
            // Cleared only after the new sprite is in place.
            this.dirty = false;
        }
    }

    /**
     * One-shot thread; an interrupt ends it without clearing.
     */
    private final class StatusTimer extends Thread
    {

		public final void run() {
			try
			{
                // Forces a redraw so the newly set text appears.
                PlaceItem.this.dirty = true;
                //1 minute
                sleep(60000);
				// Same lock as render so the clearing is not seen mid-redraw.
				synchronized (PlaceItem.this) {
					PlaceItem.this.statusText = "";
					PlaceItem.this.dirty = true;
				}
			} catch (InterruptedException ex) {
				// Interrupted by a newer status setter; text is kept.
				Log.debug("PlaceItem.StatusTimer: " + ex.getMessage());
			}
			
		}
    	
    }

}
