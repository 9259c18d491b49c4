/*
 * Keeps a single shared MapScreen reference in one static field.
 */
package elnono.wizi.label.view;

import elnono.wizi.ui.MapScreen;

public final class CanvasHolder {
    public static MapScreen  canvas;

}
