/*
 * Keeps a vertical list of Widget items with a selected index, a pixel scroll offset and a view
 * height, and moves the offset to follow the selection. setSelected swaps which widget is selected
 * and marks the list dirty; scrollToSelection acts only on that mark and then clears it, so it
 * belongs after a selection change. Paging shifts the offset by up to 10 pixels, clamped to the
 * content, and scrollFlags reports content hidden above or below. refreshMode is separate state
 * set by requestRefresh, cancelRefresh and forceRefresh.
 */
package elnono.wizi.ui;

import java.util.Vector;

import javax.microedition.lcdui.game.GameCanvas;

import elnono.wizi.core.Log;
import elnono.wizi.ui.dialog.Widget;

public class ListCanvas extends GameCanvas {
	protected Vector items;
	protected int selected = 0;
	private boolean dirty = false;
	protected int scrollOffset = 0;
	/**
	 * Not assigned in this class, so it stays 0 until a subclass sets it.
	 */
	protected int viewHeight;
	protected int refreshMode = 1;

	/**
	 * Leaves a pending mode 2 untouched, so only requestRefresh and cancelRefresh can change it, and
	 * the set-up mode 0, so the bars are built before anything draws them.
	 */
	protected final void forceRefresh() {
		if (refreshMode != 2 && refreshMode != 0) {
			refreshMode = 1;
			Log.debug("### Entering ScreenGameCanvas.forceRefresh ###");
		}
	}

	public void requestRefresh() {
		refreshMode = 2;
	}

	public void cancelRefresh() {
		refreshMode = 1;
	}

	public ListCanvas() {
		// Passing true asks GameCanvas to suppress key events for game-action keys.
		super(true);
		items = new Vector();
	}

	protected final void scrollToSelection() {
		if (this.dirty && (this.selected >= 0) && (this.selected < this.items.size())) {
			// top is the selected item's top edge relative to the view: the heights of all earlier
			// items, minus the offset.
			int top = -this.scrollOffset;
			for (int i = 0; i < this.selected; i++) {
				top += ((Widget) this.items.elementAt(i)).height;
			}
			final int bottom = top + ((Widget) this.items.elementAt(this.selected)).height;
			final boolean visible = (bottom > 0) && (top < this.viewHeight) && (bottom <= this.viewHeight) && (top >= 0);
			// With 20-pixel items, view 100, offset 0 and selection 5, top is 100 and bottom 120,
			// so the offset grows by 20 and the item's bottom meets the view's bottom; with offset
			// 30 and selection 1, top is -10, so the offset drops to 20.
			if (!visible) {
				if (top < 0) {
					this.scrollOffset -= -top;
				} else {
					this.scrollOffset += bottom - this.viewHeight;
				}
			}
		}
		// Cleared even when no scroll ran, so a repeat call does nothing until setSelected marks a
		// new change.
		this.dirty = false;
	}

	// bit 1: content above the view, bit 2: content below the view
	protected final int scrollFlags() {
		int flags = 0;
		// An offset of 0 or 1 reports nothing above.
		if (this.scrollOffset > 1) {
			flags = 1;
		}
		if (this.scrollOffset + this.viewHeight < this.totalHeight()) {
			flags |= 2;
		}
		return flags;
	}

	protected final int findPrevSelectable() {
		// Returns -1 at the first item or when no earlier item has its visible flag set; otherwise
		// it returns the nearest earlier visible index.
		if (this.selected == 0) {
			return -1;
		}
		int i;
		for (i = this.selected - 1; i >= 0; i--) {
			final Widget item = (Widget) this.items.elementAt(i);
			if (item.visible) {
				break;
			}
		}
		if (i < 0) {
			i = -1;
		}
		return i;
	}

	protected final int findNextSelectable() {
		// Returns -1 when the selection is at the end, is the last item, or has no later visible
		// item.
		if (this.selected == this.items.size()) {
			return -1;
		}
		int i;
		for (i = this.selected + 1; i < this.items.size(); i++) {
			final Widget item = (Widget) this.items.elementAt(i);
			if (item.visible) {
				break;
			}
		}
		if (i == this.items.size()) {
			i = -1;
		}
		return i;
	}

	protected final void setSelected(final int selected) {
		if (selected != this.selected) {
			// The old index is range-checked before deselecting, but the new one is used
			// unchecked, so it must be a valid item index.
			if ((this.selected >= 0) && (this.selected < this.items.size())) {
				Widget widget = (Widget) this.items.elementAt(this.selected);
				widget.deselect();
			}
			this.selected = selected;
			Widget widget = (Widget) this.items.elementAt(this.selected);
			widget.select();
			this.dirty = true;
		}
	}

	protected final boolean pageDown() {
		if (this.selected < this.items.size() - 1) {
			// Example: total 200, view 150, offset 46 leaves 4 pixels below, so the offset moves 4
			// instead of 10. A list shorter than the view has none below and does not move.
			final int pixelsBelow = Math.max(0, this.totalHeight() - this.viewHeight - this.scrollOffset);
			final int step = 10;
			this.scrollOffset += step - (pixelsBelow < step ? step - pixelsBelow : 0);
			// Returns true whenever the selection is not the last item, even when nothing was left
			// to scroll.
			return true;
		}
		return false;
	}

	protected final boolean pageUp() {
		if (this.selected > 0) {
			final int step = 10;
			// Moves up 10 pixels or stops at 0, so offset 7 becomes 0; it returns true whenever
			// the selection is not the first item.
			this.scrollOffset -= (this.scrollOffset > step) ? step : this.scrollOffset;
			return true;
		}
		return false;
	}

	private int totalHeight() {
		// Counts every item's height, whether or not its visible flag is set.
		int total = 0;
		for (int i = 0, size = this.items.size(); i < size; i++) {
			final Widget item = (Widget) this.items.elementAt(i);
			total += item.height;
		}
		return total;
	}

	public int getKeyCode(int gameAction) {
		System.out.println("CODE:" + gameAction);
		if ((this.selected >= 0) && (this.selected < this.items.size())) {
			this.items.elementAt(this.selected);
		}
		return super.getKeyCode(gameAction);
	}
}
