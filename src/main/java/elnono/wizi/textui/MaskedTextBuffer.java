package elnono.wizi.textui;

/**
 * An {@link EditBuffer} implementation that works like a {@link TextBuffer} except that it
 * masks its contents. That is, all characters keep being placed in a non-masked version as
 * well (that is, retrievable by calling {@link #getText()}), but the masked version only
 * keeps asterix '*' characters for displaying purposes.  So e.g. After inserting a char 't'
 * in a {@link TextBuffer}, both the masked and non-masked versions would only contain the
 * character 't'. The same operation for a {@link MaskedTextBuffer} would mean that its
 * masked version would contain '*' after that insertion.
 */
public final class MaskedTextBuffer implements EditBuffer {
    /**
     * Caret index into both arrays, from 0 to length; the next insert lands here.
     */
    private int caret = 0;
    /**
     * Display copy: a typed character stays visible here until the caret moves past it, then
     * becomes '*'.
     */
    private char[] maskedChars;
    /**
     * Real text. Both arrays have the same size and are always shifted together so their indices
     * stay aligned.
     */
    private char[] chars;
    private int length = 0;

    /**
     * Creates a new MaskedTextBuffer with enough capacity to hold
     * <code>capacity</code> characters.
     *
     * @param capacity number of characters that the buffer can handle
     */
    public MaskedTextBuffer(int capacity) {
        if (capacity >= 0) {
            maskedChars = new char[capacity];
            chars = new char[capacity];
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
        if (caret < length && caret < maskedChars.length) {
            // This is where masking happens: the character is hidden only once the caret steps
            // over it.
            maskedChars[caret] = '*';
            caret++;
        } else
            return false;
        return true;
    }

    public final boolean backspace() {
        if (!moveLeft())
            return false;

        // Unreachable after a successful moveLeft while caret stays below length; it keeps the
        // arraycopy counts non-negative.
        if (caret < 0 || caret >= length)
            return false;

        length--;
        if (caret != length) {
            // Collapse subsequent characters to the right
            System.arraycopy(maskedChars, caret + 1, maskedChars, caret, length - caret);
            System.arraycopy(chars, caret + 1, chars, caret, length - caret);
        }

        // Set the now abandoned cell to a null char
        maskedChars[length] = '\0';
        chars[length] = '\0';

        return true;
    }

    public final boolean insert(char ch, boolean insertMode) {
        if (length >= maskedChars.length && insertMode)
            return false;

        // Make sure we can exit this loop
        if (caret >= length)
            caret = length;
        while (caret >= maskedChars.length) // >= since it can be equal to maskedChars.length
            moveLeft();
        while (caret < 0)
            moveRight();

        if (insertMode && caret != length) {
            if (caret != length) {
                // Expand subsequent characters to the right
                System.arraycopy(maskedChars, caret, maskedChars, caret + 1, length - caret);
                System.arraycopy(chars, caret, chars, caret + 1, length - caret);
            }
            maskedChars[caret] = ch;
            chars[caret] = ch;
            length++;
        } else {
            // The new character is shown as typed in the display copy until moveRight masks it.
            maskedChars[caret] = ch;
            chars[caret] = ch;
            if (caret == length) {
                length++;
            }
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
        // Returns the masked display array, not the real text; use getText() for the input itself.
        return maskedChars;
    }

    public final void setText(String text) {
        int len = text == null ? 0 : text.length();
        for (int i = 0; i < maskedChars.length; i++) {
            // Text set here goes into the display array already masked.
            chars[i] = (i >= len) ? '\0' : text.charAt(i);
            maskedChars[i] = (i >= len) ? '\0' : '*';
        }
        length = (len <= maskedChars.length ? len : maskedChars.length);
        caret = length;
    }


    public final int getCaretPosition() {
        return caret;
    }

}
