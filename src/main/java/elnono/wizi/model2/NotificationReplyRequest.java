package elnono.wizi.model2;

/**
 * Plain holder for credentials, notification id, response and data.
 */
public final class NotificationReplyRequest {
	public String username;
	public String password;
	public long notificationId;
	public String response;
	public String data;
}
