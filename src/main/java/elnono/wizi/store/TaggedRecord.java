package elnono.wizi.store;

public final class TaggedRecord {
	public String id;
	public String tag;
	public String title;
	/**
	 * Starts at -1, so an unset status differs from zero.
	 */
	public int status = -1;
}
