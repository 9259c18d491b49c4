package elnono.wizi.store;

public final class LocationShare {
	public String contact;
	public String friendlyName;
	public String message;
	/**
	 * Starts at -1, so an unset duration differs from zero.
	 */
	public int durationMinutes = -1;
}
