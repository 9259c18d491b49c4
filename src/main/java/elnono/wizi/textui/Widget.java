/*
 * Base class for all the widgets here: holds position, size, colours, font, focus flags and the
 * owning ItemListCanvas. Subclasses override paint, handleKey and updateHeight. fillBackground and
 * applyStyle choose the normal or focus colour according to focused, and a colour of -1 skips the
 * fill or keeps the current colour.
 */
package elnono.wizi.textui;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import elnono.wizi.ui.Fonts;

public abstract class Widget {
    public int alignment;
    public int height;
    public boolean selectable;
    public int width;
    public int foreground;
    public int background;
    public int focusForeground;
    private int focusBackground;
    protected Font font;
    public int y;
    public int x;
    public boolean visible;
    public boolean focused;
    public ItemListCanvas screen;

    /**
     * New widgets start invisible, unfocused, with no screen and zero size.
     */
    public Widget() {
        this.font = Fonts.defaultFont;
        this.width = 0;
        this.alignment = 0;
        this.foreground = 0;
        this.background = 16777215;
        this.height = 0;
        this.y = 0;
        this.focusForeground = 0;
        this.focusBackground = 16777215;
        this.selectable = false;
        this.visible = false;
        this.x = 0;
        this.focused = false;
        this.screen = null;
    }

    public int getHeight() {
        return this.height;
    }

    public boolean handleKey(int keyCode) {
        return false;
    }

    public void paint(Graphics g) {
    }

    /**
     * Only selectable widgets become focused; this never clears focus.
     */
    public final void updateFocus() {
        if (this.selectable) {
            this.focused = true;
        }
    }

    /**
     * A null font sets height to 0 instead of calling updateHeight.
     */
    public void setFont(Font f) {
        this.font = f;
        if (f != null) {
            this.updateHeight();
        } else {
            this.height = 0;
        }

    }

    public final Font getFont() {
        return this.font;
    }

    private int currentForeground() {
        if (!this.focused) {
            return this.foreground;
        }

        return this.focusForeground;
    }

    private int currentBackground() {
        if (!this.focused) {
            return this.background;
        }

        return this.focusBackground;
    }

    protected final void fillBackground(Graphics g) {
        if (this.currentBackground() != -1) {
            g.setColor(this.currentBackground());
            // Uses getHeight, so overrides such as ImageLabel's icon-based height size the fill.
            g.fillRect(this.x, this.y, this.width, this.getHeight());
        }
    }

    protected final void applyStyle(Graphics g) {
        if (this.currentForeground() != -1) {
            g.setColor(this.currentForeground());
        }
        if (this.font != null) {
            g.setFont(this.font);
        }
    }

    protected void updateHeight() {
        // Font height plus 2, a 1-pixel margin above and below text drawn at y+1.
        this.height = this.font.getHeight() + 2;
    }
}
