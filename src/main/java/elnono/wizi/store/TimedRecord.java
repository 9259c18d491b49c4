package elnono.wizi.store;

public final class TimedRecord {
	public long timestamp;
	public String label;
	public double latitude;
	public double longitude;
	public String description;
	/**
	 * Starts at -1, so an unset kind differs from zero.
	 */
	public int kind = -1;
	public boolean active;
}
