package elnono.wizi.store;

/**
 * Field-only record holding an id and a value string.
 */
public final class MessageRecord {
	public String recipient;
	public String message;
}
