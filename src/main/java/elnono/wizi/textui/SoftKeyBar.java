package elnono.wizi.textui;

import javax.microedition.lcdui.Graphics;

import elnono.wizi.ui.Fonts;

/**
 * Bottom bar with up to three command slots. An empty slot draws nothing and ignores its key.
 */
public final class SoftKeyBar extends Widget {
    private Command leftLabel;
    private Command centerLabel;
    private Command rightLabel;

    public SoftKeyBar() {
        this.foreground = 0;
        this.background = 11326482;
        this.setFont(Fonts.softKeyFont);
    }

    public final void setButton(Command label, int direction) {
        if (direction == Command.LEFT) {
            this.leftLabel = label;
            return;
        } else if (direction == Command.MIDDLE) {
            this.centerLabel = label;
            return;
        } else if (direction == Command.RIGHT) {
            this.rightLabel = label;
        }
    }

    public final void clearButton(int direction) {
        if (direction == Command.LEFT) {
            this.leftLabel = null;
        } else if (direction == Command.MIDDLE) {
            this.centerLabel = null;
        } else if (direction == Command.RIGHT) {
            this.rightLabel = null;
        }
    }

    public final void paint(Graphics g) {
        g.setColor(this.background);
        // The bar fills its own height at the bottom of the screen, whatever its y.
        g.fillRect(0, this.screen.getHeight() - this.height, this.screen.getWidth(), this.height);
        g.setColor(this.foreground);
        g.setFont(this.font);
        if (this.leftLabel != null) {
            // All three labels are anchored on the screen's bottom edge.
            g.drawString(this.leftLabel.label, 1, this.screen.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
        }
        if (this.centerLabel != null) {
            g.drawString(this.centerLabel.label, this.screen.getWidth() / 2, this.screen.getHeight(), Graphics.BOTTOM | Graphics.HCENTER);
        }
        if (this.rightLabel != null) {
            g.drawString(this.rightLabel.label, this.screen.getWidth() - 1, this.screen.getHeight(), Graphics.BOTTOM | Graphics.RIGHT);
        }

    }

    // user input

    public final boolean handleKey(int key) {
        // The key is compared with the Command slot constants directly, so callers pass a slot
        // value rather than a raw key code.
        if (key == Command.LEFT && this.leftLabel != null) {
            this.leftLabel.execute();
            return true;
        } else if (key == Command.MIDDLE && this.centerLabel != null) {
            this.centerLabel.execute();
            return true;
        } else if (key == Command.RIGHT && this.rightLabel != null) {
            this.rightLabel.execute();
            return true;
        }
        return false;
    }

    public final void clearButtons() {
        this.rightLabel = null;
        this.centerLabel = null;
        this.leftLabel = null;
    }
}
