/*
 * Single-line text field built on MultiTapInput: keypad presses become characters, either by
 * multi-tap or taken directly, and are applied to an EditBuffer. handleKey sends left and right to
 * caret moves, '*' and the clear key to backspace, and '#' and digits through nextMultiTapChar; up
 * and down return false with no effect. paint draws the text in a bordered box, then a block caret
 * while a character is being composed (not idle) or a thin bar once idle.
 */
package elnono.wizi.textui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import elnono.wizi.core.PlatformHelper;
import elnono.wizi.ui.Fonts;

public final class InputField extends MultiTapInput {
    /**
     * Caret index and its pixel x are recomputed only during a focused paint.
     */
    private int caretPos;
    private char pendingChar;
    private EditBuffer model;
    private int caretX;
    private int textLength;
    private int placeholder;
    /**
     * When true, each key code is inserted as a character, bypassing multi-tap.
     */
    private boolean directInput;

    public final void setDirectInput(boolean directInput) {
        this.directInput = directInput;
    }

    /**
     * The default field has a buffer capacity of 10.
     */
    public InputField() {
        this(10);
    }

    private InputField(int size) {
        this(10, 255);
    }

    public InputField(int capacity, int maxLength) {
        super(255);
        this.pendingChar = '\0';
        this.placeholder = 0;
        this.directInput = false;
        this.focusForeground = 0;
        this.foreground = 0;
        // setFont triggers the updateHeight below, which needs only the font, so it can run before
        // model exists.
        setFont(Fonts.inputFont);
        // capacity must be positive, because the setText call that follows goes straight to model.
        if (capacity > 0) this.model = new TextBuffer(capacity);
        setText(null);
    }

    public final String getText() {
        return this.model.getText();
    }

    public final void setText(String s) {
        this.model.setText(s);
    }

    protected final EditBuffer getEditable() {
        return this.model;
    }

    public final void paint(Graphics g) {
        this.fillBackground(g);
        int fieldHeight = this.getHeight();
        int fieldWidth = this.width;
        g.setColor(0);
        g.drawRect(this.x, this.y, fieldWidth - 1, fieldHeight - 1);
        if (this.focused) {
            // A second inner rectangle doubles the border while focused.
            g.drawRect(this.x + 1, this.y + 1, fieldWidth - 3, fieldHeight - 3);
        }
        this.applyStyle(g);
        this.textLength = this.model.length();
        char[] text = this.model.getChars();
        if (this.focused) {
            this.caretPos = this.model.getCaretPosition();
            // Caret x is the 3-pixel inset plus the width of the characters before the caret, e.g.
            // caret 2 in "abc" adds the width of "ab".
            this.caretX = (this.x + 3) + this.getFont().charsWidth(text, 0, this.caretPos);
        }
        int cursorX = this.caretX;
        int cursorPos = this.caretPos;
        int length = this.textLength;
        if (text.length != 0) {
            int textY = this.y + 3;
            // Text is clipped to the field area starting at the inner margin.
            g.setClip(this.x + 3, this.y, fieldWidth - 3, fieldHeight - 1);
            int textX = this.x + 3;
            // Right (2) and centre (1) alignment apply only while unfocused; focused text is
            // always left-aligned, which the caret x computed above assumes.
            if (this.alignment != 0) {
                if (!this.focused) {
                    if (this.alignment == 2) {
                        g.drawChars(text, 0, length, this.x + fieldWidth - 3, textY, Graphics.TOP | Graphics.RIGHT);
                    } else if (this.alignment == 1) {
                        g.drawChars(text, 0, length, this.x + fieldWidth / 2, textY, Graphics.TOP | Graphics.HCENTER);
                    }
                } else {
                    g.drawChars(text, 0, length, textX, textY, Graphics.TOP | Graphics.LEFT);
                }
            } else {
                g.drawChars(text, 0, length, textX, textY, Graphics.TOP | Graphics.LEFT);
            }
        }
        // The full-screen clip is restored before the caret is drawn.
        g.setClip(0, 0, this.screen.getWidth(), this.screen.getHeight());
        if (this.focused) {
            // mode 1 draws a block over the current character, mode 2 a thin bar
            byte cursorMode = (byte) (this.idle ? 2 : 1);
            int cursorY = this.y + 3;
            int cursorHeight = this.font.getHeight();
            g.setColor(0);
            if (cursorMode == 1) {
                // The block cursor reads the character at the caret, where a composing character
                // stays because handleKey does not move past it while not idle.
                char c = text[cursorPos];
                int charWidth = this.font.charWidth(c);
                g.fillRect(cursorX, cursorY, charWidth + 1, cursorHeight);
                // The character is redrawn in a contrasting colour, clipped to its own cell.
                g.setColor(16711422);
                g.setClip(cursorX, cursorY, charWidth, cursorHeight);
                g.drawChar(c, cursorX, cursorY, Graphics.TOP | Graphics.LEFT);
                g.setClip(0, 0, this.screen.getWidth(), this.screen.getHeight());
                return;
            }
            // Idle: a one-pixel bar at the caret.
            g.fillRect(cursorX, cursorY, 1, cursorHeight);
        }
    }

    protected final void updateHeight() {
        // Font height plus 6: text starts 3 pixels below the top, leaving 3 below, e.g. font 12
        // gives 18.
        this.height = this.font.getHeight() + 2 + 2 + 2;
    }

    public final synchronized boolean handleKey(int key) {
        boolean changed = false;
        if (key != PlatformHelper.getUpKey() && key != PlatformHelper.getDownKey()) {
            cancelTimer();
            // While a character is still being composed and resetIfKeyChanged returns true, the
            // caret steps past it before the new key is handled.
            if (!this.directInput && !this.idle && resetIfKeyChanged(key)) {
                this.model.moveRight();
            }
            // idle is captured here because it is read again after nextMultiTapChar, and both
            // values are used.
            boolean wasIdle = this.idle;
            if (key == PlatformHelper.getLeftKey()) {
                changed = this.model.moveLeft();
            } else if (key == PlatformHelper.getRightKey()) {
                changed = this.model.moveRight();
            } else if (this.enabled) {
                // '*' and the clear key delete, '#' and digits go through multi-tap
                if (key != Canvas.KEY_STAR && key != PlatformHelper.getClearKey()) {
                    if (!this.directInput) {
                        if (key == Canvas.KEY_POUND || key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9) {
                            char c;
                            // A '\0' from nextMultiTapChar returns at once, without restarting the
                            // timer or recording lastKey.
                            if ((c = nextMultiTapChar(key)) == '\0') {
                                return false;
                            }
                            changed = this.model.insert(c, wasIdle);
                            // If idle by now the caret moves past the inserted character;
                            // otherwise it stays on it for the block cursor.
                            if (this.idle) {
                                this.model.moveRight();
                            }
                        }
                    } else {
                        // Direct input casts the key code to a char and always moves past it.
                        changed = this.model.insert((char) key, true);
                        this.model.moveRight();
                    }
                } else {
                    changed = this.model.backspace();
                }
            }
            if (changed) {
                this.screen.repaint();
            }
            // The timer restarts after every handled horizontal or editing key, and lastKey is
            // kept for the next resetIfKeyChanged check.
            startTimer();
            this.lastKey = key;
            return changed;
        }
        return false;
    }
}
