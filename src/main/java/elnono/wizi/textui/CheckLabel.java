/*
 * A focusable label with a square tick box painted to the left of its text. The fire key flips
 * checked and repaints the owning screen, so screen must be set before keys arrive.
 */
package elnono.wizi.textui;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import elnono.wizi.core.PlatformHelper;
import elnono.wizi.ui.Fonts;

public final class CheckLabel extends TextLabel {
    public boolean checked;

    public CheckLabel(String label, boolean checked) {
        this(label, Fonts.defaultFont, checked);
    }

    private CheckLabel(String label, Font font, boolean checked) {
        super(label, font, 0);
        this.checked = checked;
        this.selectable = true;
    }

    public final void paint(Graphics g) {
        // The box side is the widget height minus 3, e.g. height 15 gives a 12-pixel box.
        int size = this.getHeight() - 3;
        // the label text is drawn to the right of the box
        this.x += size + 1;
        super.paint(g);
        // x is put back so layout sees the stored position, and the box below is drawn from it.
        this.x -= size + 1;
        int y1 = 1 + this.y;
        int x1 = 1 + this.x;
        g.drawRect(x1, y1, size, size);
        if (this.focused) {
            g.drawRect(x1 + 1, y1 + 1, size - 2, size - 2);
        }
        if (this.checked) {
            // Two diagonals form an X inside the box when checked.
            g.drawLine(x1, y1, x1 + size - 1, y1 + size - 1);
            g.drawLine(x1 + size, y1, x1, y1 + size);
        }
    }

    public final boolean handleKey(int key) {
        if (key == PlatformHelper.getFireKey()) {
            this.checked = !this.checked;
            this.screen.repaint();
            return true;
        }

        return super.handleKey(key);
    }

}
