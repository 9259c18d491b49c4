/*
 * Holds editable text in a StringBuffer and splits it into LineSpan ranges that fit a pixel width.
 * The caret is tracked as a text position together with its line, its column and a scroll window
 * of maxVisibleLines lines. Every edit rewraps the whole text. lineAt finds the caret's line, and
 * topLine plus scrollOffset give that line's index, with scrollOffset kept inside the window. Mode
 * 1, which the constructor sets, wraps at spaces and newlines, while mode 2 breaks anywhere.
 */
package elnono.wizi.textui;

import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class WrappedTextBuffer implements EditBuffer {
   protected StringBuffer text;
   protected Vector lines;
   protected LineSpan currentLine;
   private byte mode;
   private int caret;
   protected int columnInLine;
   private int maxVisibleLines;
   private int maxWidth;
   protected int scrollOffset;
   int topLine;
   private Font font;

   public WrappedTextBuffer(int maxVisibleLines, int maxWidth, Font font) {
      super();
      this.mode = 1;
      this.caret = 0;
      this.columnInLine = 0;
      this.scrollOffset = 0;
      this.topLine = 0;
      this.text = new StringBuffer();
      this.lines = new Vector();
      this.maxVisibleLines = maxVisibleLines;
      this.maxWidth = maxWidth;
      this.font = font;
      this.topLine = 0;
      this.caret = 0;
      this.columnInLine = 0;
      this.scrollOffset = 0;
      this.currentLine = new LineSpan(0, 0);
   }

   private void wrapLines() {
      int length = this.text.length();
      this.lines.removeAllElements();
      if (length == 0) {
         return;
      }

      if (this.mode == 2) {
         // break anywhere: as many characters per line as fit
         int end = 0;

         // end grows until substring(start, end) is wider than maxWidth, and the line stored is
         // start to end-1. end then steps back one, so the next line starts at the first character
         // that did not fit.
         while(true) {
            int start = end;

            do {
               ++end;
               if (end > this.text.length()) {
                  break;
               }
            } while(this.font.stringWidth(this.text.toString().substring(start, end)) <= this.maxWidth);

            this.addLine(start, end - 1);
            if (end > this.text.length()) {
               return;
            }

            --end;
         }
      }

      if (this.mode == 1) {
         // word wrap: break after the last space of a line, or inside a word that has none
         int lineStart = 0;
         int lastSpace = -1;
         int lineWidth = 1;

         // lineWidth starts at 1, and a line is cut once it plus one reaches maxWidth. The cut
         // falls just after the last space past lineStart, or else at the current character, and
         // the scan resumes at the cut. For example, with 5-pixel characters and maxWidth 20, "ab
         // cd" becomes 0..3 and 3..5. A space at a line's start is skipped, and a newline ends its
         // line without being part of it.
         for(int i = 0; i < length; ++i) {
            char ch;
            if ((ch = this.text.charAt(i)) == '\n') {
               this.addLine(lineStart, i);
               lineWidth = 1;
               lastSpace = lineStart = i + 1;
            } else {
               if (ch == ' ') {
                  lastSpace = i;
                  if (lineStart == i) {
                     ++lineStart;
                     continue;
                  }
               }

               if ((lineWidth += this.font.charWidth(ch)) + 1 >= this.maxWidth) {
                  int breakIndex = lastSpace > lineStart ? lastSpace + 1 : i;
                  this.addLine(lineStart, breakIndex);
                  lineWidth = 1;
                  lineStart = breakIndex;
                  lastSpace = breakIndex;
                  i = breakIndex - 1;
               }
            }
         }

         this.addLine(lineStart, length);
      }

   }

   private void addLine(int start, int end) {
      this.lines.addElement(new LineSpan(start, end));
   }

   public final boolean moveLeft() {
      return this.moveCaret(-1, 0);
   }

   public final boolean moveRight() {
      return this.moveCaret(1, 0);
   }

   /**
    * After clamping to 0..length, the caret's line, column and scroll are recomputed from the
    * current lines.
    */
   private boolean moveCaret(int offset, int magic) {
      int lineCount = this.lines.size();
      this.caret += offset;
      if (this.caret < 0) {
         this.caret = 0;
         return false;
      } else if (this.caret > this.text.length()) {
         this.caret = this.text.length();
         return false;
      } else {
         int targetLineIndex;
         if ((targetLineIndex = this.lineAt(this.caret)) == -1) {
            return false;
         } else {
            this.currentLine = (LineSpan)this.lines.elementAt(targetLineIndex);
            // lineAt counts end as part of a line, so a caret at a wrap point belongs to two
            // lines. Here it is placed at the start of the next one; at a newline, which the next
            // line starts after, it stays at the end of this one.
            if (this.caret == this.currentLine.end && targetLineIndex != lineCount - 1
                  && ((LineSpan)this.lines.elementAt(targetLineIndex + 1)).start == this.caret) {
               this.currentLine = (LineSpan)this.lines.elementAt(++targetLineIndex);
            }

            this.columnInLine = this.caret - this.currentLine.start;
            if (this.topLine + this.scrollOffset != targetLineIndex) {
               this.scrollOffset += targetLineIndex - (this.topLine + this.scrollOffset);
               if (this.scrollOffset >= this.maxVisibleLines) {
                  ++this.topLine;
                  --this.scrollOffset;
               } else if (this.scrollOffset < 0) {
                  if (this.topLine > 0) {
                     --this.topLine;
                  }

                  ++this.scrollOffset;
               }
            }

            return true;
         }
      }
   }

   public final boolean backspace() {
      // Moving left first leaves the caret on the character to delete; at the start of the text
      // nothing happens.
      if (!this.moveLeft()) {
         return false;
      } else if (this.caret < 0) {
         return false;
      } else if (this.caret >= this.text.length()) {
         return false;
      } else {
         this.text.deleteCharAt(this.caret);
         if (this.currentLine.end - this.currentLine.start == 1) {
            this.moveLeft();
         }

         this.wrapLines();
         // A zero offset recomputes the line, column and scroll of the unchanged caret against the
         // rewrapped lines.
         this.moveCaret(0, 0);
         return true;
      }
   }

   public final boolean insert(char character, boolean insert) {
      if (this.caret < 0) {
         this.caret = 0;
      }

      // Overwriting at the end of the text has no character to replace, so it inserts instead.
      if (!insert && this.caret == this.text.length()) {
         insert = true;
      }

      if (insert) {
         this.text.insert(this.caret, character);
      } else {
         this.text.setCharAt(this.caret, character);
      }

      // The caret is not moved here, so its line and column stay as they were until the caller
      // moves it, as the multi-tap timeout does with moveRight.
      this.wrapLines();
      return true;
   }

   public final String getText() {
      return this.text.toString();
   }

   public final void setText(String text) {
      if (text == null) {
         this.text = new StringBuffer();
      } else {
         this.text = new StringBuffer(text);
      }

      this.wrapLines();
      this.setCaret(this.text.length());
   }

   public final void setFont(Font font) {
      this.font = font;
      // Rewrapping through setText also moves the caret to the end of the text.
      this.setText(this.text.toString());
   }

   /**
    * Returns the first line whose start..end, both inclusive, contains the position, or -1 when
    * there is none, as with empty text.
    */
   private int lineAt(int position) {
      int i = 0;

      for(int length = this.lines.size(); i < length; ++i) {
         LineSpan ln = (LineSpan)this.lines.elementAt(i);
         if (position >= ln.start && position <= ln.end) {
            return i;
         }
      }

      return -1;
   }

   public final int getCaretPosition() {
      return this.caret;
   }

   private boolean setCaret(int index) {
      this.caret = index;
      this.topLine = 0;
      this.scrollOffset = 0;
      this.columnInLine = 0;
      this.currentLine = new LineSpan(0, 0);
      int lineIndex;
      if ((lineIndex = this.lineAt(index)) == -1) {
         return false;
      } else {
         this.currentLine = (LineSpan)this.lines.elementAt(lineIndex);

         while(this.topLine + this.scrollOffset != lineIndex) {
            ++this.scrollOffset;
            if (this.scrollOffset >= this.maxVisibleLines) {
               ++this.topLine;
               --this.scrollOffset;
            }
         }

         this.columnInLine = index - this.currentLine.start;
         return true;
      }
   }

   public final int length() {
      return 0;
   }

   public final char[] getChars() {
      return null;
   }

   /**
    * A text range with start inclusive and end exclusive; a newline that ends a line lies outside
    * both that line and the next.
    */
   public static final class LineSpan {
      public int start;
      public int end;

      public LineSpan(int start, int end) {
         this.start = start;
         this.end = end;
      }
   }
}
