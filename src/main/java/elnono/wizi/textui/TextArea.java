/*
 * Multi-line read-only text kept in a TextWrapper. setText and setFont rewrap to screen width
 * minus 10, and paint draws each wrapped line from the start/end pairs in breaks using the
 * widget's alignment. Height is one font line per break plus 1.
 */
package elnono.wizi.textui;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import elnono.wizi.ui.Fonts;

public class TextArea extends Widget {
    protected TextWrapper model;

    public TextArea(String text) {
        this(text, Fonts.defaultFont);
    }

    private TextArea(String text, Font font) {
        // model is created before super.setFont because setFont calls updateHeight, which reads
        // model.breakCount; the override is bypassed because it uses screen, which is still null
        // here.
        this.model = new TextWrapper(text, font, 0);
        super.setFont(font);
    }

    public void setText(String str) {
        this.model.wrap(str, this.font, this.screen.getWidth() - 10);
        this.updateHeight();
    }

    public final void setFont(Font f) {
        // Rewraps the current characters with the new font before storing it, so screen must
        // already be set.
        this.model.wrap(new String(this.model.buffer), f, this.screen.getWidth() - 10);
        super.setFont(f);
    }

    public final void paint(Graphics g) {
        this.fillBackground(g);
        this.applyStyle(g);
        int lineHeight = this.font.getHeight();
        int currentY = this.y + 1;
        int lineCount = this.model.getLineCount();
        for (int lineIdx = 0; lineIdx < lineCount; lineIdx++) {
            int lineStart = this.model.breaks[lineIdx << 1];
            int lineWidth;
            // Empty lines draw nothing but still advance currentY.
            if ((lineWidth = this.model.breaks[(lineIdx << 1) + 1] - lineStart) != 0) {
                if (this.alignment == 1) {
                    g.drawChars(this.model.buffer, lineStart, lineWidth, this.x + this.width / 2, currentY, Graphics.TOP | Graphics.HCENTER);
                } else if (this.alignment == 2) {
                    g.drawChars(this.model.buffer, lineStart, lineWidth, this.x + this.width - 1, currentY, Graphics.TOP | Graphics.RIGHT);
                } else {
                    g.drawChars(this.model.buffer, lineStart, lineWidth, this.x + 1, currentY, Graphics.TOP | Graphics.LEFT);
                }
            }
            currentY += lineHeight;
        }
        if (this.focused) {
            // The focus outline covers every wrapped line.
            g.drawRect(this.x, this.y, this.width, lineCount * this.font.getHeight());
        }
    }

    protected final void updateHeight() {
        this.height = (this.font.getHeight() * this.model.breakCount) + 1;
    }
}
