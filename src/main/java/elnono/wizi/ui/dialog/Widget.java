/*
 * Base for list items: holds the sprite, dirty flag and size shared with subclasses. The default
 * select, deselect and invalidate only mark the widget for redraw.
 */
package elnono.wizi.ui.dialog;

import javax.microedition.lcdui.game.Sprite;

/**
 * Abstraction of a control
 */
public abstract class Widget {

	public boolean visible = true;

	//internal
    public Sprite sprite;
    public boolean dirty = true;
    public int width;
    public int height;

    public abstract void render();

    public void select() {
        this.dirty = true;
    }

    public void deselect() {
        this.dirty = true;
    }

    public void invalidate() {
        this.dirty = true;
    }

}
