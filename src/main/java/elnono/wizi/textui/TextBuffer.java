package elnono.wizi.textui;

/** A simple buffer used by TextField to store and manage user input. Not thread safe. */
public final class TextBuffer implements EditBuffer {
    private int caret = 0;
    private char[] chars;
    private int length = 0;

    /**
     * Creates a new TextBuffer with enough capacity to hold
     * <code>capacity</code> characters.
     *
     * @param capacity number of characters that the buffer can handle
     */
    public TextBuffer(int capacity) {
        if (capacity >= 0) {
            this.chars = new char[capacity];
        }
    }

    public final boolean moveLeft() {
        if (caret > 0) {
            caret--;
        } else
            return false;
        return true;
    }

    public final boolean moveRight() {
        // The caret never passes the end of the text.
        if (caret < length && caret < chars.length) {
            caret++;
        } else
            return false;
        return true;
    }

    public final boolean backspace() {
        if (!moveLeft())
            return false;

        // Example: "abc" with caret 2 becomes "ac" with caret 1; at caret 0 nothing is deleted.
        if (caret < 0 || caret >= length)
            return false;

        length--;
        if(caret != length) {
            // Collapse subsequent characters to the right
            System.arraycopy(chars, caret + 1, chars, caret, length - caret);
        }

        // Set the now abandoned cell to a null char
        chars[length] = '\0';

        return true;
    }

    public final boolean insert(char ch, boolean insertMode) {
        // A full buffer rejects insertion but still allows overwriting.
        if (length >= chars.length && insertMode)
            return false;

        // Make sure we can exit this loop
        if (caret >= length)
            caret = length;
        // Overwrite on a full buffer: capacity 10, length 10, caret 10 becomes caret 9, and the
        // last character is replaced.
        while (caret >= chars.length) // >= since it can be equal to chars.length
            moveLeft();
        while (caret < 0)
            moveRight();

        if (insertMode && caret != length) {
            if (caret != length) {
                // Expand subsequent characters to the right
                System.arraycopy(chars, caret, chars, caret + 1, length - caret);
            }
            chars[caret] = ch;
            length++;
        } else {
            chars[caret] = ch;
            if (caret == length)
                length++;
        }
        return true; // sucess
    }


    public final int length() {
        return length;
    }

    public final String getText() {
        return new String(chars, 0, length);
    }

    public final char[] getChars() {
        return chars;
    }

    public final void setText(String text) {
        int len = text == null ? 0 : text.length();
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (i >= len) ? '\0' : text.charAt(i);
        }
        // Longer text is cut to capacity: 12 characters in a 10-slot buffer leave length 10. Null
        // gives an empty buffer; the caret goes to the end.
        length = (len <= chars.length ? len : chars.length);
        caret = length;
    }


    public final int getCaretPosition() {
        return caret;
    }

}
