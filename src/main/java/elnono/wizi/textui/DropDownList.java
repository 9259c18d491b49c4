/*
 * A one-line field that shows the selected label with a down-arrow button. On fire it opens a list
 * of label/value pairs, placed below or above the field or, when neither fits, as a scrolling
 * window on the larger side. While the list is open, up and down move a highlight, and fire closes
 * it and commits the highlighted row. The open list is drawn only through paintExpanded, which
 * sets mode to 2 for one paint call; paint then sets mode back to 1.
 */
package elnono.wizi.textui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import elnono.wizi.core.PlatformHelper;

public final class DropDownList extends TextLabel {
   private boolean open = false;
   /**
    * Parallel to values: the same index gives a row's shown text and its value.
    */
   private Vector labels;
   private Vector values;
   private int mode = 1;
   private int width;
   private String selectedLabel = "";
   private String selectedValue = "";
   private int selectedIndex = 0;
   private int listTop = 0;
   private int listHeight = 0;
   /**
    * Indices, inclusive, of the first and last rows drawn while open.
    */
   private int firstVisible = 0;
   private int lastVisible = 0;
   /**
    * Rows in the scrolling window minus one, so lastVisible is firstVisible plus this.
    */
   private int visibleCount = 0;

   public DropDownList(String label, int bottom, int width) {
      super(label, 0);
      this.values = new Vector();
      this.labels = new Vector();
      this.width = width;
      this.selectable = true;
   }

   /**
    * Adds to both vectors at once, which keeps each label at the same index as its value.
    */
   public final void addItem(String label, String value) {
      this.labels.addElement(label);
      this.values.addElement(value);
   }

   public final void paintExpanded(Graphics g) {
      this.mode = 2;
      this.paint(g);
   }

   public final boolean isOpen() {
      return this.open;
   }

   public final void close() {
      this.open = false;
   }

   public final String getSelectedValue() {
      return this.selectedValue;
   }

   /**
    * If the value is not found, i ends at values.size() and the list is left as a new one starts:
    * the first row highlighted, with an empty label and value.
    */
   public final void selectValue(String value) {
      int i;
      for(i = 0; i < this.values.size() && !((String)this.values.elementAt(i)).equals(value); ++i) {
      }

      this.selectedIndex = i < this.values.size() ? i : 0;
      this.selectedLabel = i < this.values.size() ? (String)this.labels.elementAt(i) : "";
      this.selectedValue = i < this.values.size() ? (String)this.values.elementAt(i) : "";
      super.setText(this.selectedLabel);
   }

   public final void paint(Graphics g) {
      if (this.mode == 1) {
         super.paint(g);
         int y = this.y + 1;
         int x = this.x;
         // The box is one font height tall and starts a pixel below y; the 15-pixel square at its
         // right end is the button.
         g.drawRect(x, y, this.width - 1, this.font.getHeight());
         if (this.focused) {
            g.drawRect(x + 1, y + 1, this.width - 1 - 2, this.font.getHeight() - 2);
         }

         g.drawRect(x + this.width - 1 - 15, y, 15, this.font.getHeight());
         x = x + this.width - 1 - 7;
         y = y + this.font.getHeight() - 4;

         // arrow on the button, drawn as widening lines
         int offset;
         // The lines go from a single point at the bottom, one pixel up and left each step, to
         // nine pixels wide at the top, so the arrow points down.
         for(offset = 0; offset < 5; ++offset) {
            g.drawLine(x, y, x + (offset << 1), y);
            --x;
            --y;
         }

      } else {
         int total = this.labels.size();
         int offset = this.firstVisible;
         g.setColor(16777215);
         g.fillRect(this.x, this.listTop, this.width - 1, this.listHeight);
         g.setColor(0);
         g.drawRect(this.x, this.listTop, this.width - 1, this.listHeight);

         int y;
         // Rows are drawn one font height apart from listTop. The highlighted row gets a filled
         // background and white text, and the colour then returns to black.
         for(y = this.listTop; offset <= this.lastVisible; y += this.font.getHeight()) {
            if (offset == this.selectedIndex) {
               g.setColor(11326482);
               g.fillRect(this.x, y, this.width - 1, this.font.getHeight());
               g.setColor(16777215);
            }

            g.drawString((String)this.labels.elementAt(offset), this.x, y, Graphics.TOP | Graphics.LEFT);
            g.setColor(0);
            ++offset;
         }

         this.mode = 1;
      }
   }

   public final boolean handleKey(int keyCode) {
      if (keyCode == PlatformHelper.getFireKey()) {
         if (!this.open) {
            this.open = true;
            // This is the height of all rows less one pixel; for example, 5 items with a 12-pixel
            // font give 59.
            int fullListHeight = this.font.getHeight() * this.labels.size() - 1;
            int belowTop = this.y + 1 + this.font.getHeight();
            this.firstVisible = 0;
            if (belowTop + fullListHeight <= this.screen.getHeight() - this.screen.bottomInset) {
               // the whole list fits below the field
               this.listTop = belowTop;
               this.listHeight = fullListHeight;
               this.lastVisible = this.labels.size() - 1;
            } else if (this.y - fullListHeight >= this.screen.topInset) {
               // the whole list fits above the field
               this.listTop = this.y - fullListHeight;
               this.listHeight = fullListHeight;
               this.lastVisible = this.labels.size() - 1;
            } else {
               // only part of the list fits: use the larger side and scroll to the selection
               int spaceBelow = this.screen.getHeight() - this.screen.bottomInset - belowTop;
               // Whole rows that fit in the chosen space, plus one, make the window. For example,
               // 80 pixels above the field with a 12-pixel font gives visibleCount 6 and a window
               // of 7 rows, 84 pixels tall, that ends at the field's top.
               if (this.y - this.screen.topInset > spaceBelow) {
                  this.visibleCount = (this.y - this.screen.topInset) / this.font.getHeight();
                  this.listTop = this.y - (this.visibleCount + 1) * this.font.getHeight();
                  this.listHeight = (this.visibleCount + 1) * this.font.getHeight();
               } else {
                  this.visibleCount = spaceBelow / this.font.getHeight();
                  this.listTop = belowTop;
                  this.listHeight = (this.visibleCount + 1) * this.font.getHeight();
               }

               this.lastVisible = this.firstVisible + this.visibleCount;
               // The window starts at the highlighted row and is pulled back when it would run
               // past the last item; for example, 10 items, visibleCount 3 and selection 8 give
               // rows 6 to 9.
               if (this.selectedIndex > -1) {
                  this.firstVisible = this.selectedIndex;
                  this.lastVisible = this.firstVisible + this.visibleCount;
                  if (this.lastVisible > this.labels.size() - 1) {
                     this.lastVisible = this.labels.size() - 1;
                     this.firstVisible = this.lastVisible - this.visibleCount;
                  }
               }
            }
         } else {
            this.open = false;
            // Closing commits the highlighted row to the label and value; an empty list has none.
            if (this.selectedIndex > -1 && this.selectedIndex < this.labels.size()) {
               this.selectedLabel = (String)this.labels.elementAt(this.selectedIndex);
               this.selectedValue = (String)this.values.elementAt(this.selectedIndex);
               super.setText(this.selectedLabel);
            }
         }

         this.screen.repaint();
         return true;
      } else {
         // While the list is closed the arrow keys only move the focus, not the selection.
         if (this.open && keyCode == PlatformHelper.getUpKey()) {
            // The highlight stops at the first row. When it moves above the window, the window
            // shifts up by one.
            if (this.selectedIndex > 0) {
               --this.selectedIndex;
            }

            if (this.selectedIndex < this.firstVisible) {
               --this.firstVisible;
               --this.lastVisible;
            }

            this.screen.repaint();
         } else if (this.open && keyCode == PlatformHelper.getDownKey()) {
            // The highlight stops at the last row. When it moves below the window, the window
            // shifts down by one.
            if (this.selectedIndex < this.labels.size() - 1) {
               ++this.selectedIndex;
            }

            if (this.selectedIndex > this.lastVisible) {
               ++this.firstVisible;
               ++this.lastVisible;
            }

            this.screen.repaint();
         }

         // Every key other than fire also reaches the superclass, including arrows already used to
         // move the highlight.
         return super.handleKey(keyCode);
      }
   }
}
