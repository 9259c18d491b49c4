package elnono.wizi.textui;

/**
 * A buffer used to store and manage user input or other textual information for input
 * fields such as {@link TextField}.
 *
 * @see TextBuffer
 * @see MaskedTextBuffer
 */
public interface EditBuffer {

    /**
     * Moves the caret 1 position to the left if this is allowed considering the contents of
     * the buffer and the position of the caret.
     *
     * @return whether the caret was moved to the left without problems.
     */
    boolean moveLeft();

    /**
     * Shifts the position of the caret to the right if this is allowed considering the
     * position of the caret and the contents of the buffer.
     *
     * @return whether the caret position was changed
     */
    boolean moveRight();

    /**
     * Moves the caret 1 character to the left and deletes the character at that position,
     * shifting the following characters to the left.
     *
     * @return If the deletion could be carried out.
     */
    boolean backspace();

    /**
     * Inserts a character in the buffer.
     *
     * @param insertMode whether the character should be placed in the buffer as an insertion or if it should rather
     *                   replace the character currently occupying the position of the caret.
     *
     * @return whether the insertion was done without problems
     */
    boolean insert(char ch, boolean insertMode);

    /**
     * Provides access to the contents of this buffer. Note that the character array being
     * returned is the internal buffer itself, not a copy. Callers must not change the
     * contents of the array. Use {@link #length()} to find out how many of the returned
     * characters actually contain user input.
     *
     * @return the buffer, including any insignificant character padding at the right hand
     *         side
     */
    char[] getChars();

    /**
     * Provides access to the contents of this buffer in the form of a String, similarly to
     * {@link #getChars()}, although as a String instead of as a char array.
     *
     * @return user-inputed text in the form of a String
     */
    String getText();

    /**
     * Returns the number of characters in this buffer. The number returned considers only
     * the part of the buffer containing user input (i.e. excluding any padding)
     *
     * @return Number of characters
     */
    int length();

    /**
     * Associates the specified text with this object, erasing any previous contents. Text
     * longer than the buffer is truncated.
     *
     * @param text the text to keep in the buffer
     */
    void setText(String text);

    /**
     * Caret index, from 0 to length(): insertion and overwriting happen at this index and
     * backspace removes the character just before it. Implementations return a display array from
     * getChars() that may differ from getText().
     */
    int getCaretPosition();
}
