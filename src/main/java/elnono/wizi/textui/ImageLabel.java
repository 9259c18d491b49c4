/*
 * Shows an icon at the widget's top-left and word-wraps the text into the space to the icon's
 * right, one drawString per wrapped line.
 */
package elnono.wizi.textui;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import elnono.wizi.core.ImageCache;
import elnono.wizi.ui.Fonts;

public final class ImageLabel extends Widget {
    private String text;
    private Image icon;

    public ImageLabel(String text, Image icon) {
        this(text, Fonts.defaultFont, icon);
    }

    private ImageLabel(String text, Font font, Image icon) {
        this.setFont(font);
        this.text = text;
        this.icon = icon;
    }

    /**
     * Height is the icon height plus a 1-pixel margin above and below; the number of text lines
     * does not enter it.
     */
    public final int getHeight() {
        return 1 + this.icon.getHeight() + 1;
    }

    public final void paint(Graphics g) {
        this.fillBackground(g);
        this.applyStyle(g);
        int y1 = this.y + 1;
        int x1 = this.x + 1;
        g.drawImage(this.icon, x1, y1, Graphics.TOP | Graphics.LEFT);
        // Wrap width is screen width minus the text start x (x1 plus icon width) plus 1; the
        // result holds the line count first, then a start/length pair per line.
        short[] lines = ImageCache.instance.wrapText(this.text, this.screen.getWidth() - (x1 + this.icon.getWidth()) + 1, this.font);
        int row = 0;
        // Pairs are read at odd indexes, e.g. a count of 2 visits i = 1 and 3.
        for (int i = 1; i < lines[0] << 1; i += 2) {
            g.drawString(this.text.substring(lines[i], lines[i] + lines[i + 1]), x1 + this.icon.getWidth(), y1 + (row * this.font.getHeight()), Graphics.TOP | Graphics.LEFT);
            row++;
        }
        super.paint(g);
    }
}
