package elnono.wizi.store;

public final class LocationShare {
	public String id;
	public String label;
	public String note;
	/**
	 * Starts at -1, so an unset status differs from zero.
	 */
	public int status = -1;
}
