/*
 * Draws the gray status strip: a status line, a "GPS" label, a location-mode icon at the right and
 * five signal bars. Primary text is shown in preference to secondary text. Each text setter
 * restarts a 4 s StatusTimer that blanks primary text, after which secondary text shows again.
 * render and the timer's clearing both lock this object.
 */
package elnono.wizi.ui.dialog;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import elnono.wizi.core.Log;
import elnono.wizi.core.ImageCache;
import elnono.wizi.ui.Fonts;

public final class StatusBar {

    public /*internal*/ Sprite sprite;
    public /*internal*/ boolean dirty = true;

    /**
     * An empty string counts as unset, letting render fall back to secondaryText.
     */
    private String primaryText = "";
    private String secondaryText = "";
    public /*internal*/ int height;
    private int width;
    /**
     * Five values; each is drawn as a bar twice its value in pixels. render reads indices 0 to 4,
     * so the array needs at least five entries.
     */
    private byte[] signalBars = {1, 1, 1, 1, 1};
    /**
     * 1 is actual, 2 keep-me, 3 invisible; other values draw no icon.
     */
    private byte locationMode = 1;
    private StatusTimer timer;

    public StatusBar(int w, int h)
    {
        this.height = h;
        this.width = w;
    }

    public final void setPrimaryText(String s)
    {
        this.primaryText = s;
        this.dirty = true;
        //restart timer
        this.restartTimer();
    }

    public final void setSecondaryText(String s)
    {
        this.secondaryText = s;
        this.dirty = true;
        
        //restart timer
        this.restartTimer();
    }

    public final void setLocationMode(byte value)
    {
        this.locationMode = value;
        this.dirty = true;
    }

    public final void setSignalBars(byte[] bars)
    {
        // Keeps the caller's array itself, so later changes to it show on the next redraw once
        // dirty is set.
        this.signalBars = bars;
        this.dirty = true;
    }

    /**
     * Both setters call this. Setting secondary text also schedules primary text to be blanked 4 s
     * later. Each call stops the previous thread and starts a separate one.
     */
    private void restartTimer()
    {
    	//only secondary text should stick
        //start a 4-sec timer for primary label
        if (this.timer != null) this.timer.interrupt();
        // A new thread per call; the previous one was interrupted and will not clear anything.
        this.timer = this.new StatusTimer();
        this.timer.start();
    }

    /**
     * Synchronized with the timer's clearing of primaryText.
     */
    public final synchronized void render()
    {
        if (this.dirty)
        {
            Image img = Image.createImage(this.width, this.height);
            Graphics grx = img.getGraphics();

            grx.setFont(Fonts.statusFont);
            //light gray
            grx.setColor(0xaaaaaa);
            grx.fillRect(0, 0, this.width, this.height);
            grx.setColor(0x000000);

            //draw location mode icon at right
            Image modeIcon = null;
            // Any value besides 1, 2 and 3 leaves modeIcon null.
            switch (this.locationMode) {
                case 1:
                modeIcon = ImageCache.instance.getIcon16("location_actual");
                break;
                case 2:
                modeIcon = ImageCache.instance.getIcon16("location_keepme");
                break;
                case 3:
                modeIcon = ImageCache.instance.getIcon16("location_invisible");
                break;
            }

            // The icon takes the rightmost 16 px, one pixel in from the edge, centered vertically.
            if (modeIcon != null)
            grx.drawImage(modeIcon,
                    this.width - 1 - 16, this.height / 2,
                    Graphics.VCENTER | Graphics.LEFT);

            //render status text
            int textY = (this.height / 2) - (grx.getFont().getHeight() / 2);
            
            // Primary text wins when non-empty; otherwise secondary text is shown.
            if (this.primaryText != null && !this.primaryText.equals(""))
                grx.drawString(this.primaryText, 1, textY, Graphics.TOP | Graphics.LEFT);
            else if (this.secondaryText != null && !this.secondaryText.equals(""))
                grx.drawString(this.secondaryText, 1, textY, Graphics.TOP | Graphics.LEFT);

            // Placed 10 px left of the icon. Example: width 176 and a 24 px label give x = 176 - 1
            // - 16 - 10 - 1 - 24 = 124.
            String locLabel = "GPS";

            //render GPS label at left of location mode icon
            grx.drawString(locLabel,
                    this.width - 1 - 16 - 10 - 1 - grx.getFont().stringWidth(locLabel),
                    textY,
                    Graphics.TOP | Graphics.LEFT);

            int barHeight = 0;
            // Bars begin 26 px from the right edge and step by 2, so width 176 puts five 1 px bars
            // at x = 150, 152, 154, 156, 158.
            int barX = this.width - 1 - 24 - 1;

            //render all 5 bars
            for (int n = 0 ; n < 5 ; n++)
            {
                //each bar is twice its value in pixels tall
                barHeight = this.signalBars[n] << 1;

                // Bars share a baseline one pixel above the font height. Example: value 3 with a
                // 14 px font gives top 8 and height 5, covering rows 8 to 12.
                grx.fillRect(barX, grx.getFont().getHeight() - barHeight, 1, barHeight - 1);
                barX += 2;
            }
            this.sprite = null;
            this.sprite = new Sprite(img);
            this.dirty = false;
        }
    }

    private final class StatusTimer extends Thread
    {

		public final void run()
		{
			try {
				//4 seconds
                sleep(4000);
				// Same lock as render.
				synchronized (StatusBar.this) {
					StatusBar.this.primaryText = "";
					StatusBar.this.dirty = true;
				}
			} catch (InterruptedException ex) {
				// An interrupt means a newer text arrived; primaryText is left as set.
				Log.debug("StatusBar.StatusTimer: " + ex.getMessage());
			}
		}
    	
    }
}
