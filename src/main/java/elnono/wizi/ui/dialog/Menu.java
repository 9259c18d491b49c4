/*
 * Builds a left-hand or right-hand context menu out of ListRow sprites held in a shared
 * LayerManager. addItem files top-level rows in items and child rows in subItems, and flags the
 * parent row as having a dropdown. layout() computes the frame once, places and renders the rows,
 * adds scroll arrow strips when the rows exceed the screen height, and builds the popup frame for
 * an open submenu. handleKey only changes selection, popup and scroll state, and calls the
 * controller with a row's actionId; the screen reflects the changes on the next layout() call.
 * dispose() removes the sprites and nulls the lists, after which the menu cannot be used.
 */
package elnono.wizi.ui.dialog;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;

import elnono.wizi.core.ImageCache;
import elnono.wizi.ui.Fonts;

/**
 * Right/Left hand context menu implementation.
 */
public final class Menu {
    
    /**
     * This padding is added to both sides of the widest text. Each row also takes it as textX and
     * arrowWidth.
     */
    private final static int PADDING = 10; // px

    /**
     * 1 = left-hand, 2 = right-hand
     */
    private int alignment = 1;

    /**
     * Every sprite the menu creates is inserted into this manager. closePopup and dispose remove
     * them again.
     */
    private LayerManager layers;
    
    private Sprite frameSprite;
    
    /**
     * Arrows displayed during scroll
     */
    private Sprite upArrowSprite, downArrowSprite;

    /**
     * Menu frame displayed during sub-menu use
     */
    private Sprite popupFrameSprite;

    // display related      

    /**
     * Screen width
     */
    private int screenWidth = 0;

    /**
     * Screen height
     */
    private int screenHeight = 0;
    
    /**
     * Index of the selected menu item
     */
    private int selectedIndex = 0, popupSelectedIndex = 0;

    /**
     * Total height of the menu
     */
    private int contentHeight = 0, popupContentHeight = 0;
    
    /**
     * Frame parameters
     */
    private int frameWidth = 0, frameHeight = 0, 
                popupWidth = 0, popupHeight = 0;
    
    /**
     * Viewbox for the remaining info after frame computation
     */
    private int topY = 0, viewHeight = 0, 
            popupX = 0, popupY = 0, popupViewHeight = 0, popupScrollY = 0, 
            scrollY = 0, popupScrollBottom = 0, scrollBottom = 0;

    /**
     * scrollPending is set by setSelectedIndex and consumed once by positionItems, which then
     * shifts scrollY. popupScrollPending works the same way for the popup.
     */
    private boolean popupScrollable = false,
            scrollPending = false,      
            popupScrollPending = false, 
            scrollable = false;

    /**
     * Item listener
     */
    private ItemListener controller;

    /**
     * Used to generate unique IDs for the menu items
     */
    private int idCounter = 0;
    
    /**
     * Menu, popup and submenu item lists
     */
    private Vector items, popupItems, subItems;

    
    // public methods
    
    public Menu(int screenWidth, int screenHeight, LayerManager layers) {
        // The lists start empty. The frame is not computed until the first layout(), so items must
        // be added before that call.
        this.layers = layers;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        items = new Vector();
        popupItems = new Vector();
        subItems = new Vector();
    }

    
    /**
     * Renders the menu onto a cached image
     */
    public final void layout() {
        // menu specific
        if (frameSprite == null) {
            // compute frame
            this.setSelectedIndex(0);
            // The frame is built only while frameSprite is null, so rows added after the first
            // layout do not resize it. The setSelectedIndex(0) call just above needs at least one
            // item, because it reads element 0.
            int width = 0, height = 0;
            int count = items.size();
            for (int i = 0; i < count; i++) {
                ListRow item = (ListRow) items.elementAt(i);
                height += item.height;
                // The frame width is the widest text in menuFont plus padding on both sides. For
                // example, a widest text of 60 gives 80, capped at screenWidth.
                int w = ImageCache.instance.measureText(item.text, Fonts.menuFont);
                if (w > width) width = w;
            }
            width += PADDING * 2;
            if(width > screenWidth) width = screenWidth;
            frameWidth = width;
            contentHeight = height;

            // check if need to scroll
            if (contentHeight > screenHeight) {
                // When scrolling, the frame fills the screen and 8 px strips at the top and bottom
                // hold the arrows. For example, screenHeight 200 gives viewHeight 184 and
                // scrollBottom 200.
                scrollable = true;
                viewHeight = screenHeight - 8 * 2;
                topY = 0;
                scrollBottom = 8 + viewHeight + 8;
                frameHeight = screenHeight;
            } 
            else {
                // Adding 2 px top and bottom leaves room for the border, and topY anchors the
                // frame 1 px above the screen bottom. For example, rows totalling 60 on a 200 px
                // screen give frameHeight 64 and topY 135.
                frameHeight = height + 2 + 2;
                topY = screenHeight - frameHeight - 1;
                scrollable = false;
            }
            
            // generate background image
            Image background = Image.createImage(frameWidth, frameHeight);
            Graphics bgGraphics = background.getGraphics();
            bgGraphics.setColor(0);
            // Only the 1 px outline is drawn. MIDP mutable images start filled with white, which
            // serves as the menu background.
            bgGraphics.drawRect(0,0, 
                    frameWidth - 1, 
                    frameHeight - 1);

            // generate frame
            frameSprite = new Sprite(background);
            // append places the frame at the bottom of the layer stack. Rows and arrows are
            // inserted at index 0, so they paint above it.
            layers.append(frameSprite);
            if (alignment == 1) {
                frameSprite.setPosition(0, topY);
            } 
            else {
                // For the right-hand menu, the frame is flush with the right screen edge.
                frameSprite.setPosition(screenWidth - frameWidth, topY);
            }
        }
        // position list items and render if necessary
        positionItems();

        // position scroll arrows
        if (scrollable) {
            // build arrow images: 1 = can scroll up, 2 = can scroll down
            int scrollFlag = 0;
            // Bit 1 is set once content is scrolled away at the top, and bit 2 while rows remain
            // below the visible window.
            if (scrollY > 1) {
                scrollFlag = 1;
            }
            if (scrollY + viewHeight < contentHeight) {
                scrollFlag |= 2;
            }

            // upper arrow
            Image upArrow = Image.createImage(
                    frameWidth - 2, 
                    8);
            Graphics upGr = upArrow.getGraphics();
            upGr.setFont(Fonts.menuFont);
            upGr.setColor(0xffffff);
            upGr.fillRect(0, 0, frameWidth, 8);

            // lower arrow
            Image downArrow = Image.createImage(
                    frameWidth - 2, 
                    8);
            Graphics downGr = downArrow.getGraphics();
            downGr.setFont(Fonts.menuFont);
            downGr.setColor(0xffffff);
            downGr.fillRect(0, 0, frameWidth, 8);
            
            if ((scrollFlag & 1) > 0) {
                // The up arrow is centred with its tip at y=1 and widens downward. The down arrow
                // starts at y=6 and widens upward, so its tip points down.
                drawArrow(upGr, frameWidth / 2, 1, 3, 1);
            }
            if ((scrollFlag & 2) > 0) {
                drawArrow(downGr, frameWidth / 2, 
                        6, 3, 2);
            }
            // render borders
            upGr.setColor(0);
            downGr.setColor(0);
            // These lines give the top of the up strip and the bottom (y=7) of the down strip a
            // border edge.
            upGr.drawLine(0 , 0, frameWidth, 0);
            downGr.drawLine(0 , 7, frameWidth, 
                    7);

            // create arrow sprite
            if (upArrowSprite != null) {
                // The strips are rebuilt on every layout call, so the old sprite must leave the
                // manager first or stale copies would pile up.
                layers.remove(upArrowSprite);
            }
            upArrowSprite = new Sprite(upArrow);
            // Inserting at index 0 puts the strip above the rows, covering any row partly scrolled
            // under it.
            layers.insert(upArrowSprite, 0);
            
            // create arrow sprite
            if (downArrowSprite != null) {
                layers.remove(downArrowSprite);
            }
            downArrowSprite = new Sprite(downArrow);
            layers.insert(downArrowSprite, 0);
            
            // The strips lie over the frame, inside its 1 px border.
            int arrowX = 1;
            if (alignment == 2) {
                arrowX = screenWidth - frameWidth + 1;
            }
            upArrowSprite.setPosition(arrowX, 0);
            // The down strip's bottom edge sits at scrollBottom, which equals the screen height in
            // the scrolling case.
            downArrowSprite.setPosition(arrowX, 
                    scrollBottom - 8);
        }
        
        // show popup if any
        if (popupItems.size() > 0) {
            // The popup frame is built once per opened submenu. closePopup nulls it, so the next
            // submenu gets a fresh frame sized to its own rows.
            if (popupFrameSprite == null) {
                // compute frame
                this.layoutPopup();

                // generate background image
                Image background = Image.createImage(popupWidth, popupHeight);
                Graphics bgGraphics = background.getGraphics();
                bgGraphics.setColor(0);
                bgGraphics.drawRect(0,0,
                        popupWidth - 1, 
                        popupHeight - 2);

                // generate frame
                popupFrameSprite = new Sprite(background);
                // The popup frame sits above the main rows. Popup rows inserted afterwards by
                // positionPopupItems sit above it.
                layers.insert(popupFrameSprite, 0);

                // display popup frame according to alignment
                if (alignment == 1) {
                    popupFrameSprite.setPosition(popupX, popupY);
                } 
                else {
                    // For the right-hand menu, the popup frame is flush with the right edge
                    // regardless of popupX.
                    popupFrameSprite.setPosition(screenWidth - popupWidth, popupY);
                }
            }
            // position popup items and render if necessary
            positionPopupItems();
        }
    }

    /**
     * Assigns the parent listener to receive click events
     * @param controller an item listener
     */
    public final void setController(ItemListener controller) {
        this.controller = controller;
    }

    /**
     * Sets the menu alignment as left/right-hand
     * @param alignment 1 = left-hand, 2 = right-hand
     */
    public final void setAlignment(int alignment) {
        this.alignment = alignment;
    }
    
    /**
     * Adds a new item to the menu
     * @param parentId 0 for a top level item, else the id of the parent item
     * @return the id of the created item
     */
    public final int addItem(String text, int parentId, boolean withDivider, 
            boolean withCheckMark, boolean enabled, int actionId) {
        // IDs start at 1, which leaves 0 free to mean top level in parentId.
        this.idCounter++;
        // Child rows go only into subItems; openSubmenu later copies the ones matching the
        // selected parent into the popup.
        if (parentId != 0) {
            this.subItems.addElement(new ListRow(idCounter, parentId, text, 
                    withDivider, withCheckMark, enabled, actionId));
            
            // mark the parent item as having submenu items
            for (Enumeration en = items.elements(); en.hasMoreElements();) {
               ListRow item = (ListRow) (en.nextElement());
               // The parent is matched by comparing id with parentId. A parent added after
               // its children is never flagged.
               if (item.id == parentId) {
                   item.hasDropdown = true;
                   break;
               }
           }
        } 
        else {
            this.items.addElement(new ListRow(idCounter, parentId, text, 
                    withDivider, withCheckMark, enabled, actionId));
        }
        // IDs rise by one per call across top-level and child rows alike, so every returned id is
        // distinct.
        return this.idCounter;
    }
    
    
    /**
     * Handles key events
     */
    public final void handleKey(int keyStates) {
         // The key bits are checked in the order up, down, left, right, fire, and only the first
         // one set acts. While a popup is open, up and down move within the popup. Disabled rows
         // are skipped, and if none is enabled in that direction the selection stays put.
         if ((keyStates & GameCanvas.UP_PRESSED) != 0) {
             if (popupItems.size() > 0) {
                for (int i = popupSelectedIndex - 1; i > -1; i--) {
                    ListRow item = (ListRow) (popupItems.elementAt(i));
                    if (item.enabled) {
                        this.setPopupSelection(i);
                        break;
                    }
                }
                return;
             } 
             else {
                for (int i = selectedIndex - 1; i > -1; i--) {
                    ListRow item = (ListRow) (items.elementAt(i));
                    if (item.enabled) {
                        this.setSelectedIndex(i);
                        break;
                    }
                }
                return;
             }
        } 
        else if ((keyStates & GameCanvas.DOWN_PRESSED) != 0) {
                if (popupItems.size() > 0) {
                    for (int i = popupSelectedIndex + 1; i < popupItems.size(); i++) {
                        ListRow item = (ListRow) (popupItems.elementAt(i));
                        if (item.enabled) {
                            this.setPopupSelection(i);
                            break;
                        }
                    }
                    return;
                } 
                else {
                    for (int i = selectedIndex + 1; i < items.size(); i++) {
                        ListRow item = (ListRow) (items.elementAt(i));
                        if (item.enabled) {
                            this.setSelectedIndex(i);
                            break;
                        }
                    }
                    return;
                }
        } 
        else if ((keyStates & GameCanvas.LEFT_PRESSED) != 0) {
             // Horizontal keys are mirrored by alignment. For a left-hand menu, right opens the
             // submenu and left closes it; for a right-hand menu, left opens and right closes.
             if (alignment == 1) {
                 if (popupItems.size() > 0) {
                     this.closePopup();
                     return;
                 } 
             } 
             else if (alignment == 2) {
                 if (popupItems.size() == 0) {
                     this.openSubmenu();
                     return;
                 }
             }
        } 
        else if ((keyStates & GameCanvas.RIGHT_PRESSED) != 0) {
             if (alignment == 1) {
                 if (popupItems.size() == 0) {
                     this.openSubmenu();
                     return;
                 }
             } 
             else if (alignment == 2) {
                 if (popupItems.size() > 0) {
                     this.closePopup();
                     return;
                 }
             }
        } 
        else if ((keyStates & GameCanvas.FIRE_PRESSED) != 0) {
            // Fire acts on the popup row if a popup is open, otherwise on the main selected row.
            ListRow selectedItem;
            if (popupItems.size() > 0) {
                selectedItem = (ListRow) (popupItems.elementAt(popupSelectedIndex));
            } else {
                selectedItem = (ListRow) (items.elementAt(selectedIndex));
            }
            // A row with children opens its submenu instead of notifying the controller.
            if (selectedItem.hasDropdown) {
                this.openSubmenu();
                return;
            }
            // An actionId of -1 means the row raises no event.
            int menuId = selectedItem.actionId;
            if (menuId != -1) {
                if (controller != null) {
                    controller.onItemSelected(menuId);
                }
            }
        }
    }

    /**
     * Removes all Sprites from the list and lets the layer manager to collect 
     * garbage
     */
    public final void dispose() {
        // Only rows that have a sprite are removed. Rows never rendered, or removed while scrolled
        // out, have nothing in the manager.
        for (int i = 0; i < items.size(); i++) {
            if (((ListRow) items.elementAt(i)).sprite != null) {
                layers.remove(((ListRow) items.elementAt(i)).sprite);
            }
        }
        for (int i = 0; i < popupItems.size(); i++) {
            if (((ListRow) popupItems.elementAt(i)).sprite != null) {
                layers.remove(((ListRow) popupItems.elementAt(i)).sprite);
            }
        }
        layers.remove(frameSprite);
        if (downArrowSprite != null) {
            layers.remove(downArrowSprite);
        }
        if (upArrowSprite != null) {
            layers.remove(upArrowSprite);
        }
        if (popupFrameSprite != null) {
            layers.remove(popupFrameSprite);
        }
        // With the lists and manager nulled, any later call on this menu throws a
        // NullPointerException.
        items = null;
        popupItems = null;
        subItems = null;
        controller = null;
        layers = null;
    }
    
    
    // private methods
    
      private void setSelectedIndex(int index) {
        // The guard skips deselecting when the old index is out of range. The new index must be
        // valid, though, because elementAt is then called on it unguarded.
        if (this.selectedIndex >= 0 && this.selectedIndex < items.size()) {
            ListRow item = 
                    (ListRow) (items.elementAt(this.selectedIndex));
            item.deselect();
        }
        this.selectedIndex = index;
        ListRow currentItem = 
                (ListRow) (items.elementAt(this.selectedIndex));
        currentItem.select();
        // The actual scroll adjustment is deferred to the next positionItems call.
        this.scrollPending = true;
    }

     /**
      * Draw arrows
      * @param g Graphics
      * @param x Starting x location
      * @param y Starting y location
      * @param size The size in pixels (the arrow is always drawn three lines tall)
      * @param dir The direction: 1 = up, 2 = down
      */
    private static void drawArrow(Graphics g, int x, int y, int size, int dir) {
        int yStep = 1;

        if (dir == 2) {
            yStep = -1;
        }

        g.setColor(0);

        for (int i = 0; i < 3; i++) {
            g.drawLine(x, y, (x + (i << 1)), y);
            x--;
            y += yStep;
        }
    }

    /**
     * Layout items on the menu according to their height
     */
    private void positionItems() {
        ListRow item;
        int size = items.size();
        int top = 0;
        for (int i = 0; i < size; i++) {
            item = (ListRow) (items.elementAt(i));
            // Rows are 2 px narrower than the frame so they fit inside its 1 px border on each
            // side.
            item.width = frameWidth - 2;
            item.textX = PADDING;
            item.arrowWidth = PADDING;

        }
        // render items
        if (!scrollable) {
            // Rows start 1 px below the frame top so they clear the border.
            top = this.topY + 1;

            for (int i = 0; i < size; i++) {
                item = (ListRow) (items.elementAt(i));
                if (item.dirty) {
                    // Only dirty rows are re-rendered. The old sprite is removed first, so the
                    // manager never holds two sprites for one row.
                    if (item.sprite != null) {
                        layers.remove(item.sprite);
                    }
                    item.render();
                    layers.insert(item.sprite, 0);
                }
                // layoutPopup reads screenY to line the popup up with the selected row.
                item.screenY = top;
                if (alignment == 2) {
                    item.sprite.setPosition(screenWidth - frameWidth 
                            + 1, top);
                } else {
                    item.sprite.setPosition(1, top);
                }
                top += item.height;
            }
        } 
        else {
            // In the scrolling case, content starts below the 8 px up strip plus the 1 px border.
            top = this.topY + 8 + 1;
            // scroll if necessary
            if (this.scrollPending) {
                // scrollOffset is the selected row's top relative to the window, with dividers
                // counted as 2 extra px. For example, with scrollY 0, 20 px rows and row 9
                // selected, scrollOffset is 189 and nextOffset 209.
                int scrollOffset =-this.scrollY + 
                        8 + 
                        1;
                for (int i = 0; i < this.selectedIndex; i++) {
                    item = (ListRow) (items.elementAt(i));
                    scrollOffset += item.height;
                    if (item.hasDivider) {
                        scrollOffset += 2;
                    }
                }
                // compute new y
                item = (ListRow) (items.elementAt(this.selectedIndex));
                int nextItemHeight = item.height;
                if (item.hasDivider) {
                    nextItemHeight += 2;
                }
                int nextOffset = scrollOffset + nextItemHeight;

                // scroll vertically if the item is not visible
                boolean visible = (nextOffset > 8 && 
                        scrollOffset < scrollBottom && 
                        nextOffset <= scrollBottom && 
                        scrollOffset >= 8);

                // The window shifts just enough to bring the row's edge to the window edge. In the
                // example, 209 exceeds scrollBottom 200, so scrollY grows by 9.
                if (!visible) {
                    if (scrollOffset < 8) {
                        this.scrollY -= (8 - scrollOffset);
                    } else {
                        this.scrollY += (nextOffset - scrollBottom);
                    }
                }
                this.scrollPending = false;
            }
            
            for (int i = 0; i < size; i++) {
                item = (ListRow) (items.elementAt(i));
                // A row counts as visible if any part of it lies between the strips. Partly hidden
                // rows are still drawn and the strips paint over the overflow.
                boolean visible = ((top - scrollY + item.height) > 
                        8 && 
                        (top - scrollY) < scrollBottom);

                if (visible) {
                    if (item.dirty) {
                        if (item.sprite != null) {
                            layers.remove(item.sprite);
                        }
                        item.render();
                        layers.insert(item.sprite, 0);
                    }
                    item.screenY = top - scrollY;
                    if (alignment == 1) {
                        item.sprite.setPosition(1, top - scrollY);
                    } else {
                        item.sprite.setPosition(screenWidth - frameWidth 
                                + 1, top - scrollY);
                    }
                } 
                // remove image from the layer manager
                else if (item.sprite != null) {
                    // Rows scrolled out of view lose their sprite from the manager and are
                    // invalidated, so they are re-rendered when they scroll back in.
                    layers.remove(item.sprite);
                    item.invalidate();  // item will need to be re-rendered
                }
                top += item.height;
            }
        }
    }

    /**
     * Initalize frame sizes and position according to the selected list item
     */
    private void layoutPopup() {
        // Opening a popup always starts with its first row selected.
        this.setPopupSelection(0);
        
        // compute popup menus size
        int width = 0, height = 0;
        int count = popupItems.size();
        for (int i = 0; i < count; i++) {
            ListRow item = (ListRow) popupItems.elementAt(i);
            height += item.height;
            // The popup is sized the same way as the main frame: widest text plus padding, capped
            // at the screen width.
            int w = ImageCache.instance.measureText(item.text, Fonts.menuFont);
            if (w > width) width = w;
        }
        width += PADDING * 2;
        if(width > screenWidth) width = screenWidth;
        popupWidth = width;
        popupContentHeight = height;

        // check if need to scroll
        if (popupContentHeight > this.screenHeight) {
            // A tall popup fills the screen with the same 8 px arrow strips and scroll window as
            // the main menu.
            popupScrollable = true;
            popupViewHeight = this.screenHeight - 8 * 2;
            popupY = 0;
            popupScrollBottom = 8 + popupViewHeight + 8;
            height = this.screenHeight;
            popupHeight = height;
        } 
        else {
            height = height + 2 + 2;
            popupHeight = height;

            // find the relative position of the selected item
            ListRow selectedItem = (ListRow) (items.elementAt(this.selectedIndex));
            // A short popup lines up with the selected main row, and is pulled up if it would
            // overflow. For example, screenY 150 with popupHeight 64 on a 200 px screen gives
            // popupY 135.
            popupY = selectedItem.screenY;
            // don't display popup vertically outside the screen
            if (popupY + popupHeight > screenHeight) {
                popupY = screenHeight - popupHeight - 1;
            }
            popupScrollable = false;
        }
        // The popup starts just right of the frame and is pushed left if it would leave the
        // screen. For a right-hand menu, the frame placement ignores popupX.
        popupX = frameWidth + 1;
        if (popupX + width > screenWidth) {
            popupX = screenWidth - width;
        }
        popupHeight = height;
    }

    /**
     * Selects the item according to the selector's position
     */
    private void setPopupSelection(int popupSelectedIndex) {
        // The same guard logic as setSelectedIndex applies. After closePopup empties the list, the
        // stale old index fails the size check and is skipped.
        if (this.popupSelectedIndex >= 0 && this.popupSelectedIndex < popupItems.size()) {
            ListRow item = 
                    (ListRow) (popupItems.elementAt(this.popupSelectedIndex));
            item.deselect();
        }
        this.popupSelectedIndex = popupSelectedIndex;
        ListRow currentItem = 
                (ListRow) (popupItems.elementAt(this.popupSelectedIndex));
        currentItem.select();
        this.popupScrollPending = true;
    }

    /**
     * Opens the submenu of the selected item (if any)
     */
    private void openSubmenu() {
        // Only child rows are copied into the popup. Nothing is built on screen here; layout()
        // builds the popup frame and rows on its next call. If no child matches, popupItems stays
        // empty and no popup appears.
        int size = subItems.size();
        if (size > 0) {
            ListRow parentItem = (ListRow) (items.elementAt(this.selectedIndex));
            int index = 0;
            for (int i = 0; i < size; i++) {
                // index counts every scanned child, not only the matches, so parents [3,5,3]
                // opened for id 3 give popup ids 1 and 3.
                index++;
                ListRow item = (ListRow) (subItems.elementAt(i));
                if (item.parentId == parentItem.id) {
                    popupItems.addElement(new ListRow(index, item.parentId, 
                            item.text, item.hasDivider, 
                            item.hasCheckMark, item.enabled, item.actionId));
                }
            }
        }
    }

    /**
     * Invalidate and hide the popup
     */
    private void closePopup() {
        if (popupItems.size() > 0) {
            // remove popup items from the screen
            for (int i = 0; i < popupItems.size(); i++) {
                if (((ListRow) popupItems.elementAt(i)).sprite != null) {
                    layers.remove(((ListRow) popupItems.elementAt(i)).sprite);
                }
            }

            // remove popup frame from the screen
            layers.remove(popupFrameSprite);
            // Nulling the frame makes layout() rebuild it for the next submenu. Clearing the list
            // makes handleKey treat the popup as closed.
            popupFrameSprite = null;
            popupItems.removeAllElements();
        }
    }

    /**
     * Positions popup items and renders them if necessary
     */
    private void positionPopupItems() {
        // This mirrors positionItems for the popup, but leaves screenY unset and adds no divider
        // spacing.
        ListRow item;
        int size = popupItems.size();
        int top = 0;
        for (int i = 0; i < size; i++) {
            item = (ListRow) (popupItems.elementAt(i));
            item.width = popupWidth - 2;
            item.textX = PADDING;
            item.arrowWidth = PADDING;

        }
        // render items
        if (!popupScrollable) {
            top = popupY + 1;

            for (int i = 0; i < size; i++) {
                item = (ListRow) (popupItems.elementAt(i));
                if (item.dirty) {
                    if (item.sprite != null) {
                        layers.remove(item.sprite);
                    }
                    item.render();
                    layers.insert(item.sprite, 0);
                }
                if (alignment == 2) {
                    item.sprite.setPosition(screenWidth - popupWidth 
                            + 1, top);
                } else {
                    item.sprite.setPosition(popupX + 1, top);
                }
                top += item.height;
            }
        } 
        else {
            top = popupY + 8 + 1;
            // scroll if necessary
            if (this.popupScrollPending) {

                // Here the offset starts at the strip height of 8 without the extra border pixel
                // the main menu adds, then accumulates plain row heights up to the selected row.
                int scrollOffset = 
                        -this.popupScrollY + 8;

                for (int i = 0; i < this.popupSelectedIndex; i++) {
                    scrollOffset += ((ListRow) (popupItems.elementAt(i))).height;
                }
                // compute new y
                item = (ListRow) (popupItems.elementAt(this.popupSelectedIndex));
                int nextOffset = scrollOffset + item.height;

                // scroll vertically if the item is not visible
                boolean visible = (nextOffset > 8 && 
                        scrollOffset < popupScrollBottom && 
                        nextOffset <= popupScrollBottom && 
                        scrollOffset >= 8);

                if (!visible) {
                    if (scrollOffset < 8) {
                        this.popupScrollY -= (8 - scrollOffset);
                    } else {
                        this.popupScrollY += (nextOffset - popupScrollBottom);
                    }
                }
                this.popupScrollPending = false;
            }
            
            // position and render visible items
            boolean visible;
            // The visibility test and the removal of hidden rows follow the main list. Removed
            // rows are invalidated so they render again when scrolled back in.
            for (int i = 0; i < size; i++) {
                item = (ListRow) (popupItems.elementAt(i));
                visible = ((top - popupScrollY + item.height) > 8 && 
                        (top - popupScrollY) < popupScrollBottom);

                if (visible) {
                    if (item.dirty) {
                        if (item.sprite != null) {
                            layers.remove(item.sprite);
                        }
                        item.render();
                        layers.insert(item.sprite, 0);
                    }
                    if (alignment == 1) {
                        item.sprite.setPosition(popupX + 1, top - popupScrollY);
                    } else {
                        item.sprite.setPosition(screenWidth - popupWidth 
                                + 1, top - popupScrollY);
                    }
                } 
                // remove image from the layer manager
                else if (item.sprite != null) {
                    layers.remove(item.sprite);
                    item.invalidate();  // item will need to be re-rendered
                }
                top += item.height;
            }
        }
    }
}
