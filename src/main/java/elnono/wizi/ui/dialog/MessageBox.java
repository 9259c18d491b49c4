/*
 * Shows a text message with a centred row of option buttons, painted into one image held in a
 * public sprite. addOption stores each label with its messageType, kept as a string. moveNext and
 * movePrevious shift the selected index, and notifyListener parses the selected type back and
 * hands it to the GuiController. render() repaints only while dirty; it creates the sprite once
 * and later swaps in the new image. setController must come before notifyListener, which calls the
 * controller without a null check.
 */
package elnono.wizi.ui.dialog;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import elnono.wizi.controller.GuiController;
import elnono.wizi.core.ImageCache;
import elnono.wizi.ui.Fonts;

/**
 * Message box with buttons
 */
public final class MessageBox {
    public int height;
    public int width;
    public Sprite sprite;
    private int selectedIndex = 1;
    private Vector labels = new Vector();
    private Vector values = new Vector();
    private boolean dirty = true;
    private String text;
    private GuiController controller;

    public MessageBox(int width, int height) {
        this.height = height;
        // 14 px is taken off the given width. height is recomputed by every render from the
        // wrapped text.
        this.width = width - (12 + 2);
    }

    public final void setText(String text) {
        this.text = text;
        this.dirty = true;
    }

    public final void clearController() {
        this.controller = null;
    }

    public final void setController(GuiController controller) {
        this.controller = controller;
    }

    public final void addOption(String label, int messageType, boolean alert) {
        labels.addElement(label);
        // Each option stores its messageType, which notifyListener passes on. The option added
        // last becomes selected.
        values.addElement(String.valueOf(messageType));
        // labels and values stay index-aligned, since both grow by one element per option.
        selectedIndex = values.size() - 1;
    }

    public final void moveNext() {
        // moveNext lowers the index and movePrevious raises it; both clamp to 0..size-1. Either
        // way, dirty is set so the button highlight is repainted.
        if ((selectedIndex - 1) > -1) {
            selectedIndex--;
        }
        dirty = true;

    }

    public final void movePrevious() {
        if ((selectedIndex + 1) < values.size()) {
            selectedIndex++;
        }
        dirty = true;
    }

    public final void notifyListener() {
        // The stored string is parsed back to the messageType int given to addOption.
        controller.onAlertResult(Integer.parseInt((String) values.elementAt(selectedIndex)));
        dirty = true;
    }

    public final void render() {
        if (this.dirty) {
            // Each button is the font height plus 3 px padding above and below.
            int inputHeight = Fonts.messageFont.getHeight() + 6;
            
            // break into lines depending on the font/width.
            short[] lines = ImageCache.instance.wrapText(text, width - 12 - 2, Fonts.messageFont);
            // For example, a 12 px font and two wrapped lines give 5+12+4+24+(18+6)+5 = 74. height
            // is set to this value, so the image fits the box exactly.
            int boxHeight = 5 + Fonts.messageFont.getHeight() + 4
                    + lines[0] * Fonts.messageFont.getHeight() + (inputHeight + 6) + 5;
            height = boxHeight;
            
            // clear background
            Image image = Image.createImage(width, height);
            Graphics g = image.getGraphics();
            g.setFont(Fonts.messageFont);
            g.setColor(0xffffff);
            g.fillRect(0, 0, width, height);
            g.setColor(0);

            // draw background
            int y = (height / 2) - (boxHeight / 2);

            // Because height was just set to boxHeight, y computes to 0 and the box starts at the
            // image top.
            g.setColor(0xffffff);
            g.fillRect(6, y, width - 12, boxHeight);

            // draw header
            g.setColor(0xACD421);
            // The header band is one font line plus 2 px, drawn in the highlight colour that also
            // marks the selected button.
            g.fillRect(6, y, width - 12 - 1, Fonts.messageFont.getHeight() + 2);

            g.setColor(0);
            g.drawRect(6, y, width - 12 - 1, boxHeight - 1);
            
            // The text starts below the header band with a 5 px gap.
            y += (5 + Fonts.messageFont.getHeight() + 2);

            // draw content
            for (int i = 1; i < (lines[0] << 1); i += 2) {
                // As read here, wrapText returns the line count in lines[0] followed by start and
                // length pairs. Each line is drawn as a substring at x=9.
                g.drawSubstring(text, lines[i], lines[i + 1],
                        9, y,
                        Graphics.TOP | Graphics.LEFT);

                y += Fonts.messageFont.getHeight();
            }
            y += 3;
            
            // find total buttons width
            int xButtonsLength = 0;
            for (Enumeration e = labels.elements();e.hasMoreElements();) {
                String label = (String)e.nextElement();
                xButtonsLength += (Fonts.messageFont.stringWidth(label) + 6);
            }
            // small buttons padding value
            int xButtonsPadding = 6;
            // The buttons are centred within the box. Each button adds its label width plus 6 to
            // the total, but the 6 px gaps between buttons are left out of it.
            int xButtons = (width - 12) / 2 - (xButtonsLength / 2);
            for (int i = 0; i < labels.size(); i++) {
                String label = (String) labels.elementAt(i);

                // draw button
                if (i == selectedIndex) {
                    g.setColor(0xACD421);
                } else {
                    g.setColor(0xffffff);
                }
                int labelLength = Fonts.messageFont.stringWidth(label) + 6;
                g.fillRect(xButtons, y, labelLength, inputHeight);
                g.setColor(0);
                g.drawRect(xButtons, y, labelLength, inputHeight);
                // draw text
                g.drawString(label, xButtons + 3, y + 3, Graphics.TOP | Graphics.LEFT);
                // compute next x
                xButtons += (labelLength + xButtonsPadding);
            }
            // The sprite is created on the first render. Later renders reuse it with the new image
            // and size, so holders of the sprite reference keep seeing the current frame.
            if (sprite == null) {
                sprite = new Sprite(image);
            } else {
                sprite.setImage(image, width, height);
            }
            this.dirty = false;
        }
    }
}
