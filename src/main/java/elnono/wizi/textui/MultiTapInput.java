/*
 * Base for widgets that turn keypad presses into characters by multi-tap: repeated presses of one
 * key cycle through that key's row of characters, skipping any that the constructor's mask does
 * not allow. Subclasses combine resetIfKeyChanged, lastKey, nextMultiTapChar and startTimer with
 * the EditBuffer returned by getEditable. startTimer arms the one-second TimeoutTask only while
 * idle is false, and that task commits the pending character by moving the caret right.
 */
package elnono.wizi.textui;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;

public abstract class MultiTapInput extends Widget {
   /**
    * Every character the mask allows; nextMultiTapChar skips any table entry that is not in here.
    */
   private char[] chars;
   /**
    * False while the last tapped character can still be replaced by another press of the same key.
    */
   protected volatile boolean idle;
   /**
    * Position in the current key's row where the next tap starts looking.
    */
   private volatile int charInd;
   private static char[][] MULTI_TAP_CHARS;
   private static int[] KEYS_ORDER;
   protected int lastKey;
   public boolean enabled;
   private Timer timer;

   static {
      // Row k holds the characters of the key at KEYS_ORDER[k], in tap order.
      MULTI_TAP_CHARS = new char[][]{{' ', '0', '\n'}, {'.', ',', '?', '!', '1', '@', '\'', '-', '_', '(', ')', ':', ';', '&', '/', '%', '*', '#', '+', '<', '=', '>', '"', '$', '~', '`', '^', '=', '\\', '|', '[', ']'}, {'a', 'b', 'c', '2'}, {'d', 'e', 'f', '3'}, {'g', 'h', 'i', '4'}, {'j', 'k', 'l', '5'}, {'m', 'n', 'o', '6'}, {'p', 'q', 'r', 's', '7'}, {'t', 'u', 'v', '8'}, {'w', 'x', 'y', 'z', '9'}, {' '}};
      // These are the key codes of 0 to 9 and #. Any other key code bypasses the table.
      KEYS_ORDER = new int[]{Canvas.KEY_NUM0, Canvas.KEY_NUM1, Canvas.KEY_NUM2, Canvas.KEY_NUM3,
            Canvas.KEY_NUM4, Canvas.KEY_NUM5, Canvas.KEY_NUM6, Canvas.KEY_NUM7, Canvas.KEY_NUM8, Canvas.KEY_NUM9,
            Canvas.KEY_POUND};
   }

   public MultiTapInput(int mask) {
      super();
      this.chars = null;
      this.idle = true;
      this.charInd = 0;
      this.lastKey = 0;
      this.enabled = true;
      this.timer = null;
      this.selectable = true;
      // Mask bits: 1 adds the digits, 2 the lowercase letters, 4 the uppercase letters, and 128
      // the full punctuation set with space; only without 128, 8 adds a short symbol set and 16 a
      // space. The array is sized by summing the parts and then filled in the same order, so mask
      // 1|16 gives 11 characters.
      int capacity = 0;
      if ((mask & 1) > 0) {
         capacity += "0123456789".length();
      }

      if ((mask & 2) > 0) {
         capacity += "ABCDEFGHIJKLMNOPQRSTUVWXYZ".length();
      }

      if ((mask & 4) > 0) {
         capacity += "abcdefghijklmnopqrstuvwxyz".length();
      }

      if ((mask & 128) > 0) {
         capacity += " ~`!@#$%^&*()_-+=\\|'\".,/?<>:;[]".length();
      } else {
         if ((mask & 8) > 0) {
            capacity += "~_.@".length();
         }

         if ((mask & 16) > 0) {
            capacity += " ".length();
         }
      }

      this.chars = new char[capacity];
      int i = 0;
      if ((mask & 1) > 0) {
         int length = "0123456789".length();

         for(int j = 0; j < length; ++j) {
            this.chars[i++] = "0123456789".charAt(j);
         }
      }

      if ((mask & 2) > 0) {
         int length = "abcdefghijklmnopqrstuvwxyz".length();

         for(int j = 0; j < length; ++j) {
            this.chars[i++] = "abcdefghijklmnopqrstuvwxyz".charAt(j);
         }
      }

      if ((mask & 4) > 0) {
         int length = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".length();

         for(int j = 0; j < length; ++j) {
            this.chars[i++] = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".charAt(j);
         }
      }

      if ((mask & 128) > 0) {
         int length = " ~`!@#$%^&*()_-+=\\|'\".,/?<>:;[]".length();

         for(int j = 0; j < length; ++j) {
            this.chars[i++] = " ~`!@#$%^&*()_-+=\\|'\".,/?<>:;[]".charAt(j);
         }
      } else {
         if ((mask & 8) > 0) {
            int length = "~_.@".length();

            for(int j = 0; j < length; ++j) {
               this.chars[i++] = "~_.@".charAt(j);
            }
         }

         if ((mask & 16) > 0) {
            int length = " ".length();

            for(int j = 0; j < length; ++j) {
               this.chars[i++] = " ".charAt(j);
            }
         }
      }

   }

   /**
    * Does not store the new key. The caller must update lastKey itself.
    */
   protected final boolean resetIfKeyChanged(int key) {
      if (key != this.lastKey) {
         this.idle = true;
         this.charInd = 0;
         return true;
      } else {
         return false;
      }
   }

   /**
    * The search walks at most one full cycle of the key's row from charInd, wrapping around. The
    * first allowed character becomes the result, and charInd moves past it. If a second allowed
    * character turns up, the method returns at once with idle false, because a further tap would
    * change the result. For example, key 2 with only digits allowed gives '2' with idle true,
    * while with lowercase allowed the first tap gives 'a', charInd 1 and idle false.
    */
   protected final char nextMultiTapChar(int keyCode) {
      int iCharsTable = -1;

      for(int k = 0; k < KEYS_ORDER.length; ++k) {
         if (KEYS_ORDER[k] == keyCode) {
            iCharsTable = k;
            break;
         }
      }

      // Keys outside the table are returned as their own code and end any tap cycle.
      if (iCharsTable == -1) {
         this.idle = true;
         this.charInd = 0;
         return (char)keyCode;
      } else {
         int iCharTry = this.charInd;
         int rowLength = MULTI_TAP_CHARS[iCharsTable].length;
         if (iCharTry >= rowLength) {
            iCharTry %= rowLength;
         }

         char mappedChar = '\0';

         for(int n = 0; n < rowLength; ++n) {
            char charTo = MULTI_TAP_CHARS[iCharsTable][iCharTry];
            boolean allowed = false;

            for(int j = 0; j < this.chars.length; ++j) {
               if (this.chars[j] == charTo) {
                  allowed = true;
                  break;
               }
            }

            if (allowed) {
               // another allowed character on the same key keeps the tap cycle open
               if (mappedChar != '\0') {
                  this.idle = false;
                  return mappedChar;
               }

               this.charInd = iCharTry + 1;
               mappedChar = charTo;
            }

            iCharTry = (iCharTry + 1) % rowLength;
         }

         // If only one character on the row is allowed, it is final. If none is, the result is
         // '\0'.
         this.idle = true;
         this.charInd = 0;
         return mappedChar;
      }
   }

   protected abstract EditBuffer getEditable();

   protected final void resetTap() {
      this.idle = true;
      this.charInd = 0;
   }

   protected final synchronized void cancelTimer() {
      if (this.timer != null) {
         this.timer.cancel();
         this.timer = null;
      }

   }

   /**
    * Call this after a tap; a timer is created only when that tap left the cycle open.
    */
   protected final void startTimer() {
      if (!this.idle) {
         this.timer = new Timer();
         this.timer.schedule(new MultiTapInput.TimeoutTask(this), 1000L);
      }

   }

   final class TimeoutTask extends TimerTask {
      private final MultiTapInput owner;
      private final Timer timer;

      public TimeoutTask(MultiTapInput input) {
         super();
         this.owner = MultiTapInput.this;
         // This is read after startTimer has stored the new Timer, so it identifies the timer this
         // task was scheduled on.
         this.timer = MultiTapInput.this.timer;
      }

      /**
       * After one second without another tap, this commits the pending character by moving the
       * caret past it. It holds the owner's lock, as the key handlers do, and does nothing once a
       * newer tap has cancelled or replaced its timer.
       */
      public final void run() {
         synchronized (this.owner) {
            if (this.owner.timer != this.timer) {
               return;
            }
            this.owner.resetTap();
            this.owner.getEditable().moveRight();
            this.owner.screen.repaint();
            this.owner.cancelTimer();
         }
      }
   }
}
