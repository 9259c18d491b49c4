/*
 * Draws a selectable button made of a 32 px avatar icon, a text label and an optional small marker
 * in the right corner. Everything is painted into an offscreen image of the fixed width and
 * height, which is then wrapped in the inherited sprite. render() only repaints while the
 * inherited dirty flag is set. select() and deselect() set that flag, so a selection change shows
 * on the next render() call.
 */
package elnono.wizi.ui.dialog;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import elnono.wizi.core.ImageCache;
import elnono.wizi.ui.Fonts;

/**
 * Button - includes a text and a icon.
 */
public final class ButtonItem extends Widget {
    /**
     * Avatar icon name
     */
    private String iconName;

    /**
     * Button text
     */
    private String label;

    /**
     * Is available ?
     */
    private boolean available;

    /**
     * Is button selected ?
     */
    private boolean selected = false;

    /**
     * These sizes are fixed for the life of the button and give the size of the image built by
     * render().
     */
    public ButtonItem(int width, int height) {
        super();
        this.width = width;
        this.height = height;
    }

    /**
     * Sets button icon name
     */
    public final void setIconName(String iconName) {
        // This setter, like setLabel and setAvailable, leaves dirty unchanged, so the new value
        // appears only after select or deselect marks the button dirty again.
        this.iconName = iconName;
    }

    public final String getLabel() {
        return label;
    }

    public final void setLabel(String label) {
        this.label = label;
    }

    public final boolean isAvailable() {
        return available;
    }

    public final void setAvailable(boolean available) {
        this.available = available;
    }

    /**
     * Selects button
     */
    public final void select() {
        selected = true;
        dirty = true;
    }

    /**
     * Deselects button
     */
    public final void deselect() {
        selected = false;
        dirty = true;
    }

    /**
     * Renders cached image
     */
    public final void render() {
        // The layout is a white background, a 1 px black border only when selected, the icon at
        // (2,2), the label at x=36, and a 16 px marker at width-18 when not available.
        if (dirty) {
            Image image = Image.createImage(width, height);
            Graphics g = image.getGraphics();
            g.setFont(Fonts.softKeyFont);
            g.setColor(0xffffff);
            g.fillRect(0, 0, width, height);
            g.setColor(0);
            // draw selection border
            if (selected) {
                g.setColor(0x000000);
                g.drawRect(0, 0, width - 1, height - 1);
            }

            g.setColor(0);
            StringBuffer sb = new StringBuffer(40);
            sb.append(label);
            g.drawString(sb.toString(), 36, 2, Graphics.TOP | Graphics.LEFT);

            // draw icon
            g.drawImage(ImageCache.instance.getAvatar32(iconName), 2, 2, Graphics.TOP | Graphics.LEFT);

            if (available == false) {
                g.drawImage(ImageCache.instance.getIcon16("location_invisible"),
                        this.width - 18, 2, Graphics.TOP | Graphics.LEFT);
            }
            sprite = null;
            // Each repaint wraps the new image in a fresh Sprite, and clearing dirty afterwards
            // turns later calls into no-ops until the next select or deselect.
            sprite = new Sprite(image);
            dirty = false;
        }
    }
}
