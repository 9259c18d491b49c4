package elnono.wizi.model2;

/**
 * Plain holder for credentials, timestamp, notification id and reply.
 */
public final class NotificationReplyRequest {
	public String username;
	public String password;
	public long notificationId;
	public String response;
	public String data;
}
