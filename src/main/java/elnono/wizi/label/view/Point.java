/*
 * A mutable pair of integer x and y coordinates, both starting at zero.
 */
package elnono.wizi.label.view;

public final class Point {
	public int x = 0;
	public int y = 0;

}
