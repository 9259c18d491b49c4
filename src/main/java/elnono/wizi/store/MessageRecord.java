package elnono.wizi.store;

/**
 * Field-only record holding a recipient and a message string.
 */
public final class MessageRecord {
	public String recipient;
	public String message;
}
