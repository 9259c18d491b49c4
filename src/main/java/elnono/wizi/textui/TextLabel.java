/*
 * Single-line label drawn with one drawString in its alignment: 0 puts the text at x+1, 2
 * right-aligns it at x+width-1, 1 centres it on x+width/2. Two factories preset the title font and
 * colours, one of them adding an underline beneath the text.
 */
package elnono.wizi.textui;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import elnono.wizi.ui.Fonts;

public class TextLabel extends Widget {
    private String text;
    private boolean underlined;

    public TextLabel(String text) {
        this(text, Fonts.defaultFont, 0);
    }

    public TextLabel(String text, int align) {
        this(text, Fonts.defaultFont, align);
    }

    public TextLabel(String text, Font font, int align) {
        this.underlined = false;
        this.setFont(font);
        this.text = text;
        this.alignment = align;
    }

    public void paint(Graphics g) {
        this.fillBackground(g);
        this.applyStyle(g);
        int y1 = this.y + 1;
        int x1 = this.x + 1;
        if (this.alignment == 0) {
            g.drawString(this.text, x1, y1, Graphics.TOP | Graphics.LEFT);
        } else if (this.alignment == 2) {
            // Right and centre positions are measured from x, like the left one.
            g.drawString(this.text, this.x + this.width - 1, y1, Graphics.TOP | Graphics.RIGHT);
        } else if (this.alignment == 1) {
            g.drawString(this.text, this.x + this.width / 2, y1, Graphics.TOP | Graphics.HCENTER);
        }
        if (this.underlined) {
            // The underline sits 2 pixels below the text's bottom, at y1 plus the font height plus
            // 2.
            int lineY = y1 + (this.font.getHeight() + 2);
            g.setColor(0);
            g.drawLine(x1, lineY, this.width, lineY);
        }
        super.paint(g);
    }

    /**
     * Only stores the text; no repaint or height change.
     */
    public final void setText(String t) {
        this.text = t;
    }

    /**
     * Centred title on the highlight band colour.
     */
    public static TextLabel centered(String text) {
        TextLabel it = new TextLabel(text, Fonts.titleFont, 1);
        it.background = 11326482;
        it.foreground = 0;
        return it;
    }

    /**
     * Left-aligned, underlined title in the highlight colour on a near-white background.
     */
    public static TextLabel titled(String text) {
        TextLabel it = new TextLabel(text, Fonts.titleFont, 0);
        it.background = 16711422;
        it.foreground = 11326482;
        it.focusForeground = 11326482;
        it.underlined = true;
        return it;
    }
}
