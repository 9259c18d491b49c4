package elnono.wizi.store;

public final class PlaceRecord {
	public long id;
	public String title;
	public double latitude;
	public double longitude;
	public String description;
	/**
	 * Starts at -1, so an unset privacy differs from zero.
	 */
	public int privacy = -1;
	public boolean isNew;
}
