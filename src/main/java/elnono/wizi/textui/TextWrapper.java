package elnono.wizi.textui;

import javax.microedition.lcdui.Font;

/**
 * Given a text to wrap, font and width, divides the text into several segments, so that the
 * text fits into the available width without losing text.
 */

final class TextWrapper {
    /* ==== Fields ==== */

    /** Buffered copy of the text to break. */
    protected char[] buffer;
    /** Holds a pair of integers for each text chunk as follows: <code>{ sliceStart, sliceEnd }</code>. */
    protected int[] breaks;
    /** Number of line-splits broken by the last <code>wrap()</code> operation. */
    protected int breakCount;

    /* ==== Constructors ==== */

    /**
     * Creates a new text wrapper for the specifies parameters. After creating the wrapper (never
     * <code>null</code>) simply <code>wrap()</code> the text to split it into lines.
     *
     * @param text
     * @param font
     * @param width not used; the constructor wraps with a width of 0.
     */
    public TextWrapper(String text, Font font, int width) {
        // Width 0 makes wrap return at once, leaving buffer and breaks null and the line count 0.
        wrap(text, font, 0);
    }

    /* ==== Internal utilities ==== */

    private void addBreak(int start, int end) {
        // Grows to twice the size plus one pair: 2, 6, 14 ints, i.e. 1, 3, 7 slices.
        if (breakCount << 1 >= breaks.length) {
            int[] newSlices = new int[(breaks.length << 1) + 2];
            // Original contents
            System.arraycopy(breaks, 0, newSlices, 0, breaks.length);
            breaks = newSlices;
        }
        // New break
        breaks[breakCount << 1] = start;
        breaks[(breakCount << 1) + 1] = end;
        breakCount++;
    }

    /* ==== Public API ==== */
    /** Uses the specified parameters to wrap the text into as many lines as necessary. */
    public final void wrap(String text, Font font, int width) {
        // Make sure we have sane params
        buffer = null;
        breaks = null;
        breakCount = 0;
        if (text == null || font == null || width <= 0)
            return;

        // Update internal state as required
        char c;
        int lineStart = 0, charPos = 0, lastWhitespace = -1,
                lineWidth = 1, len = text.length();
        this.buffer = text.toCharArray();
        this.breaks = new int[2];
        breakCount = 0;

        for (charPos = 0; charPos < len; charPos++) {
            c = buffer[charPos];

            // A newline always ends the current line
            if (c == '\n') {
                addBreak(lineStart, charPos);
                lineWidth = 1;

                // Replace endline with whitespace
                buffer[charPos] = ' ';
                lineStart = charPos + 1;
                lastWhitespace = lineStart;

            } else {

                // Find the most convenient place to split the text
                if (c == ' ') {
                    lastWhitespace = charPos;

                    // Skip leading white-space of a line
                    if (lineStart == charPos) {
                        lineStart++;
                        continue;
                    }
                }

                // Break once the line gets too wide, preferably after the last whitespace
                lineWidth += font.charWidth(c);
                if (lineWidth < width - 1/* See lineWidth initialization */) {
                    continue;
                }

                // Break after the last space in the line; with none, the overflowing character
                // starts the next line.
                if (lastWhitespace > lineStart) {
                    charPos = lastWhitespace + 1;
                }
                addBreak(lineStart, charPos);
                lineWidth = 1;

                lineStart = charPos;
                lastWhitespace = charPos;

                // Cancel ++ operation
                charPos--;
            }
        }

        // Take whatever is left into a line of its own
        addBreak(lineStart, len);
    }

    /**
     * Returns the number of lines produced by the last {@link #wrap(String , Font , int)}; 0 if
     * the text could not be wrapped.
     */
    public final int getLineCount() {
        return breakCount;
    }

}
