package elnono.wizi.model2;

/**
 * Field-only record; numeric fields default to zero until set.
 */
public final class LayoutRecord {
	public String username;
	public String password;
	public double x;
	public double y;
	public double width;
	public double height;
	public int margin;
	public String label;
	public int columns;
	public int rows;
	public int zIndex;
	public int padding;
	public String title;
}
