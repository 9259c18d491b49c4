package elnono.wizi.textui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import elnono.wizi.core.PlatformHelper;
import elnono.wizi.ui.Fonts;

/**
 * An editable text entry widget.
 */
public final class TextField extends MultiTapInput {
    private boolean directInput = false;
    private EditBuffer buffer;
    private char maskChar = '\0';

    private int pendingCount = 0;


    /** Sets whether key codes are inserted directly as characters instead of through multi-tap. */
    public final void setDirectInput(boolean directInput) {
        // When true, key codes are inserted as characters and the caret advances after each one.
        this.directInput = directInput;
    }

    /** Constructs a new empty textField that's editable; with an input buffer of 10 characters. */
    public TextField() {
        this(10);
    }

    private TextField(int maxChars) {
        this(maxChars, 255);
    }

    /**
     * Creates and initializes a new empty textField that's using the specified set of input
     * constraints.
     *
     * @param maxChars        maximum textfield length in characters (i.e. input buffer size)
     * @param characterLimit unused parameter
     */
    public TextField(int maxChars, int characterLimit) {
        // The characterLimit argument is not used; 255 is always passed on.
        super(255);
        focusForeground = foreground = 0x0;
        setFont(Fonts.inputFont);

        // Create an empty text buffer
        if (maxChars > 0)
            this.buffer = new MaskedTextBuffer(maxChars);

        // Set default text
        setText(null);
    }

    /* ==== public methods ==== */

    /** Returns the text currently in this textField */
    public final String getText() {
        return buffer.getText();
    }

    /** Sets the text in this textField to the specified value. */
    public final void setText(String text) {
        buffer.setText(text);
    }

    protected final EditBuffer getEditable() {
        return buffer;
    }


    /**
     * Refreshes the graphical representation of the textField on the display. Implements the
     * abstract super() method, no other classes should call this method.
     */
    public final void paint(Graphics g) {
        int textLen, caretHeight;
        char[] chars;
        byte caretType;
        int caretX = 0, caretY, caretIndex = 0, startLeftPadding = 3, drawStartX, drawStartY;

        // Draw the widget's background
        fillBackground(g);
        int height = getHeight(), width = this.width;
        boolean hasFocus = focused;

        // Draw border
        g.setColor(0x000000);
        g.drawRect(x, y, width - 1, height - 1);
        if (hasFocus)
            g.drawRect(x + 1, y + 1, width - 3, height - 3);

        // Configure the graphics object to draw the text properly
        applyStyle(g);

        // Draw the text
        textLen = buffer.length();
        chars = buffer.getChars();

        // Define caret position
        if (hasFocus) {
            // Get index of current character from the cursor's position
            caretIndex = buffer.getCaretPosition();
            caretX = x + startLeftPadding;
            // Caret x is measured from the left edge, which is why focused fields are always drawn
            // left-aligned.
            caretX += getFont().charsWidth(chars, 0, caretIndex);
        }

        // Paint the buffered (possibly masked) characters
        if (chars.length != 0) {
            drawStartY = y + 3;
            g.setClip(x + startLeftPadding, y, width - 3, height - 1);
            drawStartX = x + startLeftPadding;
            // Position text according to its alignment unless the textField is focused
            if (alignment == 0) {// Left aligned
                g.drawChars(chars, 0, textLen, drawStartX, drawStartY, Graphics.TOP | Graphics.LEFT);
            } else if (!hasFocus) { // Don't consider for selected TextFields
                if (alignment == 2) {
                    g.drawChars(chars, 0, textLen, x + width - startLeftPadding, drawStartY, Graphics.TOP | Graphics.RIGHT);
                } else if (alignment == 1) {
                    g.drawChars(chars, 0, textLen, x + width / 2, drawStartY, Graphics.TOP | Graphics.HCENTER);
                }
            } else {
                g.drawChars(chars, 0, textLen, drawStartX, drawStartY, Graphics.TOP | Graphics.LEFT);
            }
        }

        // Draw text caret (if any)
        g.setClip(0, 0, screen.getWidth(), screen.getHeight());
        if (hasFocus) {
            // Thin caret while idle, block caret otherwise
            if (idle)
                caretType = 2;
            else
                caretType = 1;
            caretY = y + 3;
            caretHeight = font.getHeight();
            g.setColor(0x000000);
            if (caretType == 1) {
                // Block caret: black cell one pixel wider than the character, then the character
                // redrawn in near-white clipped to that cell, giving inverse video.
                g.fillRect(caretX, caretY, font.charWidth(chars[caretIndex]) + 1, caretHeight);
                g.setColor(0xFEFEFE); // reverse color
                g.setClip(caretX, caretY, font.charWidth(chars[caretIndex]), caretHeight);
                g.drawChar(chars[caretIndex], caretX, caretY, Graphics.LEFT | Graphics.TOP);
                g.setClip(0, 0, screen.getWidth(), screen.getHeight());
            } else {
                g.fillRect(caretX, caretY, 1, caretHeight);
            }
        }
    }

    protected final void updateHeight() {
        // Font height plus 2 for the border and 2 padding each side; a 12-pixel font gives 18.
        height = font.getHeight() + 2 +
                // extra padding on top:
                2 +
                // extra padding at bottom:
                2;
    }


    /* ==== Event-handling methods ==== */

    public final synchronized boolean handleKey(int key) {
        boolean keyAccepted = false;

        // Returning false lets ItemListCanvas use up and down to change the selection.
        if (key == PlatformHelper.getUpKey() || key == PlatformHelper.getDownKey())
            return false;

        // Stop any pending multi-tap timer
        cancelTimer();

        // A different key ends the pending multi-tap character: move past it
        if (!directInput && !idle && resetIfKeyChanged(key))
            buffer.moveRight();

        // Input is inserted rather than replaced if we're in idle mode
        boolean insertMode = idle;

        // Move caret to the left...
        if (key == PlatformHelper.getLeftKey()) keyAccepted = buffer.moveLeft();
            // ...or right?

        else if (key == PlatformHelper.getRightKey()) keyAccepted = buffer.moveRight();

            // Key input requires an enabled textfield
        else if (!enabled) ;

            // BACKSPACE deletes
        else if ((key == Canvas.KEY_STAR || key == PlatformHelper.getClearKey())) {
            keyAccepted = buffer.backspace();
        }


            // Insert the key code directly as a character
        else if (directInput) {
            keyAccepted = buffer.insert((char) key, true);
            buffer.moveRight();
        }

            // Insert 0 to 9 and # (multi-tap keys)
        else if (key == Canvas.KEY_POUND || (key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9)) {

            // Convert key-code to a valid character
            char ch = nextMultiTapChar(key);

            // Invalid character
            if (ch == '\0')
                return false;

                // ...buffer it
            else {
                keyAccepted = buffer.insert(ch, insertMode);
                if (idle)
                    buffer.moveRight();
            }
        }

        // Potential graphical impact
        if (keyAccepted)
            this.screen.repaint();
        // Restarted after every handled key.
        startTimer();

        // Keep track of the last key
        lastKey = key;
        return keyAccepted;
    }

}
