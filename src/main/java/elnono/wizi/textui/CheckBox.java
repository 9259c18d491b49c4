/*
 * Draws a labelled round check mark that the fire key toggles. When the box belongs to a
 * CheckBoxGroup, checking it goes through the group's setSelected, and unchecking the group's
 * current member is refused. setGroup moves the checked state into the new group, or clears it,
 * and then releases the old group's selection.
 */
package elnono.wizi.textui;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import elnono.wizi.core.PlatformHelper;
import elnono.wizi.ui.Fonts;

public final class CheckBox extends TextLabel {
   public CheckBoxGroup group;
   public boolean checked;

   public CheckBox(String label, boolean checked) {
      this(label, Fonts.defaultFont, checked);
   }

   private CheckBox(String label, Font font, boolean checked) {
      super(label, font, 0);
      this.checked = checked;
      this.selectable = true;
   }

   public final void setChecked(boolean isChecked) {
      CheckBoxGroup currentGroup = this.group;
      if (currentGroup != null) {
         if (isChecked) {
            currentGroup.setSelected(this);
         } else if (currentGroup.current == this) {
            // the selected member of a group cannot be unchecked
            isChecked = true;
         }
      }

      this.checked = isChecked;
   }

   /**
    * A checked box that joins a group which already has a current member is unchecked; if the
    * group has none, the box becomes its selection. The old group is told to select nothing only
    * if the box was checked when it left.
    */
   public final void setGroup(CheckBoxGroup group) {
      if (this.group != group) {
         CheckBoxGroup prevGroup = this.group;
         boolean prevChecked = this.checked;
         this.group = group;
         if (this.group != null && this.checked) {
            if (this.group.current != null) {
               this.setChecked(false);
            } else {
               this.group.setSelected(this);
            }
         }

         if (prevGroup != null && prevChecked) {
            prevGroup.setSelected(null);
         }

      }
   }

   public final void paint(Graphics g) {
      // The circle is as wide as the row height less 3. The label is shifted right by that width
      // plus one pixel for super.paint, and then x is restored. For example, a height of 15 gives
      // a diameter of 12, with the text starting 13 pixels in.
      int diameter = this.getHeight() - 3;
      this.x += diameter + 1;
      super.paint(g);
      this.x -= diameter + 1;
      int y = this.y + 1;
      int x = this.x + 1;
      g.drawArc(x + 1, y + 1, diameter - 2, diameter - 2, 0, 360);
      if (this.focused) {
         g.drawArc(x + 2, y + 2, diameter - 2 * 2, diameter - 2 * 2, 0, 360);
      }

      if (this.checked) {
         g.fillArc(x + 3, y + 3, diameter - 3 * 2, diameter - 3 * 2, 0, 360);
      }

   }

   public final boolean handleKey(int keyCode) {
      if (keyCode == PlatformHelper.getFireKey()) {
         this.setChecked(!this.checked);
         this.screen.repaint();
         return true;
      } else {
         return super.handleKey(keyCode);
      }
   }
}
