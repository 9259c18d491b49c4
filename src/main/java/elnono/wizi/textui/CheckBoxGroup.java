/*
 * Keeps at most one CheckBox of a group checked: setSelected unchecks the previous current member
 * and checks the new one.
 */
package elnono.wizi.textui;

public final class CheckBoxGroup {
    public CheckBox current = null;

    public final void setSelected(CheckBox item) {
        // Items owned by another group are ignored; null clears current and unchecks the previous
        // member without checking anything.
        if (item == null || item.group == this) {
            CheckBox previous = current;
            current = item;
            if (previous != null && previous != item) {
                if (previous.group == this) previous.checked = false;
            }
            if (item != null && previous != item) {
                if (!item.checked) item.checked = true;
            }
        }
    }
}
