/*
 * Dialog widget drawing a message under a header band, followed by a centred row of option
 * buttons. Options live in two parallel vectors, labels and values (values stored as strings), and
 * selected indexes both. selectPrevious and selectNext move the selection within range and
 * repaint, and confirm parses the selected value and hands it to the listener's onAlertDialogDone.
 * confirm needs at least one option and a listener set through setListener.
 */
package elnono.wizi.textui;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import elnono.wizi.controller.GuiController;
import elnono.wizi.core.ImageCache;
import elnono.wizi.ui.Fonts;

public final class OptionPicker extends Widget {
    private GuiController listener;
    private String message;
    private int selected;
    private Vector labels;
    private Vector values;

    public OptionPicker(String msg) {
        this.selected = 0;
        this.labels = new Vector();
        this.values = new Vector();
        this.message = msg;
    }

    public final void clearListener() {
        this.listener = null;
    }

    public final void setListener(GuiController l) {
        this.listener = l;
    }

    /**
     * If several options pass sel as true, the last one wins; if none does, index 0 stays
     * selected.
     */
    public final void addOption(String label, int value, boolean sel) {
        this.labels.addElement(label);
        this.values.addElement(String.valueOf(value));
        if (sel) {
            this.selected = this.values.size() - 1;
        }
    }

    public final void selectPrevious() {
        // Stops at the first option.
        if (this.selected - 1 > -1) {
            --this.selected;
        }
        this.screen.repaint();
    }

    public final void selectNext() {
        // Stops at the last option.
        if (this.selected + 1 < this.values.size()) {
            ++this.selected;
        }
        this.screen.repaint();
    }

    public final void confirm() {
        this.listener.onAlertDialogDone(Integer.parseInt((String) this.values.elementAt(this.selected)));
    }

    public final void paint(Graphics g) {
        Font headerFont = Fonts.headerFont;
        int itemHeight = headerFont.getHeight() + 6;
        // Wrap width is screen width minus 14: the 6-pixel margin on each side plus 2, e.g. 240
        // gives 226.
        short[] wrappedLines = ImageCache.instance.wrapText(this.message, -2 + (this.screen.getWidth() - 12), headerFont);
        g.setFont(headerFont);
        // Sum of 5 top padding, the header line plus 4, the message lines, an option row of
        // itemHeight plus 6, and 5 at the bottom; e.g. font 12 with 2 lines gives 5+12+4+24+24+5 =
        // 74.
        int totalHeight = 5 + headerFont.getHeight() + 4 + (wrappedLines[0] * headerFont.getHeight()) + (itemHeight + 6) + 5;
        // The box is centred vertically on the screen.
        int y = (this.screen.getHeight() / 2) - (totalHeight / 2);
        g.setColor(16777215);
        g.fillRect(6, y, this.screen.getWidth() - 12, totalHeight);
        g.setColor(11326482);
        // The header band is one font height plus 2 tall.
        g.fillRect(6, y, -1 + (this.screen.getWidth() - 12), headerFont.getHeight() + 2);
        g.setColor(0);
        g.drawRect(6, y, -1 + (this.screen.getWidth() - 12), totalHeight - 1);
        // Message lines start below the header band and padding.
        int contentY = y + (5 + headerFont.getHeight() + 2);
        // wrappedLines holds the count first, then start/length pairs.
        for (int lineIdx = 1; lineIdx < wrappedLines[0] << 1; lineIdx += 2) {
            g.drawSubstring(this.message, wrappedLines[lineIdx], wrappedLines[lineIdx + 1], 9, contentY, Graphics.TOP | Graphics.LEFT);
            contentY += headerFont.getHeight();
        }
        contentY += 3;
        int totalOptionWidth = 0;
        Enumeration e = this.labels.elements();
        while (e.hasMoreElements()) {
            // Each option counts its label width plus 6 toward the row width used for centring.
            totalOptionWidth += 6 + headerFont.stringWidth((String) e.nextElement());
        }
        int optionX = ((this.screen.getWidth() - 12) / 2) - (totalOptionWidth / 2);
        for (int i = 0; i < this.labels.size(); ++i) {
            String label = (String) this.labels.elementAt(i);
            // The selected option is filled with the header band colour, the others with white.
            g.setColor(i == this.selected ? 11326482 : 16777215);
            int itemWidth = headerFont.stringWidth(label) + 6;
            g.fillRect(optionX, contentY, itemWidth, itemHeight);
            g.setColor(0);
            g.drawRect(optionX, contentY, itemWidth, itemHeight);
            g.drawString(label, optionX + 3, contentY + 3, Graphics.TOP | Graphics.LEFT);
            // Consecutive buttons are separated by a 6-pixel gap.
            optionX += itemWidth + 6;
        }
    }
}
