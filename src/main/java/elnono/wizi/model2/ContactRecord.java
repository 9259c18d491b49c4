package elnono.wizi.model2;

/**
 * Field-only contact record; the two long fields default to 0.
 */
public final class ContactRecord {
	public String timeTagOrigin;
	public String timeTagDestination;
	public long id;
	public long timeTagIdOrigin;
	public String type;
	public String data;
	public String message;
	public String notificationTime;
}
