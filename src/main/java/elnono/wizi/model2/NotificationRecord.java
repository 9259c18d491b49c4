package elnono.wizi.model2;

/**
 * Field-only notification record; the two long fields default to 0.
 */
public final class NotificationRecord {
	public String timeTagOrigin;
	public String timeTagDestination;
	public long id;
	public long timeTagIdOrigin;
	public String type;
	public String data;
	public String message;
	public String notificationTime;
}
