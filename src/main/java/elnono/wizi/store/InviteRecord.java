package elnono.wizi.store;

public final class InviteRecord {
	public String destination;
	public String tagName;
	public String message;
	/**
	 * Starts at -1, so an unset duration differs from zero.
	 */
	public int duration = -1;
}
