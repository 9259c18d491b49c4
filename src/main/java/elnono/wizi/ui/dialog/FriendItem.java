/*
 * Draws one friend row into an off-screen image and wraps it as a Sprite that a list can place on
 * screen. Setters only store a value and set the inherited dirty flag; render rebuilds the image
 * only while dirty is set and then clears it, so changes show up only after the next render call.
 * A status line set through setTimedStatus is blanked by a background StatusTimer thread after 60
 * s. Both render and that blanking step lock this object, so the clearing and a redraw do not
 * interleave.
 */
package elnono.wizi.ui.dialog;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import elnono.wizi.core.Log;
import elnono.wizi.core.ImageCache;
import elnono.wizi.ui.Fonts;

/**
 * Friend item to be displayed in friend lists
 */
public final class FriendItem extends Widget {

    /**
     * Key passed to ImageCache.getAvatar32; when null, render draws no avatar.
     */
    private String iconName;
    /**
     * Forms the start of the drawn label.
     */
    private /*internal*/ String friendlyName;
    /**
     * Stored and returned only; render never draws it.
     */
    private /*internal*/ String name;
    /**
     * When null, render skips the second text line; an empty string draws nothing visible.
     */
    private String statusText;
    private String location;
    /**
     * 1, 2 and 3 pick the play, pause and stop badges; 5 and 8 draw the label gray; 8 also swaps
     * the badge for the earthHelp icon.
     */
    private byte playState;
    /**
     * Starts false, so a new item shows the location_invisible icon until this is set true.
     */
    private boolean locationVisible;
    private boolean stateVisible = true;

    /**
     * Last StatusTimer started; setTimedStatus and setStatusText interrupt it so an older timer
     * cannot blank newer text.
     */
    private StatusTimer timer;
	private boolean selected = false;
    
    /**
     * Every image render creates uses this fixed size.
     */
    public FriendItem(int w, int h)
    {
        this.width = w;
        this.height = h;
    }

    public final String getIconName()
    {
        return this.iconName;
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

    public final void setLocation(String value)
    {
        this.location = value;
        this.dirty = true;
    }

    public final void setPlayState(byte value)
    {
        this.playState = value;
        this.dirty = true;
    }

    public final boolean isLocationVisible()
    {
        return this.locationVisible;
    }

    public final void setLocationVisible(boolean value)
    {
        this.locationVisible = value;
        this.dirty = true;
    }

    public final boolean isStateVisible()
    {
        return this.stateVisible;
    }

    public final void setStateVisible(boolean value)
    {
        this.stateVisible = value;
        this.dirty = true;
    }

    /**
     * Set temporary status which will be cleared after 1 minute
     * @param text Status text to be set
     */
    public final void setTimedStatus(String text)
    {
        // Each call stops the previous thread and starts its own, which blanks statusText 60 s
        // after it starts.
        this.statusText = text;

        //stop previous timer
        if (this.timer != null) this.timer.interrupt();
        //start new timer, including text
        this.timer = this.new StatusTimer();
        this.timer.start();
        this.dirty = true;
    }

    public final void clearStatus()
    {
        // Blanks the text but leaves any running timer alone.
        this.statusText = "";
        this.dirty = true;
    }

    public final void setStatusText(String text)
    {
        // Stopping the pending timer keeps this text on screen instead of having it blanked within
        // the next minute.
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
        // Until the next render, sprite is null, so callers must render before drawing.
        this.sprite = null;
    }

    public final synchronized void render()
    {
        if (this.dirty)
        {
            // A fresh image is built on each redraw; nothing from the previous sprite is reused.
            Image img = Image.createImage(this.width, this.height);
            Graphics grx = img.getGraphics();

            grx.setFont(Fonts.itemFont);
            //white bg
            grx.setColor(0xffffff);
            grx.fillRect(0, 0, this.width, this.height);

            grx.setColor(0x000000);
            
            if (this.selected)
            {
                grx.setColor(0x000000);
                // The border is drawn at width-1 and height-1 so it stays inside the image.
                grx.drawRect(0, 0, this.width - 1, this.height - 1);
            }

            //gray friendly name for play states 5 and 8
            if (this.playState == 5 || this.playState == 8)
                grx.setColor(0xaaaaaa);
            else
                grx.setColor(0x000000);

            StringBuffer label = new StringBuffer(40);
            // StringBuffer.append writes "null" when friendlyName is null.
            label.append(this.friendlyName);

            //append non-empty location value
            if (this.location != null && !this.location.equals(""))
            label.append(" @ ").append(this.location);
            // x = 36 leaves room for the 32 px avatar drawn at x = 2 plus a 2 px gap.
            grx.drawString(label.toString(), 36, 2, Graphics.TOP | Graphics.LEFT);

            //show status text
            if (this.statusText != null)
                grx.drawString(this.statusText, 36, 2 + grx.getFont().getHeight(), Graphics.TOP | Graphics.LEFT);

            if (this.iconName != null)
                grx.drawImage(ImageCache.instance.getAvatar32(this.iconName), 2, 2, Graphics.TOP | Graphics.LEFT);
            
            // The 16 px badge at (18, 18) covers the avatar's lower-right corner: avatar spans 2
            // to 34, badge spans 18 to 34. When the state is hidden or playState is 8, earthHelp
            // is drawn instead; other values such as 0 or 4 draw no badge.
            if (this.stateVisible && this.playState != 8)
            {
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
            } else {
            	grx.drawImage(ImageCache.instance.getIcon16("earthHelp"),
	                    18, 18, Graphics.TOP | Graphics.LEFT);
            }

            //if location-invisible, render location_invisible icon at upper right
            if (!this.locationVisible)
            grx.drawImage(ImageCache.instance.getIcon16("location_invisible"),
                    this.width - 2 - 16, 2, Graphics.TOP | Graphics.LEFT);
            
            this.sprite = null;
            this.sprite = new Sprite(img);
            // Cleared last so a later setter call starts another redraw.
            this.dirty = false;
        }
    }

    /**
     * Runs once per setTimedStatus call; interrupting it ends it without touching the text.
     */
    private final class StatusTimer extends Thread
    {

		public final void run() {
			try
			{
                // Forces a redraw so the text set just before start appears.
                FriendItem.this.dirty = true;
                //1 minute
                sleep(60000);
				// Takes the same lock as render so the blanking is not applied mid-redraw.
				synchronized (FriendItem.this) {
					FriendItem.this.statusText = "";
					FriendItem.this.dirty = true;
				}
			} catch (InterruptedException ex) {
				// Reached when a newer setter interrupted the wait; the text it set is left in
				// place.
				Log.debug("FriendItem.StatusTimer: " + ex.getMessage());
			}
			
		}
    	
    }

}
