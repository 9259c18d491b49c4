/*
 * Bar at the bottom of the screen with up to three Command slots: left, middle and right. paint
 * fills a band of the widget's height along the screen's bottom edge and draws each present label
 * at the left, centre and right. handleKey matches the key against the same Command.LEFT, MIDDLE
 * and RIGHT constants that setButton uses as slot directions, and runs that slot's command.
 */
package elnono.wizi.textui;

import javax.microedition.lcdui.Graphics;

import elnono.wizi.ui.Fonts;

public final class SoftKeyBar extends Widget {
    private Command leftCommand;
    private Command centerCommand;
    private Command rightCommand;

    public SoftKeyBar() {
        this.foreground = 0;
        this.background = 11326482;
        this.setFont(Fonts.softKeyFont);
    }

    /**
     * An unrecognised direction leaves every slot unchanged.
     */
    public final void setButton(Command command, int direction) {
        if (direction == Command.LEFT) {
            this.leftCommand = command;
            return;
        } else if (direction == Command.MIDDLE) {
            this.centerCommand = command;
            return;
        } else if (direction == Command.RIGHT) {
            this.rightCommand = command;
        }
    }

    public final void clearButton(int direction) {
        if (direction == Command.LEFT) {
            this.leftCommand = null;
        } else if (direction == Command.MIDDLE) {
            this.centerCommand = null;
        } else if (direction == Command.RIGHT) {
            this.rightCommand = null;
        }
    }

    public final void paint(Graphics g) {
        g.setColor(this.background);
        // The band position comes from the screen height and this height, not from y.
        g.fillRect(0, this.screen.getHeight() - this.height, this.screen.getWidth(), this.height);
        g.setColor(this.foreground);
        g.setFont(this.font);
        if (this.leftCommand != null) {
            // All three labels are anchored on the screen's bottom edge.
            g.drawString(this.leftCommand.label, 1, this.screen.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
        }
        if (this.centerCommand != null) {
            g.drawString(this.centerCommand.label, this.screen.getWidth() / 2, this.screen.getHeight(), Graphics.BOTTOM | Graphics.HCENTER);
        }
        if (this.rightCommand != null) {
            g.drawString(this.rightCommand.label, this.screen.getWidth() - 1, this.screen.getHeight(), Graphics.BOTTOM | Graphics.RIGHT);
        }

    }

    // user input

    public final boolean handleKey(int key) {
        // An empty or unmatched slot returns false, leaving the key unhandled.
        if (key == Command.LEFT && this.leftCommand != null) {
            this.leftCommand.execute();
            return true;
        } else if (key == Command.MIDDLE && this.centerCommand != null) {
            this.centerCommand.execute();
            return true;
        } else if (key == Command.RIGHT && this.rightCommand != null) {
            this.rightCommand.execute();
            return true;
        }
        return false;
    }

    public final void clearButtons() {
        this.rightCommand = null;
        this.centerCommand = null;
        this.leftCommand = null;
    }
}
