package elnono.wizi.textui;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import elnono.wizi.core.PlatformHelper;
import elnono.wizi.ui.Fonts;

/**
 * Multi-line editor on MultiTapInput, backed by a WrappedTextBuffer that wraps to the widget width
 * minus 3 and tracks the top visible line, the current line, the column and the scroll offset.
 * handleKey works like InputField: caret moves, deletion on '*' or clear, and '#' and digits
 * through multi-tap or as raw key codes in direct input mode, with the timer restarted and lastKey
 * stored after each handled key. paint draws visibleRows lines from buffer.topLine, then a block
 * or bar caret measured along the current line. setText and resize replace the buffer outright.
 */
public final class TextEditor extends MultiTapInput {
    private boolean directInput;
    private int visibleRows;
    public WrappedTextBuffer buffer;
    /**
     * Set true in the constructor; when false, non-left alignment is used and no caret is drawn.
     */
    private boolean showCursor;

    public final void setDirectInput(boolean directInput) {
        this.directInput = directInput;
    }

    public TextEditor() {
        this(null, 3, 255);
    }

    public TextEditor(String text) {
        this(text, 3, 255);
    }

    private TextEditor(String text, int rows, int maxLength) {
        super(255);
        this.directInput = false;
        this.showCursor = true;
        this.visibleRows = 3;
        if (this.visibleRows < 1) {
            this.visibleRows = 3;
        }
        this.focusForeground = 0;
        this.foreground = 0;
        // setFont runs while buffer is still null; its null check covers this. setText then builds
        // the buffer.
        this.setFont(Fonts.inputFont);
        this.selectable = true;
        this.setText(text);
    }

    public final void resize(int newWidth) {
        this.width = newWidth;
        // The old text is read before the buffer is replaced; setText then builds another buffer
        // at the new width and fills it.
        String oldContent = this.buffer.getText();
        this.buffer = new WrappedTextBuffer(this.visibleRows, newWidth - 3, this.font);
        this.setText(oldContent);
    }

    public final void setText(String text) {
        // Each call builds a fresh buffer, so caret and scroll positions start over.
        this.buffer = new WrappedTextBuffer(this.visibleRows, this.width - 3, this.font);
        this.buffer.setText(text);
    }

    protected final EditBuffer getEditable() {
        return this.buffer;
    }

    public final void setFont(Font newFont) {
        // super.setFont recomputes height first; height depends only on font and visibleRows.
        super.setFont(newFont);
        if (this.buffer != null) {
            this.buffer.setFont(newFont);
        }
    }

    public final void paint(Graphics g) {
        int textX = this.x + 1 + 1 + 1;
        this.fillBackground(g);
        g.setColor(0);
        g.drawRect(this.x, this.y, this.width - 1, this.height - 1);
        if (this.focused) {
            g.drawRect(this.x + 1, this.y + 1, this.width - 3, this.height - 3);
        }
        this.applyStyle(g);
        int lineY = this.y + 3;
        String text = this.buffer.getText();
        // Rows past the end of buffer.lines end the loop through the exception caught from
        // elementAt.
        for (int i = this.buffer.topLine; i < this.buffer.topLine + this.visibleRows; i++) {
            WrappedTextBuffer.LineSpan span;
            try {
                span = (WrappedTextBuffer.LineSpan) this.buffer.lines.elementAt(i);
            } catch (Exception e) {
                break;
            }
            // Right or centre alignment is used only when showCursor is false; otherwise text
            // stays left-aligned, which the caret x measurement assumes.
            if (this.alignment != 0 && !this.showCursor) {
                if (this.alignment == 2) {
                    g.drawSubstring(text, span.start, span.end - span.start, this.x + this.width - 3, lineY, Graphics.TOP | Graphics.RIGHT);
                } else if (this.alignment == 1) {
                    g.drawSubstring(text, span.start, span.end - span.start, this.x + this.width / 2, lineY, Graphics.TOP | Graphics.HCENTER);
                }
            } else {
                g.drawSubstring(text, span.start, span.end - span.start, textX, lineY, Graphics.TOP | Graphics.LEFT);
            }
            lineY += this.font.getHeight();
        }
        super.paint(g);
        if (this.showCursor) {
            if (this.focused) {
                // Caret index is the current line's start plus the column; caret y is scrollOffset
                // rows below the inset, e.g. offset 2 with font 12 gives y+3+24.
                int caretIndex = this.buffer.columnInLine + this.buffer.currentLine.start;
                int caretY = this.y + 3 + this.buffer.scrollOffset * this.font.getHeight();
                int caretHeight = this.font.getHeight();
                int cursorX = this.x + 1 + 1 + 1;
                // Sums the character widths from the line start up to the caret.
                for (int i2 = this.buffer.currentLine.start; i2 < caretIndex; i2++) {
                    cursorX += this.font.charWidth(this.buffer.text.charAt(i2));
                }
                g.setColor(0);
                if (!this.idle) {
                    // block cursor over the character still being composed
                    char c = this.buffer.text.charAt(caretIndex);
                    int charWidth = this.font.charWidth(c);
                    g.fillRect(cursorX, caretY, charWidth + 1, caretHeight);
                    g.setColor(16777215);
                    g.setClip(cursorX, caretY, charWidth, caretHeight);
                    g.drawChar(c, cursorX, caretY, Graphics.TOP | Graphics.LEFT);
                    g.setClip(0, 0, this.screen.getWidth(), this.screen.getHeight());
                    return;
                }
                // Idle: a one-pixel bar.
                g.fillRect(cursorX, caretY, 1, caretHeight);
            }
        }
    }

    protected final void updateHeight() {
        // visibleRows lines plus 6 pixels, e.g. font 12 with 3 rows gives 42.
        this.height = (this.font.getHeight() * this.visibleRows) + 2 + 2 + 2;
    }

    public final synchronized boolean handleKey(int key) {
        boolean changed = false;
        if (key != PlatformHelper.getUpKey() && key != PlatformHelper.getDownKey()) {
            cancelTimer();
            // Unlike InputField, idle is read before the pending character is committed. The
            // commit happens only while the cursor is shown, and then the new key inserts.
            boolean wasIdle = this.idle;
            if (!this.directInput && !wasIdle && resetIfKeyChanged(key) && this.showCursor) {
                this.buffer.moveRight();
                wasIdle = true;
            }
            if (key == PlatformHelper.getLeftKey()) {
                changed = this.buffer.moveLeft();
            } else if (key == PlatformHelper.getRightKey()) {
                changed = this.buffer.moveRight();
            } else if (this.enabled) {
                // '*' and the clear key delete, '#' and digits go through multi-tap
                if (key != Canvas.KEY_STAR && key != PlatformHelper.getClearKey()) {
                    if (!this.directInput) {
                        if (key == Canvas.KEY_POUND || key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9) {
                            char c;
                            // A '\0' returns without restarting the timer or recording lastKey.
                            if ((c = nextMultiTapChar(key)) == '\0') {
                                return false;
                            }
                            changed = this.buffer.insert(c, wasIdle);
                            // Once idle, the caret moves past the inserted character; otherwise it
                            // stays on it for the block cursor.
                            if (this.idle) {
                                this.buffer.moveRight();
                            }
                        }
                    } else {
                        // Direct input casts the key code to a char and always advances.
                        changed = this.buffer.insert((char) key, true);
                        this.buffer.moveRight();
                    }
                } else {
                    changed = this.buffer.backspace();
                }
            }
            if (changed) {
                this.screen.repaint();
            }
            // The timer restarts and lastKey is kept for the next resetIfKeyChanged check.
            startTimer();
            this.lastKey = key;
            return changed;
        }
        return false;
    }
}
