package elnono.wizi.ui.dialog;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import elnono.wizi.ui.Fonts;

/**
 * Control that encapsulates soft key functionality 
 */
public final class SoftKeyBar {

    /**
     * Listener notified of soft key presses
     */
    public SoftKeyListener listener = null;

    public /*internal*/ Sprite sprite;
    public /*internal*/ boolean dirty = true;
    public /*internal*/ int height;

    /**
     * handleKey compares incoming raw key codes against these two values.
     */
    private int leftKeyCode = -6;
    private int rightKeyCode = -7;
    private String leftLabel;
    private String rightLabel;
    private int width;

    private boolean upArrow = false;
    private boolean downArrow = false;

    public SoftKeyBar(int w, int h)
    {
        this.height = h;
        this.width = w;
    }

    public final void setUpArrow(boolean value)
    {
        this.upArrow = value;
        this.dirty = true;
    }

    public final void setDownArrow(boolean value)
    {
        this.downArrow = value;
        this.dirty = true;
    }

    public final void setLeftLabel(String value)
    {
        this.leftLabel = value;
        this.dirty = true;
    }

    public final void setRightLabel(String value)
    {
        this.rightLabel = value;
        this.dirty = true;
    }

    public final void render()
    {
        if (this.dirty)
        {
            Image img = Image.createImage(this.width, this.height);
            Graphics grx = img.getGraphics();

            grx.setFont(Fonts.softKeyFont);

            grx.setColor(0xacd412);
            grx.fillRect(0, 0, this.width, this.height);

            grx.setColor(0x000000);
            //draw left labels if set
            if (this.leftLabel != null)
            grx.drawString(this.leftLabel,
                    1, this.height, Graphics.LEFT | Graphics.BOTTOM);

            //draw right labels if set
            if (this.rightLabel != null)
            grx.drawString(this.rightLabel,
                    this.width - 1, this.height, Graphics.RIGHT | Graphics.BOTTOM);

            //render up arrow
            if (this.upArrow)
            drawArrow(grx, this.width / 2, 1, 6, 1);

            //render down arrow
            if (this.downArrow)
            drawArrow(grx, this.width / 2, this.height - 1, 6, 2);

            this.sprite = null;
            this.sprite = new Sprite(img);

            this.dirty = false;
        }
    }

    /**
     * Returns true only when the code matched and was passed on. The listener must be set before
     * either soft key arrives, because it is called without a check.
     */
    public final boolean handleKey(int code)
    {
        if (code == this.leftKeyCode)
        {
            this.listener.onSoftKey(0);
            return true;
        }
        else if (code == this.rightKeyCode)
        {
            this.listener.onSoftKey(1);
            return true;
        }

        return false;
    }

    /**
     * Draw an aligned arrow
     * @param grx Graphics context
     * @param x Base x coordinate
     * @param y Base y coordinate
     * @param len Arrow length (unused, the arrow is always 6 lines long)
     * @param direction 2 is down, anything else is up
     */
    private static void drawArrow(Graphics grx, int x, int y, int len, int direction)
    {
        // Example: x = 88, y = 1, pointing up. The rows run from y = 1 (88..88) down to y = 6
        // (83..93), giving a 6-row triangle that is 11 px wide at the base.
        int deltaY = 0;

        switch (direction)
        {
            case 2: deltaY = -1; break;
            default: deltaY = 1; break;
        }

        grx.setColor(0x000000);

        for (int n = 0 ; n < 6 ; n++)
        {
            // Row n is 2n + 1 px wide. x moves left by 1 each row, so every row stays centred on
            // the starting x.
            grx.drawLine(x, y, x + (n << 1), y);
            x--;
            y += deltaY;
        }
    }

}
