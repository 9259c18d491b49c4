package elnono.wizi.textui;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import elnono.wizi.core.PlatformHelper;
import elnono.wizi.ui.Fonts;

/**
 * Subclasses must assign items a Vector and set viewportHeight before items are added or painted.
 */
public abstract class ItemListCanvas extends Canvas {

    /**
     * Enables objects-oriented handling of key-strokes, instead of having to use only the
     * keyPressed() method. Default value is null.
     *
     * <p><b>Preview</b>: Processing of key-strokes usually occurs in the following order:
     * <ol>
     * <li>This SoftKeyBar's {@link SoftKeyBar#handleKey(int)}
     * <li>Currently focused Widget (if any) the above point doesn't process the key.
     * <li>This ItemListCanvas's {@link ItemListCanvas#keyPressed(int)} (if the item selection
     * didn't change.
     * </ol></p>
     */
    protected SoftKeyBar
            handler = null;

    /** List of items maintained by this ItemListCanvas. Default value is null. */
    protected Vector
            items = null;
    private boolean
            scrollPending = false;
    protected int
            selected = -1;
    /**
     * Top inset leaves room for a bar-font line plus 4 pixels; bottom and footer insets start
     * equal to it.
     */
    protected int
            topInset = Fonts.titleFont.getHeight() + 4,
            bottomInset = topInset;
    private int
            footerInset = topInset;

    protected int
            viewportHeight;
    /**
     * Pixels of content scrolled above the viewport; up-scrolling never takes it below 0.
     */
    private int
            scrollOffset = 0;

    protected abstract void paint(Graphics g);


    public final void paintItems(Graphics g) {

        int y, height, selectedTop = 0, selectedItemHeight = 0, itemCount;
        Widget item = null;

        // Update scroll position if viewport update is pending
        if (scrollPending) {
            // Runs only after selectItem set scrollPending, so manual scrolling is not undone on
            // ordinary repaints.
            if (selected >= 0 && selected < items.size()) {
                selectedItemHeight = 0;
                // Screen y of the selected item. Example: topInset 16, scrollOffset 30, two
                // 20-pixel items before it gives 16 - 30 + 40 = 26.
                selectedTop = -scrollOffset + topInset;
                for (int i = 0; i < selected; i++) {
                    item = (Widget) items.elementAt(i);
                    selectedTop += item.getHeight();
                }
                selectedItemHeight = ((Widget) items.elementAt(selected)).getHeight();
                if (// If selected item is entirely in view...
                        (selectedItemHeight + selectedTop > topInset && selectedTop < getHeight() - bottomInset - footerInset) &&
                                (selectedItemHeight + selectedTop <= getHeight() - bottomInset - footerInset) &&
                                (selectedTop >= topInset)) {
                    // ...don't do anything
                } else if (selectedTop < topInset)// Scroll up if selected item is above the viewing area
                    scrollOffset -= (topInset - selectedTop);
                else // Scroll down if selected item is below the viewing area
                    scrollOffset += (selectedTop + selectedItemHeight - (getHeight() - bottomInset - footerInset));
            }

            scrollPending = false;
        }

        itemCount = items.size();
        y = 0;
        for (int i = 0; i < itemCount; i++) {
            item = (Widget) items.elementAt(i);
            height = item.getHeight();
            item.y = y - scrollOffset + topInset;
            // Set to whether the item overlaps the viewing area; only then is it painted.
            item.visible = (item.y + height > topInset) && (item.y < getHeight() - bottomInset - footerInset);

            if (item.visible)// Paint only items within the viewing area
                item.paint(g);
            y += height;
        }
    }

    protected final void paintBackground(Graphics g) {
        g.setColor(0xffffff);
        g.fillRect(0, topInset, getWidth(), viewportHeight);
    }

    protected final void paintScrollArrows(Graphics g) {

        int scrollState = scrollState(), arrowHeight;

        // Both arrows share the bottom inset, each taking up to half of it.
        arrowHeight = bottomInset / 2 - 1;
        // Direction 1 points up, direction 2 points down
        if ((scrollState & 1) > 0)
            drawArrow(g, getWidth() / 2, getHeight() - bottomInset, arrowHeight, 1, 0);
        if ((scrollState & 2) > 0)
            drawArrow(g, getWidth() / 2, getHeight() - 1, arrowHeight, 2, 0);
    }

    /**
     * Row i is 2*i+1 pixels wide and centred; length 3 gives widths 1, 3, 5. Direction 1 grows
     * downward from its apex so it points up; direction 2 grows upward and points down.
     */
    private static void drawArrow(Graphics g, int centerX, int centerY, int length, int direction, int filled) {
        int x = centerX, y = centerY, directionMultiplier = 1;

        if (direction == 2)
            directionMultiplier = -1;
        g.setColor(0x000000);
        for (int i = 0; i < length; i++) {
            g.drawLine(x, y, x + (i << 1), y);
            x--;
            y += directionMultiplier;

        }

    }

    protected void keyPressed(int keyCode) {
        Widget selectedItem;
        int newSelected = -1;

        // Key processing decision tree:
        // 1. SoftKeyBar
        //   2. Widget focused[selected]
        //     3. ItemListCanvas
        if (handler != null && handler.handleKey(keyCode)) { // 1.
        } else if (selected >= 0 && selected < items.size() && (selectedItem = (Widget) items.elementAt(selected)).handleKey(keyCode)) { // 2.
        } else if (keyCode == PlatformHelper.getUpKey()) { // 3. ...
            // Check if user wants to select another control from the list of focussable ones
            if (selected != 0) {
                // Moves to the nearest selectable item above; if none, scrolls up instead.
                for (int i = selected - 1; i >= 0; i--)
                    if ((selectedItem = (Widget) items.elementAt(i)).selectable) {
                        newSelected = i;
                        break;
                    }
            }
            if (newSelected != -1)
                selectItem(newSelected);
            else if ((scrollState() & 1) > 0) {
                // Scrolls by 10 pixels, or by what is left: offset 4 becomes 0.
                scrollOffset -= (scrollOffset > 10 ? 10 : scrollOffset);
                repaint();
            }
            return;
        } else if (keyCode == PlatformHelper.getDownKey()) { // 3
            // Check if user wants to select another control from the list of focussable ones
            if (selected != items.size())
                for (int i = selected + 1; i < items.size(); i++)
                    if ((selectedItem = (Widget) items.elementAt(i)).selectable) {
                        newSelected = i;
                        break;
                    }

            if (newSelected != -1)
                selectItem(newSelected);
            else if ((scrollState() & 2) > 0) {
                // Pixels of content still hidden below the viewport.
                final int hiddenBelow = contentHeight() - viewportHeight - scrollOffset;
                // Adds the smaller of 10 and the hidden amount: content 120, viewport 100, offset
                // 16 leaves 4 hidden, so the offset becomes 20.
                scrollOffset +=  (10  -  (hiddenBelow >= 10 ? 0 : 10 - hiddenBelow));
                repaint();
            }
        }
    }

    /**
     * Adds an item to the list currently being displayed by this ItemListCanvas.
     *
     * @param item item to add
     */
    public final void addItem(Widget item) {
        item.screen = this;

        items.addElement(item);

        // If this is the first selectable item put on this canvas then mark it as selected and update it's appearance
        if (item.selectable && selected == -1) {
            item.updateFocus();
            selected = items.size() - 1;
        }
    }

    public final void clearItems() {
        // Reset so the next selectable item added becomes the selection, shown from the top.
        selected = -1;
        scrollOffset = 0;
        items.removeAllElements();
    }

    /**
     * Bit 1: content hidden above. Bit 2: content hidden below.
     */
    private int scrollState() {
        int scrollState = 0;

        if (scrollOffset > 0)
            scrollState = 1;
        if (scrollOffset + viewportHeight < contentHeight())
            scrollState = scrollState | 2;
        return scrollState;
    }

    private int contentHeight() {
        int itemCount, h = 0;
        Widget item = null;

        itemCount = items.size();
        for (int i = 0; i < itemCount; i++) {
            item = (Widget) items.elementAt(i);
            h += item.getHeight();
        }
        return h;
    }

    private void selectItem(int index) {
        Widget selectedItem;
        if (index != selected) {
            // The old item loses focus before the new one takes it, so only one item is shown
            // focused.
            if (selected >= 0 && selected < items.size() && (selectedItem = (Widget) items.elementAt(selected)).selectable)
                selectedItem.focused = false;

            selected = index;
            (selectedItem = (Widget) items.elementAt(selected)).updateFocus();
            // Makes the next paintItems scroll the new selection into view.
            scrollPending = true;
            repaint();
        }
    }
}
