/*
 * Static holder for the map screen, five directional RadialMenu buttons plus a focused one, and
 * layout coordinates.
 */
package elnono.wizi.label.view;

import elnono.wizi.ui.MapScreen;

public final class ScreenLayout  {

	public static MapScreen game;

	public static RadialMenu leftButton;
	public static RadialMenu rightButton;
	public static RadialMenu upButton;
	public static RadialMenu downButton;
	public static RadialMenu centerButton;
	

	public static int leftX, rightX, topY, bottomY, centerY;

	public static RadialMenu focusButton;

	
}
