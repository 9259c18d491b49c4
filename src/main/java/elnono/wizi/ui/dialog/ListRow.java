package elnono.wizi.ui.dialog;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import elnono.wizi.ui.Fonts;

/**
 * List display row used by dialogs
 */
public final class ListRow {
	
	public Sprite sprite;
	public boolean dirty = true;

	private boolean selected = false;
	/**
	 * This is not set by the constructor. It must be positive before render(), since
	 * Image.createImage rejects a width of 0.
	 */
	public int width;
    public int height;
	public int parentId;
	public int id;

    /**
     * Row text X offset
     */
    public int textX;

	//attributes
	public String text;
	public boolean hasDropdown = false;
	public boolean hasCheckMark = false;
	public boolean hasDivider = false;
    public boolean enabled = true;
    public int arrowWidth;
    /**
     * Id passed to the menu's listener when the row is fired
     */
    public int actionId;
    /**
     * Screen y of the row, set by the menu that lays it out
     */
    public int screenY = 0;

    public ListRow(int id, int parentId, String text, boolean divider, boolean withCheckMark, boolean enabled, int actionId)
    {
        this.id = id;
        this.parentId = parentId;
        this.text = text;
        this.hasDivider = divider;
        this.actionId = actionId;
        this.hasCheckMark = withCheckMark;
        this.enabled = enabled;

        // This is the header font height plus 1 px above and below. Example: a 16 px font gives
        // 18, or 20 with a divider. render draws with menuFont.
        this.height = 1 + Fonts.headerFont.getHeight() + 1;
        //additional 2 for divider
        if (divider) this.height += 2;
    }

    public final void invalidate()
    {
        this.dirty = true;
        this.sprite = null;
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

            //create drawable area for row
            grx.setFont(Fonts.menuFont);
            grx.setColor(0xffffff);

            // A disabled row draws gray text and ignores selection. The fill starts at 1 + textX.
            if (!this.enabled)
            {
                grx.fillRect(1 + this.textX, 0, this.width - 1, this.height);
                grx.setColor(0xaaaaaa);
            }
            else if (this.selected)
            {
                // Selected rows get the same green as the soft key bar, with black text.
                grx.setColor(0xacd412);
                grx.fillRect(0, 0, this.width, this.height);
                grx.setColor(0x000000);
            }
            else
            {
                grx.setColor(0xffffff);
                grx.fillRect(0, 0, this.width, this.height);
                grx.setColor(0x000000);
            }

            //row's text
            grx.drawString(this.text, this.textX, 1,
                    Graphics.LEFT | Graphics.TOP);

            //row dividers
            if (this.hasDivider)
            {
                grx.setColor(0x000000);
                // The divider uses the bottom pixel row, inside the 2 px added for it.
                grx.drawLine(0, this.height - 1, this.width, this.height - 1);
            }

            //dropdowns if any
            if (this.hasDropdown)
            {
                // arrowWidth must be set when hasDropdown is on. Example: width 100 and arrowWidth
                // 10 give arrowX 91, so the triangle spans x 93..99 with its tip at y = 1 + height
                // / 2.
                int arrowX = 1 + this.width - this.arrowWidth;
                
                grx.fillTriangle(
                        arrowX + 2, 5,
                        arrowX + 2, 1 + this.height - 4,
                        arrowX + this.arrowWidth - 2, 1 + this.height / 2);
            }

            //check mark if any
            if (this.hasCheckMark)
            {
                //actual x and y coordinates are relative 1-pixel
                //position to the right
                grx.drawLine(2, 1 + this.height / 3, 4, 1 + this.height / 2);
                // Check mark strokes use the current text color: gray, black or the divider black.
                grx.drawLine(4, 1 + this.height / 2, 7, 1);
            }

            // The sprite is reused through setImage at full image size, so it has a single frame.
            // After invalidate() a new Sprite is made.
            if (this.sprite == null)
            this.sprite = new Sprite(img);
            else
            this.sprite.setImage(img, this.width, this.height);

            this.dirty = false;
        }
    }

}
